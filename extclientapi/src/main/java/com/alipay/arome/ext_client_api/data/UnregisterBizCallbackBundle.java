/*
 * Parcelable request to remove a callback for a business type; it has the same fields and parcel
 * layout as RegisterBizCallbackBundle, a string bizType followed by a long callbackId.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UnregisterBizCallbackBundle implements Parcelable {

  public String bizType;
  public long callbackId;

  public UnregisterBizCallbackBundle(String bizType, long callbackId){
    this.bizType = bizType;
    this.callbackId = callbackId;
  }

  /**
   * Reads the string before the long to match writeToParcel; reading the long first would take the
   * string's bytes as the id.
   */
  protected UnregisterBizCallbackBundle(Parcel in) {
    bizType = in.readString();
    callbackId = in.readLong();
  }

  public static final Creator<UnregisterBizCallbackBundle> CREATOR =
      new Creator<UnregisterBizCallbackBundle>() {
        @Override
        public UnregisterBizCallbackBundle createFromParcel(Parcel in) {
          return new UnregisterBizCallbackBundle(in);
        }

        @Override
        public UnregisterBizCallbackBundle[] newArray(int size) {
          return new UnregisterBizCallbackBundle[size];
        }
      };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(bizType);
    dest.writeLong(callbackId);
  }

}

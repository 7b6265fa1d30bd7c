/*
 * Parcelable request to register a callback for a business type, identified by a long callback id.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

public class RegisterBizCallbackBundle implements Parcelable {

  private static final AtomicLong sCallbackIdCounter = new AtomicLong(0);

  public String bizType;
  public long callbackId;

  /**
   * The callback id is stored exactly as the caller supplies it.
   */
  public RegisterBizCallbackBundle(String bizType, long callbackId) {
    this.bizType = bizType;
    this.callbackId = callbackId;
  }

  public long getCallbackId() {
    return callbackId;
  }

  /**
   * Reads a string and then a long, the order writeToParcel uses; UnregisterBizCallbackBundle uses
   * the same layout.
   */
  protected RegisterBizCallbackBundle(Parcel in) {
    bizType = in.readString();
    callbackId = in.readLong();
  }

  public static final Creator<RegisterBizCallbackBundle> CREATOR =
      new Creator<RegisterBizCallbackBundle>() {
        @Override
        public RegisterBizCallbackBundle createFromParcel(Parcel in) {
          return new RegisterBizCallbackBundle(in);
        }

        @Override
        public RegisterBizCallbackBundle[] newArray(int size) {
          return new RegisterBizCallbackBundle[size];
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

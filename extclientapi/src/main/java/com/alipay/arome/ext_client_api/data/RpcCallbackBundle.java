/*
 * Parcelable RPC reply holding an int code, a message and a string callback id, written as the int
 * first and then two strings.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RpcCallbackBundle implements Parcelable {

  public int code;
  public String message;
  public String callbackId;

  public RpcCallbackBundle(int code, String message, String callbackId) {
    this.code = code;
    this.message = message;
    this.callbackId = callbackId;
  }

  /**
   * The int comes first on both sides; reading a string first instead would misread every field
   * that follows.
   */
  protected RpcCallbackBundle(Parcel in) {
    code = in.readInt();
    message = in.readString();
    callbackId = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(code);
    dest.writeString(message);
    dest.writeString(callbackId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<RpcCallbackBundle> CREATOR = new Creator<RpcCallbackBundle>() {
    @Override
    public RpcCallbackBundle createFromParcel(Parcel in) {
      return new RpcCallbackBundle(in);
    }

    @Override
    public RpcCallbackBundle[] newArray(int size) {
      return new RpcCallbackBundle[size];
    }
  };
}

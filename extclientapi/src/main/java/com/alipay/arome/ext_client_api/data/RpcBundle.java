/*
 * Parcelable RPC request: an operation type, the request data as a string and a callback id,
 * serialized as three strings in that order.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RpcBundle implements Parcelable {

  public String operationType;
  public String requestData;
  /**
   * Unlike the register and unregister bundles, this callbackId is a String rather than a long.
   */
  public String callbackId;

  public RpcBundle(String operationType, String requestData, String callbackId){
    this.operationType = operationType;
    this.requestData = requestData;
    this.callbackId = callbackId;
  }

  /**
   * Follows the order writeToParcel uses; since all three fields are strings, a mismatch would
   * swap values rather than fail.
   */
  protected RpcBundle(Parcel in) {
    operationType = in.readString();
    requestData = in.readString();
    callbackId = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(operationType);
    dest.writeString(requestData);
    dest.writeString(callbackId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<RpcBundle> CREATOR = new Creator<RpcBundle>() {
    @Override
    public RpcBundle createFromParcel(Parcel in) {
      return new RpcBundle(in);
    }

    @Override
    public RpcBundle[] newArray(int size) {
      return new RpcBundle[size];
    }
  };
}

/*
 * Parcelable init data: host app id, numeric product id, device id and signature, written in that
 * order as string, long, string, string.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class InitBundle implements Parcelable {

  public String hostAppId;
  public long productId;
  public String deviceId;
  public String signature;

  public InitBundle(String hostAppId, long productId, String deviceId, String signature) {
    this.hostAppId = hostAppId;
    this.productId = productId;
    this.deviceId = deviceId;
    this.signature = signature;
  }

  /**
   * The read order must match writeToParcel exactly; because the long sits between strings, any
   * swap misreads the rest of the parcel.
   */
  protected InitBundle(Parcel in) {
    hostAppId = in.readString();
    productId = in.readLong();
    deviceId = in.readString();
    signature = in.readString();
  }

  public static final Creator<InitBundle> CREATOR = new Creator<InitBundle>() {
    @Override
    public InitBundle createFromParcel(Parcel in) {
      return new InitBundle(in);
    }

    @Override
    public InitBundle[] newArray(int size) {
      return new InitBundle[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(hostAppId);
    dest.writeLong(productId);
    dest.writeString(deviceId);
    dest.writeString(signature);
  }

  /**
   * The text form shows hostAppId, productId and deviceId but leaves out signature, so the
   * signature never appears where this string is printed.
   */
  @Override
  public String toString() {
    return "InitBundle{" +
        "hostAppId='" + hostAppId + '\'' +
        ", productId=" + productId +
        ", deviceId='" + deviceId + '\'' +
        '}';
  }
}

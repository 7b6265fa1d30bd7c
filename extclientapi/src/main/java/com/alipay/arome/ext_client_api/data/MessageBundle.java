/*
 * Parcelable message tagged with a business type; both fields are strings, written and read in the
 * same order, bizType first and then message.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageBundle implements Parcelable {

  public String bizType;
  public String message;

  public MessageBundle(String bizType, String message) {

    this.bizType = bizType;
    this.message = message;
  }

  /**
   * Both fields are strings, so a swapped read order would still succeed but would put the message
   * in bizType and the type in message.
   */
  protected MessageBundle(Parcel in) {
    bizType = in.readString();
    message = in.readString();
  }

  public static final Creator<MessageBundle> CREATOR = new Creator<MessageBundle>() {
    @Override
    public MessageBundle createFromParcel(Parcel in) {
      return new MessageBundle(in);
    }

    @Override
    public MessageBundle[] newArray(int size) {
      return new MessageBundle[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(bizType);
    dest.writeString(message);
  }
}

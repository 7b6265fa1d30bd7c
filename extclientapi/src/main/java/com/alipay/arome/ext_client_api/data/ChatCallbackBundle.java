/*
 * Parcelable reply to a chat call: a callback type, an int code, a message and the callback id,
 * serialized in that fixed order.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatCallbackBundle implements Parcelable {

  /**
   * Possible values for callbackType, which separate sync, rpc, response and error replies.
   */
  public static final String SYNC = "sync_callback";
  public static final String RPC = "rpc_callback";
  public static final String RESPONSE = "response_callback";
  public static final String ERROR = "error_callback";

  public String callbackType;
  public int code;
  public String message;
  public String callbackId;

  public ChatCallbackBundle(String callbackType, int code, String message, String callbackId) {
    this.callbackType = callbackType;
    this.code = code;
    this.message = message;
    this.callbackId = callbackId;
  }

  /**
   * Must read string, int, string, string to match writeToParcel; reading code before
   * callbackType, for example, would misread every field from that point on.
   */
  protected ChatCallbackBundle(Parcel in) {
    callbackType = in.readString();
    code = in.readInt();
    message = in.readString();
    callbackId = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(callbackType);
    dest.writeInt(code);
    dest.writeString(message);
    dest.writeString(callbackId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ChatCallbackBundle> CREATOR = new Creator<ChatCallbackBundle>() {
    @Override
    public ChatCallbackBundle createFromParcel(Parcel in) {
      return new ChatCallbackBundle(in);
    }

    @Override
    public ChatCallbackBundle[] newArray(int size) {
      return new ChatCallbackBundle[size];
    }
  };
}

/*
 * Parcelable carrier for a chat request: a chat type, an options string and a callback id, written
 * and read as three strings in the same order.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatBundle implements Parcelable {

  public static final String TYPE_QUERY = "query";
  public static final String TYPE_RESPONSE = "response";
  public static final String TYPE_EVENT = "event";

  /**
   * Holds the same "endAct" text as CHAT_EVENT_END_ACT, so a string comparison cannot tell the two
   * apart.
   */
  @Deprecated
  public static final String TYPE_END_ACT = "endAct";

  public static final String CHAT_EVENT_ACT_TRADEPAY = "actTradePay";
  public static final String CHAT_EVENT_END_ACT = "endAct";
  public static final String CHAT_EVENT_STOP = "stop";

  public String chatType;
  public String options;
  public String callbackId;

  public ChatBundle(String type, String options, String callbackId) {

    this.chatType = type;
    this.options = options;
    this.callbackId = callbackId;
  }


  /**
   * Reads chatType, options and callbackId in the order writeToParcel writes them; changing one
   * order without the other moves each value into the wrong field.
   */
  protected ChatBundle(Parcel in) {
    chatType = in.readString();
    options = in.readString();
    callbackId = in.readString();

  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    dest.writeString(chatType);
    dest.writeString(options);
    dest.writeString(callbackId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The Parcel framework rebuilds instances through this creator, so it must stay public, static
   * and named CREATOR.
   */
  public static final Creator<ChatBundle> CREATOR = new Creator<ChatBundle>() {
    @Override
    public ChatBundle createFromParcel(Parcel in) {
      return new ChatBundle(in);
    }

    @Override
    public ChatBundle[] newArray(int size) {
      return new ChatBundle[size];
    }
  };
}

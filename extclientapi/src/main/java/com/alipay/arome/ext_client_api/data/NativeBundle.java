/*
 * Parcelable native event: a name and a parameter string, carried through a Parcel as two strings
 * in a fixed order.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NativeBundle implements Parcelable {

  public String eventName;
  public String eventParams;

  public NativeBundle(String eventName, String eventParams) {
    this.eventName = eventName;
    this.eventParams = eventParams;
  }

  /**
   * Reads eventName and then eventParams, matching writeToParcel; since both are strings, a
   * mismatch would swap them without raising any error.
   */
  protected NativeBundle(Parcel in) {
    eventName = in.readString();
    eventParams = in.readString();
  }

  public static final Creator<NativeBundle> CREATOR = new Creator<NativeBundle>() {
    @Override
    public NativeBundle createFromParcel(Parcel in) {
      return new NativeBundle(in);
    }

    @Override
    public NativeBundle[] newArray(int size) {
      return new NativeBundle[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(eventName);
    dest.writeString(eventParams);
  }
}

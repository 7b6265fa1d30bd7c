/*
 * Parcelable record of seed id, seed type and extra info, carried through a Parcel as three
 * strings in that order.
 */
package com.alipay.arome.ext_client_api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SpmBundle implements Parcelable {

  public String seedId;
  public String seedType;
  public String extInfo;

  public SpmBundle(String seedId, String seedType, String extInfo) {
    this.seedId = seedId;
    this.seedType = seedType;
    this.extInfo = extInfo;
  }

  /**
   * Reads seedId, seedType and extInfo in the order writeToParcel writes them; all three are
   * strings, so a mismatch would swap values without any error.
   */
  protected SpmBundle(Parcel in) {
    seedId = in.readString();
    seedType = in.readString();
    extInfo = in.readString();
  }

  public static final Creator<SpmBundle> CREATOR = new Creator<SpmBundle>() {
    @Override
    public SpmBundle createFromParcel(Parcel in) {
      return new SpmBundle(in);
    }

    @Override
    public SpmBundle[] newArray(int size) {
      return new SpmBundle[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(seedId);
    dest.writeString(seedType);
    dest.writeString(extInfo);
  }
}

/*
 * Adds an array of media URLs, a media type and two text fields to a cached ad, and writes them to
 * the parcel after the base fields.
 */
package net.nend.android.model.ad;

import android.os.Parcel;
import android.os.Parcelable;

import net.nend.android.model.CachedAd;

/**
 * メディア広告のデータを保持する抽象クラスです。
 */
public abstract class CachedMediaAd extends CachedAd {

  public final String[] mediaUrls;
  public final int mediaType;

  public String title2;
  public String description;

  public CachedMediaAd() {
    mediaUrls = new String[0];
    mediaType = 0;
  }

  /**
   * Reads in the order writeToParcel writes: base fields through super, then URLs, type, title2
   * and description. The no-arg constructor instead sets an empty URL array and type 0.
   */
  public CachedMediaAd(Parcel in) {
    super(in);
    mediaUrls = in.createStringArray();
    mediaType = in.readInt();
    title2 = in.readString();
    description = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeStringArray(mediaUrls);
    dest.writeInt(mediaType);
    dest.writeString(title2);
    dest.writeString(description);
  }

  public static final Parcelable.Creator<CachedMediaAd> CREATOR = new Parcelable.Creator<CachedMediaAd>() {
    @Override
    public CachedMediaAd createFromParcel(Parcel source) {
      return null;
    }

    @Override
    public CachedMediaAd[] newArray(int size) {
      return null;
    }
  };
}

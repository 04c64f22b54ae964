/*
 * Adds video metadata to a cached ad: width, URLs, aspect ratio, bitrate and codec. It carries all
 * of it through an Android Parcel. Both constructors are private, so code outside the class
 * creates instances through CREATOR.
 */
package net.nend.android.model.ad;

import android.os.Parcel;
import android.os.Parcelable;

import net.nend.android.model.CachedAd;

public class CachedVideoAd extends CachedAd {

  public final int videoWidth;
  public final String videoUrl;
  public final String thumbnailUrl;
  public final String clickUrl;
  public final String trackingUrl;
  public final float aspectRatio;
  public final int bitrate;
  public final String codec;

  /**
   * The implicit base constructor sets cachedAt to the time of creation.
   */
  private CachedVideoAd() {
    // All video fields are zero or null here, and imagePath and videoPath also stay null, so
    // filesExist returns true for such an instance.
    videoWidth = 0;
    videoUrl = null;
    thumbnailUrl = null;
    clickUrl = null;
    trackingUrl = null;
    aspectRatio = 0;
    bitrate = 0;
    codec = null;
  }

  private CachedVideoAd(Parcel in) {
    // super(in) has to run first because writeToParcel writes the base fields before the video
    // fields; reading them in any other order would shift every value.
    super(in);
    videoWidth = in.readInt();
    videoUrl = in.readString();
    thumbnailUrl = in.readString();
    clickUrl = in.readString();
    trackingUrl = in.readString();
    aspectRatio = in.readFloat();
    bitrate = in.readInt();
    codec = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(videoWidth);
    dest.writeString(videoUrl);
    dest.writeString(thumbnailUrl);
    dest.writeString(clickUrl);
    dest.writeString(trackingUrl);
    dest.writeFloat(aspectRatio);
    dest.writeInt(bitrate);
    dest.writeString(codec);
  }

  public static final Parcelable.Creator<CachedVideoAd> CREATOR = new Parcelable.Creator<CachedVideoAd>() {
    @Override
    public CachedVideoAd createFromParcel(Parcel source) {
      return new CachedVideoAd(source);
    }

    @Override
    public CachedVideoAd[] newArray(int size) {
      return new CachedVideoAd[size];
    }
  };
}

/*
 * Holds one cached ad's identity, size and local image and video paths, and decides if it can be
 * shown: isReady needs every non-empty path to exist on disk and the entry to be under three days
 * old. The whole state goes through an Android Parcel, so writeToParcel and the Parcel constructor
 * must keep the same field order, and subclasses add their own fields after calling super.
 */
package net.nend.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class CachedAd implements Parcelable {

  public final String adId;
  public final String title;
  public final int width;
  public final String url;
  public final int height;
  public String imagePath;
  public String videoPath;
  private final long cachedAt;

  public CachedAd() {
    adId = "";
    title = "";
    width = 0;
    url = "";
    height = 0;
    // A new instance counts as cached now, so isExpired reports it three days later.
    cachedAt = System.currentTimeMillis();
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, and takes cachedAt from the
   * parcel, so a restored entry keeps its original age.
   */
  public CachedAd(Parcel in) {
    adId = in.readString();
    title = in.readString();
    width = in.readInt();
    url = in.readString();
    height = in.readInt();
    imagePath = in.readString();
    videoPath = in.readString();
    cachedAt = in.readLong();
  }

  public boolean isReady() {
    return filesExist() && !isExpired();
  }

  public boolean filesExist() {
    final List<String> filePaths = Arrays.asList(imagePath, videoPath);
    for (String path : filePaths) {
      // nullもOKなのでPATHが存在する場合のみ処理
      if (!TextUtils.isEmpty(path) && !new File(path).exists()) {
        return false;
      }
    }
    return true;
  }

  /**
   * The limit is 3 × 86,400,000 ms; for an entry cached at time t, the >= test makes it expired at
   * exactly t + 259,200,000.
   */
  public boolean isExpired() {
    // 3日経過で期限切れ
    return System.currentTimeMillis() - cachedAt >= 259200000L;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(adId);
    dest.writeString(title);
    dest.writeInt(width);
    dest.writeString(url);
    dest.writeInt(height);
    dest.writeString(imagePath);
    dest.writeString(videoPath);
    dest.writeLong(cachedAt);
  }

  public static final Parcelable.Creator<CachedAd> CREATOR = new Parcelable.Creator<CachedAd>() {
    @Override
    public CachedAd createFromParcel(Parcel source) {
      return new CachedAd(source);
    }

    @Override
    public CachedAd[] newArray(int size) {
      return new CachedAd[size];
    }
  };
}

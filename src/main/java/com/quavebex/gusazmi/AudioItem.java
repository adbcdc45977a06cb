package com.quavebex.gusazmi;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: to be written (issue 3)
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    String title;
    String description;
    String uri;
    String artist;
    String composer;
    String conductor;
    Type type = Type.FILE;

    boolean isDownloadable() { throw new UnsupportedOperationException(); }
    boolean isAsset() { throw new UnsupportedOperationException(); }
    boolean shouldShareUri() { throw new UnsupportedOperationException(); }
    static boolean isSame(AudioItem a, AudioItem b) { throw new UnsupportedOperationException(); }
    static AudioItem empty() { throw new UnsupportedOperationException(); }
    static String normalizeUri(String uri) { throw new UnsupportedOperationException(); }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException(); }
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel in) { throw new UnsupportedOperationException(); }
        @Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}

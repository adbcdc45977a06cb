package com.quavebex.gusazmi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its kind comes from the _track_types array: an asset of the app, a
 * remote file, a live stream, or a remote playlist that expansion replaces by its entries.
 */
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

    AudioItem() {
    }

    /** A remote file, which the cache can download. */
    boolean isDownloadable() {
        return type == Type.FILE && isRemote();
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a remote uri means something to the one the track is shared with. */
    boolean shouldShareUri() {
        return isRemote();
    }

    private boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Both null, or both with the same uri after normalizeUri, ignoring case. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) return a == b;
        String uriA = normalizeUri(a.uri);
        return uriA == null ? b.uri == null : uriA.equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** An item with no track, for comparisons that need one. */
    static AudioItem empty() {
        return new AudioItem();
    }

    /** Trims the uri and drops a trailing slash, so "http://a/" and "http://a" match. */
    static String normalizeUri(String uri) {
        if (uri == null) return null;
        uri = uri.trim();
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(composer);
        dest.writeString(conductor);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.composer = in.readString();
            item.conductor = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.mivorio.dev640283.app691518;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, so the screens can put it in intents and bundles.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry is. The names, in lower case, are the words of the screens' track type
     * arrays: "asset" (a file in the app's assets, under the playlist's folder), "remote" (a file
     * on the web), "stream" (a live stream) and "podcast" (an RSS feed, which the playlist
     * expander replaces by the feed's episodes, so no item has that type).
     */
    public enum MediaType {
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title, description, uri, artist, album, year;
    public MediaType type;

    AudioItem(String title, String description, String uri, MediaType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item with no uri, which matches no track. */
    public static AudioItem empty() {
        // Its type is null too, and its null uri counts as the same as any other item with a null
        // uri.
        return new AudioItem(null, null, null, null);
    }

    /** True when the uri is a web address (remote files and streams), which the screens show. */
    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a remote file, which the cache can download. */
    public boolean isDownloadable() {
        return type == MediaType.REMOTE;
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    /** Two items are the same track when they have the same uri. */
    public boolean isSameAs(AudioItem other) {
        // Only the uri is compared; TextUtils.equals treats two null uris as equal.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == null ? b == null : a.isSameAs(b);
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
        dest.writeString(album);
        dest.writeString(year);
        // The type goes by name and may be null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so title, description and uri are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws on an unknown name, so renaming a MediaType breaks parcels written
            // before.
            item.type = type != null ? MediaType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

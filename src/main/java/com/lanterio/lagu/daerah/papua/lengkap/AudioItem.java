/*
 * A Parcelable value type for one playlist entry. It holds a URL, display texts, optional tags and
 * a TrackType that decides where the audio comes from and whether it may be shared or downloaded.
 * Two items are the same only when their URLs match, and the shared EMPTY item matches nothing,
 * not even itself.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the app's assets, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, as spelled (in any case) in the screens' track type arrays.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The type named by a track type string, or null for an unknown one.
         */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Matches case-insensitively after trimming, so " live " gives LIVE. A null name
                // matches no constant and gives null.
                if (type.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * A shared item with every field null, and the one instance that empty() always returns.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Two items with null URLs are never the same. Two items that both have url "a.mp3" are
        // the same even with different titles.
        return other != null && this != EMPTY && other != EMPTY && url != null && url.equals(other.url);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean hasShareableUrl() {
        // ASSET, PLAYLIST and a null type give false.
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written as the enum name so createFromParcel can read it back with TrackType.parse; a
        // null type stays null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel writes: url, title, description, artist,
            // album, year, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

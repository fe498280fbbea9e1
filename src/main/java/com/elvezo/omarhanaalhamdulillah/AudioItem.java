package com.elvezo.omarhanaalhamdulillah;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset name (relative to the playlist's folder) for ASSET
 * tracks, and a web address for URL and LIVE ones.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from. A LIVE track is a stream with no end, such as a Shoutcast
     * station.
     */
    public enum Source {
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String url;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /**
     * A placeholder with no track behind it; it is the same track as no other item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only downloadable tracks can be cached: neither assets nor live streams.
     */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    /**
     * Tracks from the web have an address worth sharing; assets have none.
     */
    public boolean hasDetails() {
        return !isAsset() && url != null && url.length() > 0;
    }

    /**
     * The same track: same source, address and title. An empty address matches nothing.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.length() > 0 && url.equals(other.url)
                && source == other.source && equal(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, url, Source.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

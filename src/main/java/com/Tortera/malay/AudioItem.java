/*
 * Holds one track's type, address and display fields, and moves it between components as a
 * Parcelable. Track identity, which the player uses to tell whether its item is still the list's
 * item, rests on type, uri and title only. Type names from playlist data are parsed
 * case-insensitively into the enum.
 */
package com.Tortera.malay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is a path below the playlist folder for an asset, else the track's
 * web address. Parcelable only, so putExtra(String, AudioItem) is not ambiguous.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the _track_types arrays. A podcast entry is a feed that the playlist
     * builder expands into url tracks, so no built playlist holds one.
     */
    public enum Type {
        ASSET, URL, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // "asset", "url", "stream" or "podcast"; valueOf rejects anything else
        static Type fromName(String name) {
            // Locale.ROOT keeps the upper-casing independent of the device locale, so "podcast"
            // becomes PODCAST; a null name gives a null type, which is how a null type survives
            // the parcel.
            return name != null ? valueOf(name.toUpperCase(Locale.ROOT)) : null;
        }
    }

    /**
     * With a null type it differs from every item that has a type, so areSame(empty(), item) is
     * false for any typed item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", "");

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String composer;
    public Type type;

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that matches no real track, for comparisons when nothing is playing.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file that the cache service can download; live streams never are.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * Whether uri is a web address worth showing, as in share text.
     */
    public boolean showsUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Same track: same type, address and title. A reloaded or re-expanded copy still counts.
     */
    public boolean isSameAs(AudioItem other) {
        // Description and the tag fields are not compared; two nulls in uri or in title count as
        // equal.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    // False when either is null
    public static boolean areSame(AudioItem a, AudioItem b) {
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
        // The type goes by name and the fields in an order that createFromParcel must read back
        // exactly; changing one side needs the same change on the other.
        out.writeString(type != null ? type.name() : null);
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(composer);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so these four reads take type, uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(Type.fromName(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

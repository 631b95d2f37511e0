/*
 * Holds one playlist track's uri, its descriptive text and its Type, and passes it between
 * components as a Parcelable. Two items count as the same track when their type and uri match,
 * whatever their other fields hold.
 */
package com.obvavik.maherzain;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: an asset of the app, a remote file or a live stream.
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        // the track types of the screens' arrays: "asset", "live", anything else is a remote file
        static Type fromName(String name) {
            // A null or unknown name falls through to REMOTE.
            if ("asset".equals(name)) {
                return ASSET;
            }
            return "live".equals(name) ? LIVE_STREAM : REMOTE;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this one instance each time instead of a new item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String performer;
    public String conductor;
    public String arranger;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    // not an asset of the app: a file on a server or a live stream
    public boolean isRemote() {
        return !isAsset();
    }

    // an address worth sharing: anything not bundled in the app
    public boolean hasShareableUri() {
        // Live streams count too, since only ASSET is excluded; a null or empty uri never does.
        return isRemote() && uri != null && uri.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        return same(this, other);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // A null on either side is never the same. Uris compare with equals, two null uris match,
        // and titles and other text are ignored.
        return a != null && b != null && a.type == b.type
                && (a.uri == null ? b.uri == null : a.uri.equals(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The reads in CREATOR must follow this exact order, since a Parcel keeps no field names.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(performer);
        out.writeString(conductor);
        out.writeString(arranger);
        // The type travels as its enum name and comes back through valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first three strings become uri, title
            // and description; the type is set last, after the other strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.performer = in.readString();
            item.conductor = in.readString();
            item.arranger = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

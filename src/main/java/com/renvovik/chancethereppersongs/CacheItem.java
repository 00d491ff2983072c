package com.renvovik.chancethereppersongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One web address's entry in the audio cache: its file path, state, download progress and
 * whether the file is valid.
 */
public class CacheItem implements Parcelable {

    /**
     * States are saved by name. Renaming or removing a constant makes saved maps that hold it fail
     * to load; reordering them is harmless.
     */
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /**
     * These defaults are what empty() gives an unknown address.
     */
    String filePath = "";
    State state = State.NONE;
    int progress;
    boolean valid;

    CacheItem() {
    }

    protected CacheItem(Parcel in) {
        filePath = in.readString();
        // Fields are read in the order writeToParcel writes them; valueOf throws on a name that no
        // State has.
        state = State.valueOf(in.readString());
        progress = in.readInt();
        valid = in.readInt() != 0;
    }

    // The item that stands for an address that is not in the cache
    public static CacheItem empty() {
        // A new instance each call, so a caller changing it affects no one else.
        return new CacheItem();
    }

    // The rest of the item is read through CacheStore, by address
    public int getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(state.name());
        dest.writeInt(progress);
        dest.writeInt(valid ? 1 : 0);
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}

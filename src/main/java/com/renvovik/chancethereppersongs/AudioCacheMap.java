/*
 * Keeps a mutable CacheItem and the cache folder path for each web address. Reads of an unknown
 * address get a throwaway empty item, while every setter creates the address's item on first use.
 * State changes go to a single listener, and only when the state really differs. The Parcel form
 * is the folder path, an item count, then each address followed by its item's fields; the
 * protected constructor reads in that same order, which is what AudioCacheSaver stores and
 * AudioCacheLoader reads back.
 */
package com.renvovik.chancethereppersongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map: each web address mapped to its CacheItem. Parcelable, so that it can be
 * handed to AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Keyed by the exact address string, so two spellings of one address are two separate items.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    private final String cacheDir;
    /**
     * At most one listener; setListener replaces it, and null turns notifications off.
     */
    private Listener listener;

    public AudioCacheMap() {
        // The map has no Context, so it names the app's external cache folder itself
        cacheDir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renvovik.chancethereppersongs/cache/audio").getPath();
    }

    protected AudioCacheMap(Parcel in) {
        cacheDir = in.readString();
        // The count written by writeToParcel drives the loop; each pass reads an address, then its
        // item, so a count of 0 gives an empty map.
        for(int n = in.readInt(); n > 0; n--)
            items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
    }

    // The address's item, added to the map when the address is new
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        // An unknown address reads as an empty item whose valid flag is false, so this is false
        // without adding an item.
        return getItem(uri).valid;
    }

    @Override
    public CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getFileName(String uri) {
        // For "/cache/track.mp3" this gives "track.mp3"; with the empty default path it gives an
        // empty name.
        return new File(getFilePath(uri)).getName();
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is a new object on each call, so changes made to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    /**
     * A path in the cache folder named from the address's last segment, numbered when a file
     * already has that name. No file is created.
     */
    @Override
    public String createTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // "my song.mp3" becomes "my_song.mp3"; an address with no path segment gets "audio".
        name = name == null ? "audio" : name.replaceAll("[^\\w.-]", "_");
        File file = new File(cacheDir, name);
        // Numbers are tried upward from 1, so with track.mp3 and 1_track.mp3 present the result is
        // 2_track.mp3.
        for(int n = 1; file.exists(); n++)
            file = new File(cacheDir, n + "_" + name);
        return file.getPath();
    }

    @Override
    public void setListener(Listener l) {
        listener = l;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressAndState(String uri, int progress, CacheItem.State state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    @Override
    public void setState(String uri, CacheItem.State state) {
        CacheItem item = item(uri);
        // Setting the same state again is silent, so the listener hears only real transitions.
        if(item.state != state) {
            item.state = state;
            if(listener != null)
                listener.onStateChanged(uri, state);
        }
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    @Override
    public void setValid(String uri, boolean valid) {
        item(uri).valid = valid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, or every later read is
        // misaligned.
        dest.writeString(cacheDir);
        dest.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

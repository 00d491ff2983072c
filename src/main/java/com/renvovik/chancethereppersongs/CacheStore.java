package com.renvovik.chancethereppersongs;

/**
 * The audio cache map: what is known of each web address's cached file.
 */
public interface CacheStore {

    /**
     * Told of every change of an item's state.
     */
    interface Listener {
        /**
         * AudioCacheMap calls this only when the new state differs from the stored one, after
         * storing it.
         */
        void onStateChanged(String fromUri, CacheItem.State state);
    }

    boolean containsItem(String uri);

    // Whether the address's file has been downloaded and is still valid
    boolean isDownloaded(String uri);

    CacheItem.State getState(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * AudioCacheMap returns an empty item for an unknown address, never null.
     */
    CacheItem getItem(String uri);

    // The folder that cached files go in (Context.getCacheDir() already names the app's own cache File)
    String getCacheDirPath();

    // A new path in the cache folder for the address's file
    String createTempPath(String uri);

    void setListener(Listener l);

    void setProgress(String uri, int progress);

    void setProgressAndState(String uri, int progress, CacheItem.State state);

    void setState(String uri, CacheItem.State state);

    void setFilePath(String uri, String filePath);

    void setValid(String uri, boolean valid);
}

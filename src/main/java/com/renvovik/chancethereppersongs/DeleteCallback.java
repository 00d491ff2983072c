package com.renvovik.chancethereppersongs;

/**
 * Told by DeleteTask whether the file was deleted.
 */
public interface DeleteCallback {
    /**
     * False also when the path names a folder that still holds files.
     */
    void onResult(boolean succeeded);
}

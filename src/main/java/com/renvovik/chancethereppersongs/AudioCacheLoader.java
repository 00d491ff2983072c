/*
 * Reads the bytes of the private file named in the request, unmarshalls them into a Parcel and
 * rebuilds an AudioCacheMap from it. It then broadcasts LOADED with the map and the file name. The
 * bytes must be in the form AudioCacheSaver writes, since the Parcel is read field by field in
 * that order.
 */
package com.renvovik.chancethereppersongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Service that reads an audio cache map back from the app's private file that AudioCacheSaver
 * wrote, off the main thread, and sends it in its LOADED broadcast.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.renvovik.chancethereppersongs.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.renvovik.chancethereppersongs.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply is built before the read so that both outcomes carry the file name; on failure
        // only its action changes.
        Intent reply = new Intent(BROADCAST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = Files.readAllBytes(getFileStreamPath(fileName).toPath());
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data; rewinding lets
            // createFromParcel start at the first field, the cache folder path.
            parcel.setDataPosition(0);
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch(IOException | RuntimeException e) {
            reply.setAction(BROADCAST_ERROR);
        } finally {
            parcel.recycle();
        }
        sendBroadcast(reply);
    }
}

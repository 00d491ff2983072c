/*
 * Writes the AudioCacheMap from the request to the private file of the given name, replacing any
 * earlier content. It flattens the map into a Parcel and stores the Parcel's marshalled bytes. It
 * then broadcasts SAVED or ERROR with the file name, so a waiting party can tell which save ended;
 * AudioCacheLoader reverses these steps.
 */
package com.renvovik.chancethereppersongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Service that writes the audio cache map, in its Parcel form, to the app's private file of the
 * given name, off the main thread.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.renvovik.chancethereppersongs.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.renvovik.chancethereppersongs.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = request.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = BROADCAST_SAVED;
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            Files.write(getFileStreamPath(fileName).toPath(), parcel.marshall());
        } catch(IOException e) {
            result = BROADCAST_ERROR;
        } finally {
            // Recycled on success and failure alike; marshall has already copied the bytes out.
            parcel.recycle();
        }
        sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}

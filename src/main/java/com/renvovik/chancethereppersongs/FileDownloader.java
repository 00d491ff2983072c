/*
 * Each request names a source address and a target path; a target that exists without the
 * overwrite flag ends at once in CANCELLED. Otherwise it opens an HTTP connection, sends an Accept
 * header when one is given, and rejects non-2xx codes and listed MIME types. It then announces
 * DOWNLOADING and streams the body into the file. Any IOException deletes the target and
 * broadcasts ERROR with the exception text; success broadcasts DOWNLOADED with the path and the
 * request's autoplay flag. Every reply carries the source address.
 */
package com.renvovik.chancethereppersongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Service that downloads a web resource to a file off the main thread and reports through
 * broadcasts, under AudioCacheService's extra keys.
 */
public class FileDownloader extends IntentService {

    static final String BROADCAST_DOWNLOADING = "com.renvovik.chancethereppersongs.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.renvovik.chancethereppersongs.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.renvovik.chancethereppersongs.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.renvovik.chancethereppersongs.FileDownloader.broadcast.ERROR";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(toPath);
        // Overwrite defaults to false, so a file already at the path is left alone and no
        // connection is made.
        if(file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            sendBroadcast(reply(BROADCAST_CANCELLED, fromUri));
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if(accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Throwing sends the failure through the shared catch below, so a 404 ends as
                // ERROR with the code and address in its message.
                if(code < 200 || code > 299)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                // valueOf turns a missing header into the text "null"; only the part before any
                // ';' is compared, so "text/html; charset=utf-8" checks as "text/html".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> badTypes = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if(badTypes != null && badTypes.contains(type))
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                // DOWNLOADING is sent only after every check passes and before any byte is
                // written.
                sendBroadcast(reply(BROADCAST_DOWNLOADING, fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
                try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Copies up to 8192 bytes per read until read reports the end of the stream.
                    for(int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
        } catch(IOException e) {
            // Removes any partial file, and also a file that an overwrite request found at the
            // path.
            file.delete();
            sendBroadcast(reply(BROADCAST_ERROR, fromUri).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
            return;
        }
        sendBroadcast(reply(BROADCAST_DOWNLOADED, fromUri)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
    }

    private static Intent reply(String action, String fromUri) {
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    }
}

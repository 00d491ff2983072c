/*
 * Drives AudioCacheService under Robolectric through its binder, its start commands and the helper
 * services it starts, with a local HTTP server answering the downloads. Started helpers do not run
 * by themselves: runStarted takes the next started-service intent, checks its class and runs it.
 * awaitBroadcast then polls the recorded broadcasts while idling the main looper, because the
 * helpers report through broadcasts. Each test gets a freshly created service, and stopServer
 * shuts the server down if the test started one.
 */
package com.renvovik.chancethereppersongs;

import static com.renvovik.chancethereppersongs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Each thing the service does, from its start as Android starts it, with the services that it starts
 * run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The .invalid host never resolves, so tests using URI touch only the map; downloads go to
     * serve()'s address.
     */
    private static final String URI = "http://example.invalid/songs/track.mp3";
    /**
     * Five known bytes, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void createService() {
        // create() runs only onCreate; each test sends its own start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stopServer() {
        if(server != null)
            server.stop(0);
    }

    private void start(Intent request) {
        // Delivers the intent through onStartCommand with start id 1.
        controller.withIntent(request).startCommand(0, 1);
    }

    // Runs the service that the app started last, which must be of the given class
    private <T extends Service> void runStarted(Class<T> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The helper is built from the very intent the service sent, so the service's extras reach
        // its onHandleIntent.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    // The newest broadcast of the action, waited for while the main looper runs
    private Intent awaitBroadcast(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before failing.
        for(int i = 0; i < 1000; i++) {
            // Idling runs whatever has been posted to the main thread, so results handled there
            // are in place before the broadcasts are checked.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Scans from the end so the latest matching broadcast wins over older ones from
            // earlier steps.
            for(int n = sent.size() - 1; n >= 0; n--)
                if(action.equals(sent.get(n).getAction()))
                    return sent.get(n);
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private void makeDownloaded(String uri, String path) {
        service.setFilePath(uri, path);
        service.setValid(uri, true);
        // These three calls make an address count as downloaded without a real download.
        service.setState(uri, CacheItem.State.DOWNLOADED);
    }

    // Serves the test's audio bytes at /songs/track.mp3, a web page at /page and 404 elsewhere
    private String serve() throws IOException {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path but /page gets the audio bytes and type, though only /songs/track.mp3 is
            // actually sent with them.
            byte[] body = path.equals("/page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            if(path.equals("/songs/track.mp3") || path.equals("/page")) {
                exchange.sendResponseHeaders(200, body.length);
                try(OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else
                exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void boundClientReachesTheMapAndHearsStateChanges() {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        CacheStore store = binder.getService();
        CacheItem.State[] heard = new CacheItem.State[1];
        // A one-slot array lets the lambda record the state it is given.
        store.setListener((fromUri, state) -> heard[0] = state);
        store.setProgressAndState(URI, 50, CacheItem.State.DOWNLOADING);

        assertEquals(CacheItem.State.DOWNLOADING, heard[0]);
        assertEquals(50, store.getItem(URI).getProgress());
        // One state change must reach both the listener and a STATUS_CHANGE broadcast naming the
        // address and the state's name.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(BROADCAST_STATUS_CHANGE, broadcast.getAction());
        assertEquals(URI, broadcast.getStringExtra(EXTRA_FILE));
        assertEquals("DOWNLOADING", broadcast.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void mapRules() {
        AudioCacheMap map = new AudioCacheMap();
        assertEquals(CacheItem.State.NONE, map.getState(URI));
        assertEquals("", map.getFilePath(URI));
        // An unknown address reads as empty and is not added by reading.
        assertFalse(map.isDownloaded(URI) || map.containsItem(URI));

        map.setFilePath(URI, "/cache/track.mp3");
        map.setValid(URI, true);
        map.setState(URI, CacheItem.State.DOWNLOADED);
        assertEquals("track.mp3", map.getFileName(URI));
        assertTrue(map.isDownloaded(URI));
        // Validity alone decides isDownloaded; the state stays DOWNLOADED here.
        map.setValid(URI, false);
        assertFalse(map.isDownloaded(URI));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewound before reading, as AudioCacheLoader does after unmarshalling.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("/cache/track.mp3", copy.getFilePath(URI));
        assertEquals(CacheItem.State.DOWNLOADED, copy.getState(URI));
        assertEquals(map.getCacheDirPath(), copy.getCacheDirPath());
    }

    @Test
    public void createTempPathAvoidsExistingFiles() throws IOException {
        String first = service.createTempPath(URI);
        assertEquals(new File(service.getCacheDirPath(), "track.mp3").getPath(), first);
        // Files.write does not create folders, so the cache folder is made first.
        new File(service.getCacheDirPath()).mkdirs();
        Files.write(new File(first).toPath(), AUDIO);
        // With track.mp3 now present, the next path must differ.
        assertNotEquals(first, service.createTempPath(URI));
    }

    @Test
    public void downloadLandsServedBytesInTheCache() throws Exception {
        String uri = serve() + "/songs/track.mp3";
        start(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true));
        // QUEUED is set while the command is handled, before any helper runs.
        assertEquals(CacheItem.State.QUEUED, service.getState(uri));
        runStarted(FileDownloader.class);

        Intent downloaded = awaitBroadcast(BROADCAST_DOWNLOADED);
        // DOWNLOADING is sent before DOWNLOADED, so it is already recorded once DOWNLOADED is
        // found.
        assertEquals(uri, awaitBroadcast(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
        String path = downloaded.getStringExtra(EXTRA_TO_PATH);
        assertTrue(path.startsWith(service.getCacheDirPath()));
        assertTrue(downloaded.getBooleanExtra(EXTRA_AUTOPLAY, false));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getState(uri));

        // A second request for the same address is answered from the map: READY, the cached path
        // and no downloader started.
        start(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
        assertEquals(path, awaitBroadcast(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertEquals(CacheItem.State.READY, service.getState(uri));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedDownloadsReportTheirError() throws Exception {
        String base = serve();
        // A 404 and a 200 text/html page both end as ERROR; the page fails only through the
        // unacceptable-type list the service passes to FileDownloader.
        for(String uri : new String[] {base + "/missing.mp3", base + "/page"}) {
            // Cleared each round so the error found belongs to this address.
            shadowOf(app).clearBroadcastIntents();
            start(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
            runStarted(FileDownloader.class);
            Intent error = awaitBroadcast(BROADCAST_ERROR);
            assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains(uri));
            assertEquals(uri, error.getStringExtra(EXTRA_FILE));
            assertEquals(CacheItem.State.ERROR, service.getState(uri));
            // No file is left at the path recorded for the failed address.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // An empty address is refused at once and starts no helper.
        assertFalse(service.download("", false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = new File(service.getCacheDirPath(), "track.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        makeDownloaded(URI, file.getPath());

        // No started service is run here, yet DELETED still arrives.
        start(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, URI));
        Intent deleted = awaitBroadcast(BROADCAST_DELETED);
        assertEquals(URI, deleted.getStringExtra(EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertEquals(CacheItem.State.READY, service.getState(URI));
        assertFalse(service.isDownloaded(URI));

        // A deletion that ends after the service is destroyed is still reported
        Files.write(file.toPath(), AUDIO);
        makeDownloaded(URI, file.getPath());
        shadowOf(app).clearBroadcastIntents();
        assertTrue(service.deleteCachedFile(URI));
        controller.destroy();
        assertEquals(URI, awaitBroadcast(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
    }

    @Test
    public void deleteFailuresAndUndownloadedAddresses() throws Exception {
        File folder = new File(service.getCacheDirPath(), "folder");
        folder.mkdirs();
        Files.write(new File(folder, "inside").toPath(), AUDIO);
        // A non-empty folder as the path makes File.delete fail, which leads to the error
        // broadcast.
        makeDownloaded(URI, folder.getPath());

        assertTrue(service.deleteCachedFile(URI));
        Intent error = awaitBroadcast(BROADCAST_ERROR);
        // The message is the app's formatted string with the path filled in.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(folder.exists());
        // An address that was never downloaded is refused with false.
        assertFalse(service.deleteCachedFile("http://example.invalid/other.mp3"));
    }

    // Saves the service's map under the name, then loads it in a new service, which is returned
    private ServiceController<AudioCacheService> saveAndLoad(String fileName) throws Exception {
        start(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, fileName));
        runStarted(AudioCacheSaver.class);
        assertEquals(fileName, awaitBroadcast(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        // The second service gets LOAD_CACHE as its first command, like a fresh start after the
        // first service stops.
        ServiceController<AudioCacheService> next = Robolectric.buildService(AudioCacheService.class,
                new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, fileName)).create().startCommand(0, 1);
        runStarted(AudioCacheLoader.class);
        assertEquals(fileName, awaitBroadcast(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        return next;
    }

    @Test
    public void savedMapIsLoadedWholeByTheNextService() throws Exception {
        makeDownloaded(URI, "/cache/track.mp3");
        // saveAndLoad returns the second service, which holds the reloaded map.
        AudioCacheService loaded = saveAndLoad("test.dat").get();
        assertTrue(loaded.isDownloaded(URI));
        assertEquals("/cache/track.mp3", loaded.getFilePath(URI));
        assertEquals(CacheItem.State.DOWNLOADED, loaded.getState(URI));
        assertEquals(service.getCacheDirPath(), loaded.getCacheDirPath());

        // The reloaded service still broadcasts its state changes.
        loaded.setState(URI, CacheItem.State.READY);
        assertEquals("READY", awaitBroadcast(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void stopSavesUnderTheLoadedName() throws Exception {
        ServiceController<AudioCacheService> next = saveAndLoad(DEFAULT_FILENAME);
        // Destroying the service that loaded DEFAULT_FILENAME must start a saver for that same
        // name.
        next.destroy();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals(DEFAULT_FILENAME, save.getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void loadWaitsForSaveAndMissingFileFails() throws Exception {
        start(new Intent(ACTION_SAVE_CACHE));
        start(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing.dat"));
        runStarted(AudioCacheSaver.class);
        // While the save is running the load is held back, so no loader has been started yet.
        assertNull(shadowOf(app).getNextStartedService());

        awaitBroadcast(BROADCAST_SAVED);
        // The loader starts only after SAVED and fails because missing.dat was never written.
        runStarted(AudioCacheLoader.class);
        awaitBroadcast(BROADCAST_ERROR);
    }
}

package com.renvovik.chancethereppersongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that keeps the audio cache map, downloads files into the cache,
 * deletes cached files and saves or loads the cache map. Progress is reported
 * through broadcasts.
 */
public class AudioCacheService extends Service implements CacheStore {

    /*
     *  INTENT EXTRA TYPES
     */

    // Audiocache map
    static final String EXTRA_AUDIO_CACHE = "com.renvovik.chancethereppersongs.extra.AUDIO_CACHE";

    // File to or from which to save
    static final String EXTRA_FILENAME = "com.renvovik.chancethereppersongs.extra.FILENAME";

    // File that a broadcast refers to
    static final String EXTRA_FILE = "com.renvovik.chancethereppersongs.extra.FILE";

    // Error message
    static final String EXTRA_ERROR_MESSAGE = "com.renvovik.chancethereppersongs.extra.ERROR_MESSAGE";

    // Status
    static final String EXTRA_STATUS = "com.renvovik.chancethereppersongs.extra.STATUS";

    // The web resource to download & cache from
    static final String EXTRA_FROM_URI = "com.renvovik.chancethereppersongs.extra.FROM_URI";

    // Whether a file that's already there should be overwritten or not
    static final String EXTRA_OVERWRITE = "com.renvovik.chancethereppersongs.extra.OVERWRITE";

    // File path to save to
    static final String EXTRA_TO_PATH = "com.renvovik.chancethereppersongs.extra.TO_PATH";

    // "Accept" HTTP header value for FileDownloader
    static final String EXTRA_ACCEPT_HEADER = "com.renvovik.chancethereppersongs.extra.ACCEPT_HEADER";

    // Mime types that FileDownloader should not accept to download with
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renvovik.chancethereppersongs.extra.UNACCEPTABLE_MIME_TYPES";

    // Whether the downloaded file should be autoplayed
    static final String EXTRA_AUTOPLAY = "com.renvovik.chancethereppersongs.extra.AUTOPLAY";


    static final String ACTION_START = "com.renvovik.chancethereppersongs.AudioCache.action.START";

    // Action name to use as an intent's action in order to request saving of the cache map
    public static final String ACTION_SAVE_CACHE = "com.renvovik.chancethereppersongs.AudioCache.action.SAVE_CACHE";

    // Action name to use as an intent's action in order to request loading of the cache map
    public static final String ACTION_LOAD_CACHE = "com.renvovik.chancethereppersongs.AudioCache.action.LOAD_CACHE";

    // Action name to use as an intent's action in order to request downloading a file to the audio cache
    public static final String ACTION_DOWNLOAD = "com.renvovik.chancethereppersongs.AudioCache.action.DOWNLOAD";

    // Action name to use as an intent's action in order to request deleting a cached audio file
    public static final String ACTION_DELETE = "com.renvovik.chancethereppersongs.AudioCache.action.DELETE";



    // Service's default cache file's filename
    public static final String DEFAULT_FILENAME                    = "com.renvovik.chancethereppersongs_cache.dat";

    // Broadcast action that should be listened to if one is to inform the user that a file has been saved
    public static final String BROADCAST_SAVED                     = "com.renvovik.chancethereppersongs.AudioCache.broadcast.SAVED";

    // Broadcast action that should be listened to if one is to inform the user that a file has been loaded
    public static final String BROADCAST_LOADED                    = "com.renvovik.chancethereppersongs.AudioCache.broadcast.LOADED";

    // Broadcast action that should be listened to if one is to inform the user that the file has been added to the cache
    public static final String BROADCAST_DOWNLOADED                = "com.renvovik.chancethereppersongs.AudioCache.broadcast.DOWNLOADED";

    // Broadcast action that should be listened to if one is to inform the user that the file will be available when downloaded
    public static final String BROADCAST_DOWNLOADING               = "com.renvovik.chancethereppersongs.AudioCache.broadcast.DOWNLOADING";

    // Broadcast action that should be listened to if one is to inform the user that the file has been deleted from the cache
    public static final String BROADCAST_DELETED                   = "com.renvovik.chancethereppersongs.AudioCache.broadcast.DELETED";

    // Broadcast action that should be listened to if one is to inform the user that the process has been cancelled
    public static final String BROADCAST_CANCELLED                 = "com.renvovik.chancethereppersongs.AudioCache.broadcast.CANCELLED";

    // Broadcast action that should be listened to if one is to inform the user that the process has failed
    public static final String BROADCAST_ERROR                     = "com.renvovik.chancethereppersongs.AudioCache.broadcast.ERROR";

    // Broadcast action that should be listened to if one is to inform the user that the process wasn't needed as the file was already in cache
    public static final String BROADCAST_ALREADY_IN_CACHE          = "com.renvovik.chancethereppersongs.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Broadcast action that should be listened to if one is to inform the user that the cache's state has changed
    public static final String BROADCAST_STATUS_CHANGE             = "com.renvovik.chancethereppersongs.AudioCache.broadcast.STATUS_CHANGE";



    private boolean loading,saving;
    private String loadingFile,savingFile;
    String loadedFile = "",pendingFile = "";
	CacheStore cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();
    private CacheStore.Listener listener;

    @Override
    public IBinder onBind(Intent i) {
        // Clients receive the service itself through the binder, so they call the CacheStore
        // methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Each accessor delegates to the current map and returns an empty default once the map has
     * been cleared in onDestroy.
     */
    @Override
	public final boolean containsItem(String uri) {
        if(cache != null)
            return cache.containsItem(uri);
        return false;
    }

    @Override
	public final boolean isDownloaded(String uri) {
        if(cache != null)
            return cache.isDownloaded(uri);
        return false;
    }

    @Override
	public final CacheItem.State getState(String uri) {
        if(cache != null)
            return cache.getState(uri);
        return CacheItem.State.NONE;
    }

    @Override
	public final String getFilePath(String uri) {
        if(cache != null)
            return cache.getFilePath(uri);
        return "";
    }

    @Override
	public final String getFileName(String uri) {
        if(cache != null)
            return cache.getFileName(uri);
        return "";
    }

    @Override
	public final CacheItem getItem(String uri) {
        if(cache != null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    @Override
	public final String getCacheDirPath() {
        if(cache != null)
            return cache.getCacheDirPath();
        return "";
    }

    @Override
	public final String createTempPath(String uri) {
        if(cache != null)
            return cache.createTempPath(uri);
        return "";
    }

    /**
     * Only one listener is kept; setting a new one replaces the previous one, and null removes it.
     */
    @Override
	public final void setListener(Listener l) {
        listener = l;
    }

    @Override
	public final void setProgress(String uri, int progress) {
        if(cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
	public final void setProgressAndState(String uri, int progress, CacheItem.State state) {
        if(cache != null)
            cache.setProgressAndState(uri, progress, state);
    }

    @Override
	public final void setState(String uri, CacheItem.State state) {
        if(cache != null)
            cache.setState(uri, state);
    }

    @Override
	public final void setFilePath(String uri, String filePath) {
        if(cache != null)
            cache.setFilePath(uri, filePath);
    }

    @Override
	public final void setValid(String uri, boolean valid) {
        if(cache != null)
            cache.setValid(uri, valid);
    }

    /**
     * Request to download a file to the audio cache.
     *
     * @param uri The web address of the audio file to be cached
     * @param overwrite Whether to download again even if the file is already in the cache
     * @param autoplay Whether to autoplay the file when ready. When false, the file is just added to the cache
     * @return false if the request failed, else true
     */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        // A null or empty uri, or a destroyed service with no map, makes the request fail with
        // false.
        if(cache == null || uri == null || uri.length() == 0)
            return false;
        // With overwrite false, an item marked downloaded is only reused when its file still
        // exists on disk; a missing file falls through to a fresh download.
        if(!overwrite && cache.isDownloaded(uri)) {
            String filepath = cache.getFilePath(uri);
            if(new File(filepath).exists()) {
                cache.setState(uri, CacheItem.State.READY);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI,uri);
				intent.putExtra(EXTRA_TO_PATH,filepath);
				intent.putExtra(EXTRA_AUTOPLAY,autoplay);
				sendBroadcast(intent);
                return true;
            }
        }
        // When the network is unavailable nothing is queued and the item's state is left
        // unchanged.
        if(NetworkChecker.isAvailable()) {
            cache.setState(uri, CacheItem.State.QUEUED);
            // The cache directory is created before the temp path is handed to the downloader, so
            // that it has a directory to write into.
            new File(cache.getCacheDirPath()).mkdirs();
            String tempPath = cache.createTempPath(uri);
            // The item's path is pointed at the temp path before the download starts, so the
            // DOWNLOADED reply later refers to this path.
            cache.setFilePath(uri, tempPath);
            // Ask the FileDownloader service to download the file to the cache path
			Intent i = new Intent(this, FileDownloader.class);
			i.putExtra(EXTRA_FROM_URI, uri);
			i.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
			i.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
			i.putExtra(EXTRA_AUTOPLAY,autoplay);
			// The downloader is always told not to overwrite; the overwrite decision has already
			// been made above.
			i.putExtra(EXTRA_OVERWRITE,false);
			ArrayList<String> badtypes = new ArrayList<String>();
			badtypes.add("text/html");
			i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,badtypes);
			startService(i);
            return true;
        } else
            return false;
    }

    @Override
    public void onCreate() {
        // The map is replaced when it is missing or is the shared EMPTY_CACHE, so listeners are
        // never attached to that shared instance.
        if(cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap();
		// Every state change in the map is rebroadcast as BROADCAST_STATUS_CHANGE and passed on to
		// the bound listener, if one is set.
		cache.setListener(new CacheStore.Listener() {
			@Override
			public void onStateChanged(String fromUri,CacheItem.State state) {
				broadcastStatusChange(fromUri,state);
				if(listener != null)
					listener.onStateChanged(fromUri,state);
			}
		});
        if(downloaderReceiver == null) {
			IntentFilter filter1 = new IntentFilter("com.renvovik.chancethereppersongs.FileDownloader.broadcast.DOWNLOADED");
            filter1.addAction("com.renvovik.chancethereppersongs.FileDownloader.broadcast.DOWNLOADING");
			filter1.addAction("com.renvovik.chancethereppersongs.FileDownloader.broadcast.CANCELLED");
			filter1.addAction("com.renvovik.chancethereppersongs.FileDownloader.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerInternalReceiver(downloaderReceiver, filter1);
        }
        if(saverReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.renvovik.chancethereppersongs.AudioCacheSaver.broadcast.SAVED");
            filter1.addAction("com.renvovik.chancethereppersongs.AudioCacheSaver.broadcast.CANCELLED");
            filter1.addAction("com.renvovik.chancethereppersongs.AudioCacheSaver.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerInternalReceiver(saverReceiver, filter1);
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.renvovik.chancethereppersongs.AudioCacheLoader.broadcast.LOADED");
            filter2.addAction("com.renvovik.chancethereppersongs.AudioCacheLoader.broadcast.CANCELLED");
            filter2.addAction("com.renvovik.chancethereppersongs.AudioCacheLoader.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerInternalReceiver(loaderReceiver, filter2);
            loading = false;
            loadingFile = "";
        }
    }

    /**
     * From Android 13 (TIRAMISU) a receiver registered at runtime must declare whether it is
     * exported; these receivers only take this app's own broadcasts, so they are registered as not
     * exported.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Saving runs after the receivers are unregistered, so the SAVED, CANCELLED or ERROR reply
        // for this save is not handled here. Nothing is saved when no map has been loaded, because
        // loadedFile stays empty and saveCache returns on an empty name.
        saveCache(loadedFile);
        if(cache != null)
            cache.setListener(null);
        // Clearing the map makes every CacheStore method fall back to its empty result (false,
        // NONE, "" or CacheItem.empty()) for calls made after destruction.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks, so a start with no action throws
        // here.
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {

		} else if(action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to DEFAULT_FILENAME.
            saveCache(filename == null || filename.length() == 0 ? DEFAULT_FILENAME : filename);
        } else if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			loadCache(filename == null || filename.length() == 0 ? DEFAULT_FILENAME : filename);
		} else if(action.equals("com.renvovik.chancethereppersongs.AudioCache.action.SET_ITEM")) {

		} else if(action.equals(ACTION_DOWNLOAD)) {		// ACTION_DOWNLOAD has parameters: FROM_URI, OVERWRITE, AUTOPLAY
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
			download(from,overwrite,autoplay);
		} else if(action.equals(ACTION_DELETE)) {		// ACTION_DELETE has parameter: FROM_URI
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(uri);
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated to redeliver
		// these requests.
		return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }



    final void broadcastStatusChange(String fileName,CacheItem.State status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		intent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(intent);
	}

	// Called when FileDownloader broadcasts a status change
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.renvovik.chancethereppersongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Broadcasts about URIs that are not in the current map are ignored, for example
				// after a load has replaced the map.
				if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					String toFile = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setState(fromUri,CacheItem.State.DOWNLOADING);
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_DOWNLOADING);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra(EXTRA_FROM_URI,fromUri);
					intent1.putExtra(EXTRA_TO_PATH,toFile);
					sendBroadcast(intent1);
				}
            }
			// DOWNLOADED is checked with its own if rather than else-if; the branches still cannot
			// overlap because each compares a different action.
			if("com.renvovik.chancethereppersongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					String toFile = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setValid(fromUri,true);
					cache.setState(fromUri,CacheItem.State.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_DOWNLOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra(EXTRA_FROM_URI,fromUri);
					intent1.putExtra(EXTRA_TO_PATH,toFile);
					intent1.putExtra(EXTRA_AUTOPLAY,autoPlay);
					sendBroadcast(intent1);
				}
			} else if("com.renvovik.chancethereppersongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
					cache.setState(fromUri,CacheItem.State.CANCELLED);
            } else if("com.renvovik.chancethereppersongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					cache.setState(fromUri,CacheItem.State.ERROR);
					String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errMsg != null && errMsg.length() > 0) {
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_ERROR);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(EXTRA_ERROR_MESSAGE,errMsg);
						intent1.putExtra(EXTRA_FILE,fromUri);
						sendBroadcast(intent1);
					} else
						broadcastError();
				}
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.renvovik.chancethereppersongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fname = intent.getStringExtra(EXTRA_FILENAME);
                // Only the reply for the file currently being saved is acted on; once it
                // completes, a load that was deferred into pendingFile is started.
                if(fname != null && fname.equals(savingFile)) {
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_SAVED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra(EXTRA_FILENAME,fname);
					sendBroadcast(intent1);
					saving = false;
                    savingFile = "";
                    // pendingFile is cleared after loadCache runs, because loadCache itself only
                    // clears it when the loaded name equals it.
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.renvovik.chancethereppersongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fname = intent.getStringExtra(EXTRA_FILENAME);
                if(fname != null && fname.equals(savingFile)) {
                    broadcastCancelled(fname);
                    saving = false;
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.renvovik.chancethereppersongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fname = intent.getStringExtra(EXTRA_FILENAME);
                if(fname != null && fname.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.renvovik.chancethereppersongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fname = intent.getStringExtra(EXTRA_FILENAME);
                // Replies are matched by filename against the load in progress, so a reply for any
                // other file is ignored and leaves loading state unchanged.
                if(fname != null && fname.equals(loadingFile)) {
                    loadedFile = fname;
                    // The loader replaces the whole map object, so the state listener installed in
                    // onCreate is lost and must be attached again here; without it state changes
                    // would stop producing status broadcasts and listener callbacks.
                    cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if(loadedFile.equals(pendingFile))
                        pendingFile = "";
					cache.setListener(new Listener() {
						@Override
						public void onStateChanged(String fromUri,CacheItem.State state) {
							broadcastStatusChange(fromUri,state);
							if(listener != null)
								listener.onStateChanged(fromUri,state);
						}
					});
					broadcastLoaded(loadedFile);
					loading = false;
					loadingFile = "";
				}
			} else if("com.renvovik.chancethereppersongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fname = intent.getStringExtra(EXTRA_FILENAME);
                if(fname != null && fname.equals(loadingFile)) {
                    broadcastCancelled(fname);
                    loading = false;
                    loadingFile = "";
                }
            } else if("com.renvovik.chancethereppersongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fname = intent.getStringExtra(EXTRA_FILENAME);
                if(fname != null && fname.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error sends an empty file extra, so receivers can tell it apart from a failure
		// tied to a named file.
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * Sends a request to delete an audio cache file.
     *
     * @param fromUri The web address of the file to be deleted from the cache
     * @return false if the arguments are invalid, the network is unavailable
     * or the file is not downloaded in the cache, else true
     */
	public final boolean deleteCachedFile(String fromUri) {
        if(cache == null || fromUri == null || fromUri.length() == 0)
            return false;
        // Deletion also needs the network to be available, even though it only removes a local
        // file.
        if(!NetworkChecker.isAvailable())
            return false;
        // Only downloaded items are deleted. The method returns true once the request is accepted,
        // before DeleteTask reports any result, and also when the stored path is empty and nothing
        // is done.
        if(cache.isDownloaded(fromUri)) {
            final String uri = fromUri;
            final String filepath = cache.getFilePath(fromUri);
            if(filepath != null && filepath.length() > 0) {
                if(new File(filepath).exists()) {
                    DeleteTask deleteTask = new DeleteTask(new DeleteCallback() {
                        @Override
                        public void onResult(boolean succeeded) {
                            if(succeeded) {
                                setValid(uri, false);
                                // After deletion the item stays in the map as READY but invalid,
                                // so isDownloaded no longer reports it as cached.
                                setState(uri, CacheItem.State.READY);
								broadcastDeleted(uri, filepath);
                            } else {
								String errMsg = getString(R.string.unable_to_delete_file, filepath);
								broadcastUnableToDelete(uri,errMsg);
                            }
                        }
                    });
                    deleteTask.execute(filepath);
                } else {
                    cache.setValid(uri, false);
                    cache.setState(uri, CacheItem.State.READY);
                }
            }
            return true;
        } else
            return false;
    }

	final void broadcastUnableToDelete(String fileName,String errMsg) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
		intent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(intent);
	}

    final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri,String toFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI,fromUri);
		intent.putExtra(EXTRA_TO_PATH, toFile);
		sendBroadcast(intent);
	}

	/**
	 * Saves the cache map to the file designated by the given filename
	 * @param fileName The name of the file to which to save the audio cache data
	 */
	final void saveCache(String fileName) {
        if(fileName == null || fileName.length() == 0 || cache == null)
            return;
        // A second request for the file already being saved is dropped; a request for a different
        // file replaces savingFile, so replies for the earlier file are then ignored.
        if(fileName.equals(savingFile))
            return; // Saving is already in progress
        Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast assumes the map is an AudioCacheMap, which holds for every map this service
		// creates or loads.
		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
		intent.putExtra(EXTRA_FILENAME, fileName);
        saving = true;
        savingFile = fileName;
		startService(intent);
	}

	/**
	 * Loads a previously saved cache map
	 * @param fileName The name of the file from which to load the audio cache data
	 */
	final void loadCache(String fileName) {
        if(fileName == null || fileName.length() == 0 || cache == null)
            return;
        // A second request for the file already loading is dropped; a request for a different file
        // replaces loadingFile.
        if(fileName.equals(loadingFile))
            return; // Loading is already in progress
        // A load asked while a save is under way waits in pendingFile until the save ends.
        if(saving) {
            pendingFile = fileName;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
        loading = true;
        loadingFile = fileName;
        startService(intent);
        // Starting a load of the pending file clears it, so the save receivers will not start the
        // same load a second time.
        if(fileName.equals(pendingFile))
            pendingFile = "";
    }
}

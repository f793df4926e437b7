/*
 * Runs as a bound and started Android service that owns the audio download cache map. It
 * coordinates three helper services: FileDownloader fetches files, AudioCacheSaver writes the map
 * to a file and AudioCacheLoader reads one back. Requests arrive as start-command actions or as
 * direct method calls. Results come back as broadcasts, caught by the three receivers registered
 * in onCreate, which update the package-visible fields here and re-broadcast AudioCache events.
 * saving/savingFileName and loading/loadingFileName each mark one save or load in flight, and
 * pendingLoadName chains a load after a save so that switching caches saves the old one first.
 */
package com.quadeza.music2018;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheStore itself by forwarding each call to the current cache object, which a
 * finished load may replace.
 */
public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();

    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Names the file the current map came from. It is set only by the loader receiver after
     * LOADED, and it is the target of the save in onDestroy.
     */
    String loadedFileName = "";
    boolean saving;
    boolean loading;

    /**
     * The whole object is replaced when a load finishes and set to null in onDestroy, which is why
     * every delegating method below checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Holds the save in flight. saveCache ignores a repeat request for this same name, and the
     * saver receiver acts only on broadcasts carrying it.
     */
    String savingFileName;
    /**
     * Holds the load in flight, with the same rules for loadCache and the loader receiver.
     */
    String loadingFileName;
    // cache file to load once the current one has been saved
    String pendingLoadName = "";
    CacheListener listener;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Makes a fresh empty map if cache is null or the shared EMPTY instance, then attaches a
        // change listener to whichever map is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheChangeListener(this));
        // Each receiver is created and registered once, guarded by its null field, which onDestroy
        // resets after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quadeza.music2018.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.quadeza.music2018.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quadeza.music2018.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quadeza.music2018.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quadeza.music2018.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.quadeza.music2018.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.quadeza.music2018.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, intentFilter);
                // The save state starts clear when its receiver is registered, so no leftover name
                // blocks the first save; the load state below is cleared the same way.
                saving = false;
                savingFileName = "";

            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quadeza.music2018.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.quadeza.music2018.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.quadeza.music2018.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the
        // service started.
        String action = intent.getAction();
        if (action.equals("com.quadeza.music2018.AudioCache.action.START")) {

        } else if (action.equals("com.quadeza.music2018.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file, for saves and
            // loads alike.
            if (filename == null || filename.length() == 0) {
                filename = "com.quadeza.music2018_cache.dat";
            }
            saveCache(filename);

        } else if (action.equals("com.quadeza.music2018.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.quadeza.music2018_cache.dat";
            }
            loadCache(filename);

        } else if (action.equals("com.quadeza.music2018.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.quadeza.music2018.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.quadeza.music2018.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quadeza.music2018.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quadeza.music2018.extra.AUTOPLAY", false);
            this.startDownload(uri, overwrite, autoplay);

        } else if (action.equals("com.quadeza.music2018.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.quadeza.music2018.extra.FROM_URI");
            deleteCachedFile(uri);

        }
        // START_NOT_STICKY: the system will not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save below, so that save's completion
        // broadcast is not handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Saves the map under the file it was loaded from. If nothing was ever loaded,
        // loadedFileName is empty and saveCache returns at once. savingFileName was just reset, so
        // this save is never skipped as a repeat.
        saveCache(loadedFileName);
        // The listener is detached before the map is dropped. After this, every CacheStore method
        // returns its empty default.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }


    /**
     * Returns true when the file is already on disk, announced with status READY and an
     * ALREADY_IN_CACHE broadcast, or when a FileDownloader job was started. Returns false for a
     * null cache, a null or empty URI, or no network. With overwrite true the disk check is
     * skipped and the file is fetched again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }
        if (!overwrite) {
            // An entry counts only if its file still exists; a cached entry whose file is gone
            // falls through to a fresh download.
            if (cache.isCached(uri)) {
                String localFilename = cache.getFilePath(uri);
                File file = new File(localFilename);
                if (file.exists()) {
                    cache.setStatus(uri, DownloadStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.quadeza.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.quadeza.music2018.extra.FROM_URI", uri);
                    intent.putExtra("com.quadeza.music2018.extra.TO_PATH", localFilename);
                    intent.putExtra("com.quadeza.music2018.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
        }
        if (NetworkChecker.isAvailable()) {
            cache.setStatus(uri, DownloadStatus.QUEUED);
            new File(cache.getDirectory()).mkdirs();
            // The generated name is stored before the job starts, so the TO_PATH read back through
            // getFilePath points at the new file.
            String downloadedFilename = cache.createFileName(uri);
            cache.setLocalPath(uri, downloadedFilename);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.quadeza.music2018.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.quadeza.music2018.extra.TO_PATH", cache.getFilePath(uri));
            downloadIntent.putExtra("com.quadeza.music2018.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.quadeza.music2018.extra.AUTOPLAY", autoplay);
            // The downloader always receives OVERWRITE false, whatever overwrite was passed to
            // this method.
            downloadIntent.putExtra("com.quadeza.music2018.extra.OVERWRITE", false);

            ArrayList<String> contentTypes = new ArrayList<>();
            contentTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.quadeza.music2018.extra.UNACCEPTABLE_MIME_TYPES", contentTypes);

            startService(downloadIntent);
            return true;
        }
        return false;
    }


    /**
     * Sends CANCEL to FileDownloader only while the item is QUEUED or DOWNLOADING, so no request
     * is sent when there is no job. The CANCELLED status is stored later, when the downloader's
     * broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return;
        }
        DownloadStatus oldStatus = cache.getStatus(uri);
        if (oldStatus == DownloadStatus.QUEUED || oldStatus == DownloadStatus.DOWNLOADING) {
            Intent downloadCancelIntent = new Intent("com.quadeza.music2018.FileDownloader.action.CANCEL");
            downloadCancelIntent.setClass(this, FileDownloader.class);
            downloadCancelIntent.putExtra("com.quadeza.music2018.extra.FROM_URI", uri);
            startService(downloadCancelIntent);
        }
    }

    /**
     * Returns false for a null cache, an empty URI or an entry that is not cached, and true
     * otherwise. An existing file is deleted asynchronously by FileDeleteTask, with a
     * DeleteCompleteListener holding the URI and path. A missing file is just marked not completed
     * and READY at once.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }
        if (cache.isCached(uri)) {
            String downloadedFilename = cache.getFilePath(uri);
            // An empty stored path means there is nothing to remove, and that counts as success.
            if (downloadedFilename == null || downloadedFilename.length() == 0) {
                return true;
            }
            File file = new File(downloadedFilename);
            if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCompleteListener(this, uri, downloadedFilename));
                deleteTask.execute(downloadedFilename);

            } else {
                cache.setCompleted(uri, false);
                cache.setStatus(uri, DownloadStatus.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra, so cache must be an
     * AudioCacheMap for the cast to succeed. A request for the name already being saved is
     * ignored. A different name replaces savingFileName, so from then on only the newer save's
     * broadcasts are matched.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (!filename.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            saveIntent.putExtra("com.quadeza.music2018.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saveIntent.putExtra("com.quadeza.music2018.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(saveIntent);
        }

    }

    /**
     * Starts AudioCacheLoader for filename and records it as the load in flight; the resulting map
     * arrives through the loader receiver, not here. It is package-visible because the saver
     * receiver calls it to run a deferred switch.
     */
    void loadCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (!filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.quadeza.music2018.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(loadIntent);

            // Starting the pending file directly satisfies a deferred switch, so the saver
            // receiver must not load it a second time.
            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    // Saves the currently loaded cache first; the new one is loaded once saving has finished.
    public final void switchCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        // With nothing loaded there is nothing to save, so the load starts at once. For example,
        // with loadedFileName "a.dat" and filename "b.dat", "b.dat" becomes pending and "a.dat" is
        // saved; the saver receiver then loads "b.dat". Asking for the file already loaded cancels
        // any pending switch.
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(filename);
        } else if (!filename.equals(loadedFileName)) {
            pendingLoadName = filename;
            saveCache(loadedFileName);
        } else {
            pendingLoadName = "";
        }
    }

    @Override
    public final void setStatus(String uri, DownloadStatus downloadStatus) {
        if (cache != null) {
            cache.setStatus(uri, downloadStatus);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, DownloadStatus downloadStatus) {
        if (cache != null) {
            cache.setProgressStatus(uri, progress, downloadStatus);
        }
    }

    @Override
    public final DownloadStatus getStatus(String uri) {
        // Once cache is null, for example after onDestroy, these delegating getters return NONE,
        // empty strings, false or CacheItem.empty().
        return (cache != null) ? cache.getStatus(uri) : DownloadStatus.NONE;
    }

    @Override
    public final void setCompleted(String uri, boolean completed) {
        if (cache != null) {
            cache.setCompleted(uri, completed);
        }
    }

    @Override
    public final String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return (cache != null) && cache.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return (cache != null) && cache.isCached(uri);
    }

    @Override
    public final void setLocalPath(String uri, String localFilename) {
        if (cache != null) {
            cache.setLocalPath(uri, localFilename);
        }
    }

    @Override
    public final String getFileName(String uri) {
        return (cache != null) ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createFileName(String uri) {
        return (cache != null) ? cache.createFileName(uri) : "";
    }

    @Override
    public final String getFilePath(String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }


    @Override
    public final void setListener(CacheListener listener) {
        // Stores the listener on the service only. It is not passed to the map, whose own listener
        // is set in onCreate and by the loader receiver.
        this.listener = listener;
    }

    void broadcastSaved(String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.SAVED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.quadeza.music2018.extra.FILENAME", filename);
        sendBroadcast(cacheIntent);
    }

    void broadcastLoaded(String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.LOADED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.quadeza.music2018.extra.FILENAME", filename);
        sendBroadcast(cacheIntent);
    }
    void broadcastCancelled(String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.CANCELLED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.quadeza.music2018.extra.FILENAME", filename);
        sendBroadcast(cacheIntent);
    }

    /**
     * The downloader receiver passes its error message here, and it goes out as the FILE extra.
     */
    void broadcastErrorFile(String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.quadeza.music2018.extra.FILE", filename);
        sendBroadcast(cacheIntent);
    }

    /**
     * Sends a generic ERROR with an empty FILE extra, for cases where no message or name is known.
     */
    void broadcastError() {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.quadeza.music2018.extra.FILE", "");
        sendBroadcast(cacheIntent);
    }

    void broadcastErrorMessage(String uri, String message) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.quadeza.music2018.extra.ERROR_MESSAGE", message);
        cacheIntent.putExtra("com.quadeza.music2018.extra.FILE", uri);
        sendBroadcast(cacheIntent);
    }

    void broadcastStatusChange(String uri, DownloadStatus newStatus) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.STATUS_CHANGE");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum name string, so a receiver can turn it back with
        // DownloadStatus.valueOf.
        cacheIntent.putExtra("com.quadeza.music2018.extra.STATUS", newStatus.name());
        cacheIntent.putExtra("com.quadeza.music2018.extra.FILE", uri);
        sendBroadcast(cacheIntent);
    }

    void broadcastDownloading(String uri, String localPath) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.DOWNLOADING");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.quadeza.music2018.extra.FROM_URI", uri);
        cacheIntent.putExtra("com.quadeza.music2018.extra.TO_PATH", localPath);
        sendBroadcast(cacheIntent);
    }

    void broadcastDownloaded(String uri, String localPath, boolean autoplay) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.DOWNLOADED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.quadeza.music2018.extra.FROM_URI", uri);
        cacheIntent.putExtra("com.quadeza.music2018.extra.TO_PATH", localPath);
        cacheIntent.putExtra("com.quadeza.music2018.extra.AUTOPLAY", autoplay);
        sendBroadcast(cacheIntent);
    }

    /**
     * Announces DELETED with the URI and the path of the removed local file.
     */
    void broadcastDeleted(String uri, String localPath) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.quadeza.music2018.AudioCache.broadcast.DELETED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.quadeza.music2018.extra.FROM_URI", uri);
        cacheIntent.putExtra("com.quadeza.music2018.extra.TO_PATH", localPath);
        sendBroadcast(cacheIntent);
    }
}

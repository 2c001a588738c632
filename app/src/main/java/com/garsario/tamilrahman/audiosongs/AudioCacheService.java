/*
 * Keeps one active AudioCacheMap for the playlist file named by currentFileName, plus a static
 * registry of maps keyed by file name that other components can look up. Requests arrive as action
 * intents in onStartCommand or as direct calls through the binder. The work itself goes to other
 * services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader
 * fetches audio, and AudioCacheUpdater records a finished download in a cache file that is not the
 * active one. Their local broadcasts come back to four inner receivers registered in onCreate,
 * which update item status, the pending-download set and the foreground reference count, then
 * re-broadcast AudioCache events. Comparing lastChangeTime with lastSaveTime decides whether a
 * save is needed, and savingFileName and loadingFileName block a second request for a file already
 * in flight.
 */
package com.garsario.tamilrahman.audiosongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that manages the audio cache lifecycle for the current playlist.
 * <p>Coordinates: cache load, cache switch on playlist change, audio file downloads,
 * deletion of cached files, progress notification display, and cache persistence.
 * <p>Not a sticky service; it leaves the foreground when no downloads are active.
 */
public class AudioCacheService extends Service implements StatusListener {

    /**
     * Shared by every instance of the service and by anyone calling the static getCache. Created
     * lazily on the first registerCache with a non-empty name. Because ConcurrentHashMap rejects
     * null values, a null cache is turned into a removal instead of a put.
     */
    static private Map<String,AudioCacheMap> caches = null;

    /**
     * Set in onCreate, and every broadcast helper dereferences it, so none of them may run on an
     * instance that has not been created yet.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * A null receiver means "not registered". onCreate registers only null ones, and onDestroy
     * unregisters them and nulls them again, so a receiver is never registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Names the cache file the active cacheMap belongs to. Each download intent is stamped with
     * it, and FileDownloaderReceiver compares replies against it to decide whether a reply targets
     * the active cache. It is empty until the first switchCache.
     */
    String currentFileName = "";
    /**
     * Created in the constructor, replaced by switchCache and by a merge-and-delete load, and set
     * to null only in onDestroy. The item accessors below fall back to defaults when it is null.
     */
    AudioCacheMap cacheMap;

    /**
     * Stamped whenever the active cache reports a status change or a load completes. It is
     * compared with lastSaveTime, in milliseconds, to decide whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of a cache file to load once the running save ends. Each of the saver receiver's three
     * outcomes loads it and clears it, and loadFile clears it when that name is loaded directly.
     */
    private String pendingLoadFileName = "";

    /**
     * URIs with a download in flight. Created lazily and reset to null whenever a removal leaves
     * it empty, so null and empty mean the same thing to isPendingDownload.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Foreground service notification reference counting
    private int activeDownloads = 0;

    /**
     * Each call raises the count by one and reposts under the same notification id, so several
     * downloads share one foreground notification. The receivers lower the count when a download
     * ends and call stopForeground only once it reaches zero.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * When non-null, each status change that reaches cacheMapListener is forwarded here after the
     * local broadcast has been sent.
     */
    private StatusListener.StatusCallback statusListener;

    /**
     * Used as the first constructor argument for every AudioCacheMap this service creates itself.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * AudioCacheMap calls this with the item key, its file path and whether removing the file
     * worked. Success re-broadcasts DELETED with the key as FROM_URI; failure sends ERROR with a
     * formatted message. It is attached to every cache the service creates or adopts and is
     * detached in onDestroy.
     */
    private AudioCacheMap.DeleteCallback evictionCallback = (fileKey, filePath, success) -> {
        if (success) {
            broadcastDeleted(fileKey, filePath);
        } else {
            broadcastErrorMessage(fileKey, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Creating the map here means cacheMap is never null between construction and onDestroy. Its
     * statusListener is still unset at this point and is attached in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(defaultCacheSize(), evictionCallback);
    }

    /**
     * Null or empty names are ignored entirely. Example: registerCache("a", m) stores m under "a",
     * and a later registerCache("a", null) removes that entry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before the registry exists, or when nothing is
     * registered under that name. Callers use null to mean "not loaded yet".
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;

        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                cache = caches.get(fileName);
            }
        }

        return cache;
    }

    /**
     * The change time is stamped before anything else, so hasChangedSinceSave sees the change even
     * if a listener throws. The status is sent as its enum name string together with the file key.
     */
    private StatusListener.StatusCallback cacheMapListener = (fileName, status) -> {
        this.lastChangeTime = System.currentTimeMillis();
        this.localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.STATUS_CHANGE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.STATUS", status.name())
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.FILE", fileName));

        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Records a boolean flag "notfound_<name>" in the private preferences file
     * "AudioCacheService". apply() writes asynchronously. Null or empty names write nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Persistence

    private String savingFileName;
    /**
     * Taken when the save request is sent, not when it finishes, so the saver receiver can treat
     * changes made during the save as unsaved.
     */
    private long saveStartTime;
    /**
     * Skips the request when a save for the same name is already running. The intent carries only
     * the file name, so the cache is registered under that name first. A save for a different name
     * overwrites savingFileName, after which the saver receiver ignores replies for the earlier
     * name.
     */
    private void saveCacheFile(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(fileName, cache);
        intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The comparison is strict, so both times at their initial 0 count as unchanged. lastSaveTime
     * moves only on a matching SAVED reply, to the time that save started, so changes made while
     * the saver ran still count as unsaved.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Lazily creates the set. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe check for both the set and the path. It is what makes downloadFile return early
     * for a URI that is already being fetched.
     */
    final boolean isPendingDownload(String path) {
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

    /**
     * Built once and reused, so each caller's setContentText or setProgress stays on the shared
     * builder until it is overwritten. The channel id "audio_cache" matches the channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Broadcasts

    final void broadcastError() {
        // Generic error with an empty FILE extra and no ERROR_MESSAGE. Used when the failure reply
        // gives no file or text worth passing on.
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.FILE", ""));
    }

    /**
     * Carries both the text and the key of the item that failed, under FILE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.ERROR_MESSAGE", errorMessage)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.FILE", fileName));
    }

    /**
     * Uses the FILENAME extra, whereas the ERROR broadcasts use FILE, so listeners must read each
     * broadcast under its own key.
     */
    final void broadcastCancelled(String fileName) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.CANCELLED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME", fileName));
    }

    /**
     * DOWNLOADED, DELETED and ALREADY_IN_CACHE all share the FROM_URI and TO_PATH extras, so one
     * listener can read the source key and the local file path in the same way.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI", fromUri)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH", toPath));
    }

    /**
     * Also used by evictionCallback and deleteFile, which pass the cache key as fromUri.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.DELETED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI", fromUri)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH", toPath));
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI", fromUri)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH", toPath));
    }

    /**
     * Sent after a cache file has been adopted as the active cache, in both the normal and the
     * merge-and-delete path.
     */
    final void broadcastLoaded(String fileName) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME", fileName));
    }

    // Cache operations

    final void saveFile(String fileName) {
        // Saves the active map under whatever name is given, which need not be currentFileName.
        saveCacheFile(fileName, this.cacheMap);
    }

    /**
     * If nothing is registered under toFile, a fresh map is registered and a load from disk is
     * requested; preserveExisting has no effect in that branch. If a map is registered, it gets
     * this service's callbacks and, when asked, absorbs the current map's items. Example:
     * switching to an unregistered "b" registers an empty map as "b" and sends LOAD for "b". When
     * LOADED for "b" returns, the loader receiver calls switchCache("b", true), which adopts
     * whatever is then registered under "b" and merges in anything gathered since.
     */
    final void switchCache(String toFile, boolean preserveExisting) {
        AudioCacheMap newCache = getCache(toFile);

        if (newCache == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), evictionCallback);
            this.cacheMap.statusListener = this.cacheMapListener;
            AudioCacheService.registerCache(toFile, this.cacheMap);
            loadFile(toFile);
        } else {
            newCache.evictionCallback = evictionCallback;
            newCache.statusListener = this.cacheMapListener;

            if (preserveExisting && this.cacheMap != null && newCache != this.cacheMap) {
                newCache.mergeFrom(this.cacheMap);
            }

            this.cacheMap = newCache;
        }
        // Set last, after the cache swap, so currentFileName and cacheMap change together.
        this.currentFileName = toFile;
    }

    final void loadFile(String fileName) {
        // loadingFileName holds the single load in flight. It is cleared by the loader receiver on
        // a normal LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name, and until then a
        // repeat request for the same name is dropped.
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);

        // Clearing here stops the saver receiver from loading the same name a second time after
        // the next save.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Null until onCreate sets it to "". fileName.equals(null) is false, so an early loadFile call
     * still goes through.
     */
    private String loadingFileName;

    /**
     * Returns true if the URI is already pending, if it is cached and its file still exists (the
     * item is marked READY and ALREADY_IN_CACHE is sent), or if a download was started. Returns
     * false when there is no cache, the URI is empty, or NetworkChecker reports no network. A
     * cached entry whose file has vanished falls through to a new download.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean play, PendingIntent playIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.cacheMap.isCached(fromUri)) {
                String file = this.cacheMap.getItemPath(fromUri);
                if ((new File(file)).exists()) {
                    this.cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, file);
                    return true;
                }
            }

            // The item is marked QUEUED only after the network check passes. A failed check
            // returns false with the item status unchanged.
            if (NetworkChecker.isNetworkAvailable()) {
                this.cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                (new File(this.cacheMap.getDirectory())).mkdirs();
                // A fresh path is created and stored on the item before the intent is built; the
                // intent reads it back through getItemPath.
                String toPath = this.cacheMap.createItemPath(fromUri);
                this.cacheMap.setItemPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH", this.cacheMap.getItemPath(fromUri));
                intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.AUTOPLAY", play);
                // Stamps the cache this download belongs to, so FileDownloaderReceiver can tell
                // whether the user has switched playlists before the reply arrives.
                intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The overwrite argument only bypasses the already-cached shortcut above; the
                // downloader intent always carries OVERWRITE false.
                intent.putExtra("com.garsario.tamilrahman.audiosongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable for the downloader.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.garsario.tamilrahman.audiosongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // The foreground count is raised only here, where a download really starts, so
                // that each raise is matched by the receiver path that ends the download.
                Notification displayNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(displayNotification);
                startService(intent);
                // Marked pending after the start request, so any later call for this URI returns
                // at the top. Example: starting two different URIs raises activeDownloads to 2.
                // The first DOWNLOADED reply lowers it to 1 and keeps the notification; the second
                // lowers it to 0, which saves if changed and removes the notification through
                // stopForeground(true).
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Plain download with no overwrite, no autoplay and no play intent.
     */
    public final boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns false when there is no cache, the name is empty, NetworkChecker reports no network,
     * or the item is not cached. Otherwise it returns true at once, even though deletion happens
     * later in DeleteFilesTask or not at all when the stored path is empty. A file that is already
     * gone is just marked uncached and READY, with no DELETED broadcast.
     */
    public final boolean deleteFile(String fileName) {
        if (this.cacheMap != null && fileName != null && fileName.length() > 0 && NetworkChecker.isNetworkAvailable()) {
            if (this.cacheMap.isCached(fileName)) {
                String path = this.cacheMap.getItemPath(fileName);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback runs after the task ends and uses the current cacheMap, so
                        // it must not outlive onDestroy, which sets cacheMap to null.
                        new DeleteFilesTask((deleted) -> {
                            if (deleted) {
                                this.cacheMap.setItemCached(fileName, false);
                                this.cacheMap.setItemStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        this.cacheMap.setItemCached(fileName, false);
                        this.cacheMap.setItemStatus(fileName, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Like the accessors below, this falls back to an empty string, false, CacheItem.empty() or a
     * no-op once onDestroy has cleared cacheMap.
     */
    public final String getCurrentCachePath() {
        return ((this.cacheMap != null) ? this.cacheMap.getDirectory() : "");
    }

    public final CacheItem getItem(String fileName) {
        return (this.cacheMap != null) ? this.cacheMap.getItem(fileName) : CacheItem.empty();
    }

    public final boolean hasItem(String fileName) {
        return (this.cacheMap != null) ? this.cacheMap.containsItem(fileName) : false;
    }

    public final boolean isItemCached(String fileName) {
        return (this.cacheMap != null) ? this.cacheMap.isCached(fileName) : false;
    }

    public final String getItemPath(String fileName) {
        return (this.cacheMap != null) ? this.cacheMap.getItemPath(fileName) : "";
    }

    public final String getItemFilePath(String fileName) {
        return (this.cacheMap != null) ? this.cacheMap.getItemFilePath(fileName) : "";
    }

    public final void setItemProgress(String fileName, int progress) {
        if (this.cacheMap != null) this.cacheMap.setItemProgress(fileName, progress);
    }

    public final void setItemStatus(String fileName, CacheItem.Status status) {
        if (this.cacheMap != null) this.cacheMap.setItemStatus(fileName, status);
    }

    public final void setItemProgressAndStatus(String fileName, int progress, CacheItem.Status status) {
        if (this.cacheMap != null) this.cacheMap.setItemProgressAndStatus(fileName, progress, status);
    }

    public final void setItemCached(String fileName, boolean cached) {
        if (this.cacheMap != null) this.cacheMap.setItemCached(fileName, cached);
    }

    // Lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands this instance to a new ServiceBinder.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered, because registration goes through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Creating this one before any
        // download starts lets the "audio_cache" builder post into it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Hides the channel on the lock screen and turns off its badge, lights and vibration,
            // which together with low importance keeps download notices quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY sentinel with a real map, so later status and item calls never
        // write into the sentinel.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), evictionCallback);
        }

        // The constructor's map was built without a listener. Attaching it here is what makes item
        // changes stamp lastChangeTime and reach the STATUS_CHANGE broadcast.
        this.cacheMap.statusListener = this.cacheMapListener;

        // Listens for every FileDownloader outcome. Each filter also requires CATEGORY_DEFAULT,
        // which all the senders shown here add.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garsario.tamilrahman.audiosongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // Reset to "" when the receiver is registered, so the first save is never blocked by a
            // leftover name.
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garsario.tamilrahman.audiosongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            // The same reset for loads. Before this line the field is null.
            this.loadingFileName = "";
        }

        // Listens for AudioCacheUpdater replies, which report downloads recorded into cache files
        // other than the active one.
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garsario.tamilrahman.audiosongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garsario.tamilrahman.audiosongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // Dispatches on the action string. Each branch reads its own extras, and unknown actions
        // fall through to the return.
        String actionString = intent.getAction();

        // START only gets the service running; SET_ITEM likewise does nothing beyond that.
        if (actionString.equals("com.garsario.tamilrahman.audiosongs.AudioCache.action.START")) {
        } else if (actionString.equals("com.garsario.tamilrahman.audiosongs.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");

            // With no file name given, this falls back to the active file. If both are empty,
            // saveCacheFile ignores the request.
            if ((file == null || file.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                file = this.currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.garsario.tamilrahman.audiosongs.extra.ONLY_IF_CHANGED", false);

            // Without ONLY_IF_CHANGED every request saves. With it, a save happens only if
            // hasChangedSinceSave reports a change.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                this.saveFile(file);
            }
        } else if (actionString.equals("com.garsario.tamilrahman.audiosongs.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");

            // Same fallback as the save branch. An empty result is dropped by loadFile's guard.
            if ((file == null || file.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                file = this.currentFileName;
            }

            this.loadFile(file);
        } else if (actionString.equals("com.garsario.tamilrahman.audiosongs.AudioCache.action.SET_ITEM")) {
        } else if (actionString.equals("com.garsario.tamilrahman.audiosongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garsario.tamilrahman.audiosongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garsario.tamilrahman.audiosongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsario.tamilrahman.audiosongs.extra.AUTOPLAY_INTENT");
            // The boolean result is ignored here. A refused request, such as one made with no
            // network, sends no broadcast from this path.
            this.downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (actionString.equals("com.garsario.tamilrahman.audiosongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI");
            // The DELETE action names the item by FROM_URI, which deleteFile treats as the cache
            // key.
            this.deleteFile(fromUri);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not restarted until a
        // new request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no late reply can run against the cacheMap that is
        // cleared below.
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run before cacheMap is nulled, because saveCacheFile returns early for a null
        // cache. The saver's reply will not be heard, since its receiver is already gone.
        this.saveIfChanged();

        // The map may stay in the static registry after this service dies, so its callbacks are
        // cut to stop it calling into a destroyed instance.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.evictionCallback = null;
        }

        this.cacheMap = null;

        super.onDestroy();
    }

    /**
     * Saves the active map under currentFileName only if something changed since the last
     * confirmed save. An empty currentFileName makes it a no-op.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            this.saveCacheFile(this.currentFileName, this.cacheMap);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Broadcast receivers

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the reply for the save in flight counts. Example: a save starts at t=100, an
            // item changes at t=150, and SAVED arrives at t=200. lastSaveTime becomes 100, and
            // since 150 > 100, the next ONLY_IF_CHANGED request still saves.
            if ("com.garsario.tamilrahman.audiosongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    localBroadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME", fileName));
                    // Cleared before the queued load runs, so a save requested from that load path
                    // is not blocked by the old name.
                    savingFileName = "";

                    // The same pending-load hand-off is repeated for CANCELLED and ERROR, so a
                    // queued load runs however the save ends.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.garsario.tamilrahman.audiosongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // The saver's CANCELLED is re-broadcast under this service's own action with
                    // the same file name.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.garsario.tamilrahman.audiosongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Saver errors become the generic ERROR broadcast, without the file name or
                    // message.
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes, chosen by MERGE_AND_DELETE. A normal load becomes the
     * active cache only if it is for currentFileName. A merge load folds another file's registered
     * map into the active one and then discards that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mergeAndDelete;
            String fileName;

            if ("com.garsario.tamilrahman.audiosongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean done = false;
                fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.garsario.tamilrahman.audiosongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        // Merge mode: the file just loaded differs from the current one. Its
                        // registered map takes over the active role and absorbs the old active
                        // map's items, and is then registered under currentFileName. Example:
                        // current "a", merge-load "b". The map for "b" gains a's items, becomes
                        // cacheMap and registry entry "a", file "b" is deleted and flagged not
                        // found, and the registry entry "b" is removed. currentFileName stays "a".
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);

                            if (cache != null) {
                                cache.evictionCallback = evictionCallback;
                                cache.statusListener = cacheMapListener;

                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }

                                cacheMap = cache;
                                registerCache(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged cache file lives.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    // The merged cache file is no longer needed; the result is ignored
                                    new DeleteFilesTask((deleted) -> {
                                    }).execute(filePath);
                                }

                                // Flags the merged file as not found in preferences.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }

                                done = true;
                            }
                        }

                        // The change stamp makes the merged result count as unsaved, so the next
                        // save writes it under the current name.
                        if (done) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal LOADED for any name other than currentFileName, such as one
                        // left over after a playlist switch, is ignored.
                        if (fileName.equals(currentFileName)) {

                            // switchCache runs before loadingFileName is cleared. If nothing is
                            // registered under the name and switchCache calls loadFile again,
                            // loadFile's guard still matches and no second load is started.
                            switchCache(fileName, true);

                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            // Stamps a change so the newly loaded map, with any items merged into
                            // it, counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.garsario.tamilrahman.audiosongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");

                // Only the load in flight is reported as cancelled; replies for other names are
                // dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

            } else if ("com.garsario.tamilrahman.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.garsario.tamilrahman.audiosongs.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded in preferences. markNotFound
                // ignores a null name, so a reply without FILENAME writes nothing.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {

                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if ("com.garsario.tamilrahman.audiosongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.garsario.tamilrahman.audiosongs.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are dropped without any broadcast; only the load in
                // flight reports ERROR.
                if (!mergeAndDelete) {

                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records finished downloads into cache files
     * that are not active. A download is counted off here only if it is still pending, which
     * happens when FileDownloaderReceiver did not already handle it because the URI was not an
     * item of the active cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();

            if ("com.garsario.tamilrahman.audiosongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.PATH");
                    boolean play = intent.getBooleanExtra("com.garsario.tamilrahman.audiosongs.extra.AUTOPLAY", false);

                    // Autoplay fires only when the reply asks for it and carries a PendingIntent.
                    // A cancelled PendingIntent is ignored.
                    if (play) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsario.tamilrahman.audiosongs.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Every end-of-download path lowers the count and clamps it at zero, so an
                        // end for a download that never raised it cannot push the count negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A URI that is not pending is still announced as downloaded, with no
                        // change to the count.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.garsario.tamilrahman.audiosongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.KEY");

                // Updater cancellations and errors send no broadcast of their own. They only
                // release a pending download and, at zero, save and leave the foreground.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.garsario.tamilrahman.audiosongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. isActive is true when the reply was stamped with the current
     * cache file. Each branch touches cacheMap only when isActive or the URI is already an item of
     * that map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.AUDIO_CACHE_FILENAME");
            boolean isActive = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI");

                // Marks the item DOWNLOADING and adds it to the pending set, so a download started
                // elsewhere is tracked too. activeDownloads is not raised here.
                if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    localBroadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.DOWNLOADING")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI", fromUri)
                                    .putExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH", toPath));
                }
            }

            // A plain if rather than else-if. It and the DOWNLOADING check above test different
            // actions, so at most one runs.
            if ("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Marks the item cached and DOWNLOADED in the active map.
                    if (isActive || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH");
                        cacheMap.setItemCached(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean play = intent.getBooleanExtra("com.garsario.tamilrahman.audiosongs.extra.AUTOPLAY", false);

                        if (play) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsario.tamilrahman.audiosongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Taken before the pending entry is removed, because removing it would
                        // make isPendingDownload false and skip the count drop below.
                        boolean wasActive = isActive || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A reply for another cache file (or with no file stamp) is forwarded to
                    // AudioCacheUpdater with all original extras plus KEY and PATH. When the URI
                    // is also an item of the active map, both this and the block above run for the
                    // same reply. With no cache file name or no path, nothing is recorded.
                    if (!isActive) {
                        String toPath = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH");

                        // Record the download in the cache file it belongs to
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.garsario.tamilrahman.audiosongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.garsario.tamilrahman.audiosongs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.garsario.tamilrahman.audiosongs.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.garsario.tamilrahman.audiosongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.containsItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.garsario.tamilrahman.audiosongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garsario.tamilrahman.audiosongs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH");

                    // Shows only the last path segment, trying '/' before '\\'. Example:
                    // "/files/cache/song.mp3" gives "song.mp3", and a path with neither separator
                    // is shown whole.
                    String fileName = "";
                    if (toPath != null) {
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        fileName = separator >= 0 ? toPath.substring(separator + 1) : toPath;
                    }

                    // Missing byte counts default to 0, and Android treats setProgress with a
                    // maximum of 0 and a determinate bar as "no progress bar".
                    Notification displayNotification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Posting under the foreground notification's id updates that notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, displayNotification);
                }

            } else if ("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.containsItem(fromUri))) {
                    // Marks the item CANCELLED. No AudioCache broadcast is sent for a cancelled
                    // download; listeners see it only through STATUS_CHANGE.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Releases the download and lowers the count, as the DOWNLOADED path does.
                    if (isActive || isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.containsItem(fromUri))) {
                    // The downloader's message is passed on with the item key under FILE. Without
                    // a message, the generic error is sent instead.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        localBroadcastManager.sendBroadcast(
                                new Intent()
                                        .setAction("com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.ERROR")
                                        .addCategory(Intent.CATEGORY_DEFAULT)
                                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.ERROR_MESSAGE", errorMsg)
                                        .putExtra("com.garsario.tamilrahman.audiosongs.extra.FILE", fromUri));
                    } else {
                        broadcastError();
                    }

                    // Same release and count drop as the other end paths, so a failed download
                    // still lets the service leave the foreground.
                    if (isActive || isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

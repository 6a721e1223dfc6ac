/*
 * Runs an Android service that keeps named audio caches, which are AudioCacheMap instances held in
 * a static, process-wide map, and exposes the one selected by currentKey through AudioCacheApi.
 * Start intents and API calls hand downloads to FileDownloader, saves to AudioCacheSaver and loads
 * to AudioCacheLoader. Each worker reports back over LocalBroadcastManager to one of four inner
 * receivers, which update item statuses and re-broadcast the service's own events. A finished
 * download tagged with a cache name other than the selected one is also forwarded to
 * AudioCacheUpdater. A counter of running downloads keeps the service in the foreground; when it
 * reaches zero, unsaved changes are saved and the notification is removed.
 */
package com.valvotor.D.Cello.N;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM trigger no work there
     * and only get the service started.
     */
    static final String ACTION_DOWNLOAD               = "com.exampledev.D.Cello.N.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE                 = "com.exampledev.D.Cello.N.AudioCache.action.DELETE";
    static final String ACTION_START                  = "com.exampledev.D.Cello.N.AudioCache.action.START";
    static final String ACTION_SET_ITEM               = "com.exampledev.D.Cello.N.AudioCache.action.SET_ITEM";
    static final String ACTION_SAVE_CACHE             = "com.exampledev.D.Cello.N.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE             = "com.exampledev.D.Cello.N.AudioCache.action.LOAD_CACHE";

    /**
     * Actions this service sends over LocalBroadcastManager to report its own results; each
     * carries CATEGORY_DEFAULT plus the extras set in the broadcast helpers below.
     */
    static final String BROADCAST_DOWNLOADED          = "com.exampledev.D.Cello.N.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING         = "com.exampledev.D.Cello.N.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DELETED             = "com.exampledev.D.Cello.N.AudioCache.broadcast.DELETED";
    static final String BROADCAST_ERROR               = "com.exampledev.D.Cello.N.AudioCache.broadcast.ERROR";
    static final String BROADCAST_SAVED               = "com.exampledev.D.Cello.N.AudioCache.broadcast.SAVED";
    static final String BROADCAST_CANCELLED           = "com.exampledev.D.Cello.N.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_LOADED              = "com.exampledev.D.Cello.N.AudioCache.broadcast.LOADED";
    static final String BROADCAST_ALREADY_IN_CACHE    = "com.exampledev.D.Cello.N.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_STATUS_CHANGE       = "com.exampledev.D.Cello.N.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Actions received by FileDownloaderReceiver; onCreate registers that receiver for all five.
     */
    static final String DOWNLOADER_BROADCAST_DOWNLOADED  = "com.exampledev.D.Cello.N.FileDownloader.broadcast.DOWNLOADED";
    static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.exampledev.D.Cello.N.FileDownloader.broadcast.DOWNLOADING";
    static final String DOWNLOADER_BROADCAST_PROGRESS    = "com.exampledev.D.Cello.N.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADER_BROADCAST_CANCELLED   = "com.exampledev.D.Cello.N.FileDownloader.broadcast.CANCELLED";
    static final String DOWNLOADER_BROADCAST_ERROR       = "com.exampledev.D.Cello.N.FileDownloader.broadcast.ERROR";

    /**
     * Replies to a save started by startSaving; AudioCacheSaverReceiver matches each one against
     * saveFileName.
     */
    static final String SAVER_BROADCAST_SAVED         = "com.exampledev.D.Cello.N.AudioCacheSaver.broadcast.SAVED";
    static final String SAVER_BROADCAST_CANCELLED     = "com.exampledev.D.Cello.N.AudioCacheSaver.broadcast.CANCELLED";
    static final String SAVER_BROADCAST_ERROR         = "com.exampledev.D.Cello.N.AudioCacheSaver.broadcast.ERROR";

    /**
     * Replies to a load started by loadCache; AudioCacheLoaderReceiver handles them, with a
     * separate path when EXTRA_MERGE_AND_DELETE is set.
     */
    static final String LOADER_BROADCAST_LOADED         = "com.exampledev.D.Cello.N.AudioCacheLoader.broadcast.LOADED";
    static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.exampledev.D.Cello.N.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String LOADER_BROADCAST_CANCELLED      = "com.exampledev.D.Cello.N.AudioCacheLoader.broadcast.CANCELLED";
    static final String LOADER_BROADCAST_ERROR          = "com.exampledev.D.Cello.N.AudioCacheLoader.broadcast.ERROR";

    /**
     * Replies received by AudioCacheUpdaterReceiver; UPDATER_ACTION_SET_DOWNLOADED is the action
     * of the intent that FileDownloaderReceiver sends to AudioCacheUpdater for a download tagged
     * with another cache.
     */
    static final String UPDATER_BROADCAST_SAVED       = "com.exampledev.D.Cello.N.AudioCacheUpdater.broadcast.SAVED";
    static final String UPDATER_BROADCAST_CANCELLED   = "com.exampledev.D.Cello.N.AudioCacheUpdater.broadcast.CANCELLED";
    static final String UPDATER_BROADCAST_ERROR       = "com.exampledev.D.Cello.N.AudioCacheUpdater.broadcast.ERROR";
    static final String UPDATER_ACTION_SET_DOWNLOADED = "com.exampledev.D.Cello.N.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Extra keys shared by the start intents, the worker intents and the broadcasts;
     * EXTRA_FROM_URI also serves as the cache item key, because enqueueDownload and
     * deleteCachedFile use the URI as the key.
     */
    static final String EXTRA_FROM_URI                = "com.exampledev.D.Cello.N.extra.FROM_URI";
    static final String EXTRA_AUTOPLAY                = "com.exampledev.D.Cello.N.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT         = "com.exampledev.D.Cello.N.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME    = "com.exampledev.D.Cello.N.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_FILENAME                = "com.exampledev.D.Cello.N.extra.FILENAME";
    static final String EXTRA_KEY                     = "com.exampledev.D.Cello.N.extra.KEY";
    static final String EXTRA_PATH                    = "com.exampledev.D.Cello.N.extra.PATH";
    static final String EXTRA_OVERWRITE               = "com.exampledev.D.Cello.N.extra.OVERWRITE";
    static final String EXTRA_STATUS                  = "com.exampledev.D.Cello.N.extra.STATUS";
    static final String EXTRA_TIMESTAMP               = "com.exampledev.D.Cello.N.extra.TIMESTAMP";
    static final String EXTRA_ONLY_IF_CHANGED         = "com.exampledev.D.Cello.N.extra.ONLY_IF_CHANGED";
    static final String EXTRA_TO_PATH                 = "com.exampledev.D.Cello.N.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER           = "com.exampledev.D.Cello.N.extra.ACCEPT_HEADER";
    static final String EXTRA_FILE                    = "com.exampledev.D.Cello.N.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE           = "com.exampledev.D.Cello.N.extra.ERROR_MESSAGE";
    static final String EXTRA_PROGRESS_BYTES          = "com.exampledev.D.Cello.N.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES             = "com.exampledev.D.Cello.N.extra.TOTAL_BYTES";
    static final String EXTRA_MERGE_AND_DELETE        = "com.exampledev.D.Cello.N.extra.MERGE_AND_DELETE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.exampledev.D.Cello.N.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Private SharedPreferences file in which markFileNotFound stores one boolean per cache name,
     * under PREFIX_NOTFOUND followed by the name; for a name main, the preference key is
     * notfound_main.
     */
    static final String PREFS_AUDIOCACHE              = "AudioCacheService";
    static final String PREFIX_NOTFOUND               = "notfound_";

    /**
     * Channel for the download notification; onCreate creates it on Android O and later, where a
     * notification must name a channel.
     */
    static final String NOTIFICATION_CHANNEL_ID       = "audio_cache";

    /**
     * Every named cache known in this process, keyed by cache name. Because the map is static, it
     * outlives a destroyed service instance, so a cache saved in onDestroy stays reachable through
     * findCache. putCache creates it lazily, and it is null until the first non-empty name is put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager      broadcastManager;

    private AudioCacheApi.StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder  notificationBuilder;
    /**
     * Keys of downloads this service is tracking. The set is created on the first add and set back
     * to null when its last key is removed, so lookups go through isPendingDownload, which treats
     * null as empty.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the selected cache. The empty string means none is selected, and a save or load
     * request without a file name then does nothing.
     */
    String currentKey = "";
    /**
     * lastChangeTime is stamped on each status change and after each load. lastSaveTime moves only
     * when a save is acknowledged. hasUnsavedChanges compares the two.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Names of the save and the load now in flight, or empty when there is none; they drop
     * duplicate requests and filter out replies that belong to an earlier request.
     */
    private String saveFileName, loadFileName;
    /**
     * Load to start once the save in flight ends; the saver receiver starts it after a success, a
     * cancel or an error.
     */
    private String queuedLoadName = "";
    /**
     * Number of downloads started under the foreground notification. Each tracked download that
     * finishes, is cancelled or fails lowers it by one, and a value below zero is reset to zero.
     */
    private int foregroundCount;

    /**
     * Reports a deletion made by the cache itself, either as a DELETED broadcast or as an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String key, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A fresh cache exists from construction, so API calls made before selectCache act on it
     * rather than on null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE   = 1024;

    /**
     * Installed on the current cache. Each item status change stamps lastChangeTime, which makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the status name and the item key,
     * and forwards the change to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(
                    new Intent().setAction(BROADCAST_STATUS_CHANGE).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_FILE, key)
            );
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returning true asks Android to call onRebind instead of onBind when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the builder once and reuses it, so new downloads and progress updates change the
     * same ongoing, silent notification; setOnlyAlertOnce keeps repeated updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Adds the key to the tracked set, creating the set if needed; a key already present is not
     * added twice.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public void onCreate() {
        super.onCreate();


        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Points the directory, held in a static field of AudioCacheMap, at an audio folder inside
        // the app cache directory; enqueueDownload calls mkdirs on the cache directory before each
        // download.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. This one has low importance, is hidden on the lock
        // screen and has no badge, lights or vibration; creating a channel whose id already exists
        // leaves the user's settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Ensures a real cache that is not the shared EMPTY instance before the status listener is
        // attached, so that status changes on it reach statusChangeListener.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = statusChangeListener;

        // Each null check pairs with onDestroy, which unregisters the receiver and sets its field
        // back to null; every filter also lists CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    DOWNLOADER_BROADCAST_DOWNLOADED
            );
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver,  filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    SAVER_BROADCAST_SAVED
            );
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver,  filter);
            // No save can be in flight yet, so the name filter starts empty and the first
            // startSaving call is allowed to go ahead.
            saveFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    LOADER_BROADCAST_LOADED
            );
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver,  filter);
            loadFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    UPDATER_BROADCAST_SAVED
            );
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver,  filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no worker reply reaches this instance while it shuts
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saveFileName before saveIfChanged lets the final save start even if an
            // earlier save under the same name was still in flight.
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is set to null, because it saves currentCache; startSaving
        // also puts that cache into the static map under currentKey.
        saveIfChanged();
        if (currentCache != null) {
            // Both listeners are inner objects of this service; clearing them leaves a cache that
            // stays in the static map with no references back to the destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // ACTION_START does no work of its own, and any action not listed below is ignored.
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or missing file name falls back to the selected cache name; if that is
                // empty too, saveCache receives null or an empty string and does nothing.
                if ((name == null || name.length() == 0) &&
                        currentKey != null && currentKey.length() > 0) {
                    name = currentKey;
                }
                // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless a status change or a
                // load happened after the last acknowledged save.
                if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                    if (hasUnsavedChanges()) {
                        saveCache(name);
                    }
                } else {
                    saveCache(name);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if ((name == null || name.length() == 0) &&
                        currentKey != null && currentKey.length() > 0) {
                    name = currentKey;
                }
                // Uses the same fallback as saving; loadCache ignores an empty name and a name
                // that is already loading.
                loadCache(name);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // SET_ITEM is accepted but needs no handling here
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                // The caller's overwrite flag only decides whether an existing cached file is
                // reused; see enqueueDownload.
                enqueueDownload(uri, overwrite, autoplay, playIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedFile(uri);
            }
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service only
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * These setters act on the current cache only and do nothing while it is null, as it is after
     * onDestroy.
     */
    public void setItemProgress(final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public void setItemProgressAndStatus(final String key, final int progress,
                                         CacheItem.Status status)
    {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public void setItemStatus(final String key, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Registers a cache under a name, or removes the name when cache is null. ConcurrentHashMap
     * rejects null keys and values, so a null or empty name is ignored and a null cache becomes a
     * remove instead of a put.
     */
    public static void putCache(final String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(name, cache);
            } else {
                cacheMaps.remove(name);
            }
        }
    }

    /**
     * Records in the service preferences that the file for this cache name is gone; apply writes
     * asynchronously, so the call returns before the value reaches disk.
     */
    private static void markFileNotFound(Context context, final String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.
                    getSharedPreferences(PREFS_AUDIOCACHE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFIX_NOTFOUND + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes the cache registered under name current. If none is registered, an empty cache becomes
     * current at once and a load is requested, whose result later comes back through
     * AudioCacheLoaderReceiver. If one is registered, it receives this service's listeners and,
     * when merge is true, mergeFrom is called on it with the previous current cache. currentKey
     * changes in both cases, so later saves go under the new name.
     */
    void selectCache(final String name, final boolean merge) {
        AudioCacheMap cache = findCache(name);
        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusChangeListener;
            putCache(name, currentCache);
            loadCache(name);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            // The identity check keeps a cache from merging into itself when it is already
            // current.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentKey = name;
    }

    /**
     * Returns null for a null or empty name, before any cache has been registered, and for an
     * unknown name.
     */
    public static AudioCacheMap findCache(final String name) {
        return (name != null && name.length() > 0 && cacheMaps != null) ? cacheMaps.get(name)
                : null;
    }

    void saveCache(final String name) {
        startSaving(name, currentCache);
    }

    /**
     * Starts AudioCacheSaver unless this same name is already being saved. A request with a
     * different name replaces saveFileName, so the saver receiver then ignores replies for the
     * earlier name. The cache is registered under the name first, so findCache(name) returns it
     * while the save runs. saveStartTime is recorded because it later becomes lastSaveTime.
     */
    private void startSaving(final String name, final AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (cache != null) {
                if (!name.equals(saveFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(name, cache);
                    intent.putExtra(EXTRA_FILENAME, name);
                    saveFileName = name;
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat starts a foreground service on Android O and later, where
                    // background starts are restricted, and falls back to startService on older
                    // versions.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Saves the current cache under currentKey only when something changed since the last
     * acknowledged save; with an empty currentKey, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentKey, currentCache);
        }
    }

    /**
     * This is a strict comparison of wall-clock milliseconds. A change stamped 5000 and an
     * acknowledged save started at 5000 count as no unsaved changes; a change at 5001 counts as
     * unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading, and clears a queued load
     * for that name so it is not started twice. loadFileName stays set until a cancel, not-found
     * or error reply for that name, or a plain LOADED reply for the selected name, clears it.
     */
    void loadCache(final String name) {
        if (name != null && name.length() > 0) {
            if (!name.equals(loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, name);
                loadFileName = name;
                startService(intent);
                if (name.equals(queuedLoadName)) {
                    queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Download, already-cached and delete events carry the item key in EXTRA_FROM_URI and the file
     * path in EXTRA_TO_PATH.
     */
    void broadcastDownloaded(final String key, final String path) {
        broadcastManager.sendBroadcast(
                new Intent().setAction(BROADCAST_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, key).putExtra(EXTRA_TO_PATH, path)
        );
    }

    void broadcastAlreadyInCache(final String key, final String path) {
        broadcastManager.sendBroadcast(
                new Intent().setAction(BROADCAST_ALREADY_IN_CACHE).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, key).putExtra(EXTRA_TO_PATH, path)
        );
    }

    void broadcastDeleted(final String key, final String path) {
        broadcastManager.sendBroadcast(
                new Intent().setAction(BROADCAST_DELETED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, key).putExtra(EXTRA_TO_PATH, path)
        );
    }

    /**
     * Generic error with an empty EXTRA_FILE, sent when a save or load fails or when a download
     * error has no message.
     */
    void broadcastError() {
        broadcastManager.sendBroadcast(
                new Intent().setAction(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILE, "")
        );
    }

    void broadcastErrorFor(final String key, final String error) {
        broadcastManager.sendBroadcast(
                new Intent().setAction(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, error).putExtra(EXTRA_FILE, key)
        );
    }

    /**
     * Load and cancel events carry the cache name in EXTRA_FILENAME, not an item key.
     */
    void broadcastLoaded(final String key) {
        broadcastManager.sendBroadcast(
                new Intent().setAction(BROADCAST_LOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, key)
        );
    }

    void broadcastCancelled(final String key) {
        broadcastManager.sendBroadcast(
                new Intent().setAction(BROADCAST_CANCELLED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, key)
        );
    }

    /**
     * True only for a non-null key that a download registered and no result has removed yet.
     */
    boolean isPendingDownload(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Read-only queries on the current cache; with no cache they return false, an empty string or
     * CacheItem.empty() instead of null.
     */
    public boolean isCached(final String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public boolean hasItem(final String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public String getCachePath(final String key) {
        if (currentCache != null) {
            return currentCache.getCachePath(key);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public String getItemFileName(final String key) {
        if (currentCache != null) {
            return currentCache.getItemFileName(key);
        }
        return "";
    }

    public CacheItem getItem(final String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Starts a download with no overwrite, no autoplay and no play intent.
     */
    public boolean startDownload(final String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already being downloaded, when its cached file exists, or when
     * a download was handed to FileDownloader. It returns false for a missing cache, a null or
     * empty key, or when NetworkChecker reports no connection. For example, a key marked as cached
     * whose file was removed from disk skips the early return and is downloaded again if the
     * network is up.
     */
    public boolean enqueueDownload(final String key, final boolean overwrite,
                                   final boolean autoplay, PendingIntent playIntent)
    {

        // A repeated request for a key in flight returns true without starting another download,
        // so foregroundCount rises once per download.
        if (!isPendingDownload(key)) {
            if (currentCache != null && key != null && key.length() > 0) {
                if (!overwrite && currentCache.isCached(key)) {
                    final String path = currentCache.getCachePath(key);
                    if (new File(path).exists()) {
                        currentCache.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
                if (NetworkChecker.isConnected()) {
                    currentCache.setStatus(key, CacheItem.Status.QUEUED);
                    // The file name is created and stored in the cache before the intent is built,
                    // so EXTRA_TO_PATH reads this download's path back from the cache.
                    new File(currentCache.getDirectory()).mkdirs();
                    String file = currentCache.createFileName(key);
                    currentCache.setFilePath(key, file);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, currentCache.getCachePath(key));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tags the download with the cache that was selected when it started;
                    // FileDownloaderReceiver compares this tag with currentKey to tell whether a
                    // result still belongs to the selected cache.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (playIntent != null)
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    // The Accept header asks for audio, and text/html is passed as the one type to
                    // reject.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                    // Only a download really handed to the downloader raises foregroundCount.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // The key is tracked only after the start call; FileDownloaderReceiver adds it
                    // again on DOWNLOADING, and the set ignores the duplicate.
                    startService(intent);
                    addPendingDownload(key);
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Deletes the cached file of a key and resets the item to READY and not persisted. Returns
     * true whenever the key is cached in the current cache, even when the path is empty and
     * nothing changes. Returns false for no cache, a null or empty key, no connection reported by
     * NetworkChecker, or a key that is not cached. If the file is already gone, the item is reset
     * at once with no DELETED broadcast.
     */
    public boolean deleteCachedFile(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (NetworkChecker.isConnected()) {
                if (currentCache.isCached(key)) {
                    final String path = currentCache.getCachePath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback reads currentCache when deletion finishes, then
                            // broadcasts DELETED, or an ERROR that names the path.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean deleted) {
                                    if (deleted) {
                                        currentCache.setPersisted(key, false);
                                        currentCache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorFor(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            currentCache.setPersisted(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void setItemPersisted(final String key, boolean persisted) {
        if (currentCache != null) {
            currentCache.setPersisted(key, persisted);
        }
    }

    // Each started download holds the foreground state until it finishes
    private void showForegroundNotification(Notification notification) {
        // startForeground with the same id replaces the notification instead of adding one, so
        // several downloads share one notification while the counter tracks how many are running.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Acts only on replies whose name equals saveFileName and drops all others. Success, cancel
     * and error each send their own broadcast (SAVED, CANCELLED or the generic ERROR), clear
     * saveFileName so a later save of that name can start, and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for any name other than the save started last are ignored. Only a
                // successful save moves lastSaveTime, to the time that save started, so changes
                // made while it ran stay unsaved.
                if (key != null && key.equals(saveFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(
                            new Intent().setAction(BROADCAST_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, key)
                    );
                    saveFileName = "";
                    // A queued load starts only once this save has ended.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(saveFileName)) {
                    broadcastCancelled(key);
                    saveFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED reply for the selected name makes the loaded cache current. A
     * merge-and-delete LOADED reply for another name merges the current cache into that loaded
     * one, keeps the result under the selected name, and removes the other name's file and map
     * entry. Cancel, not-found and error replies matter only when they name the load in flight,
     * except where merge-and-delete applies.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean loaded = false;
                        // The merge path needs a name other than the selected one and a cache that
                        // has been registered under that name.
                        if (key.length() > 0 && !key.equals(currentKey)) {
                            AudioCacheMap loadedCache = findCache(key);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusChangeListener;
                                if (loadedCache != currentCache && currentCache != null) {
                                    // mergeFrom is called on the loaded cache with the current
                                    // one; the loaded cache then becomes current and is registered
                                    // under currentKey, so the selected name now maps to the
                                    // merged result.
                                    loadedCache.mergeFrom(currentCache);
                                }
                                currentCache = loadedCache;
                                putCache(currentKey, currentCache);
                                // The merged cache file is no longer needed
                                File file = getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                // The delete result is ignored; the not-found flag and the map
                                // removal below run whether the file existed or not.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                // Flags the merged name as not found and drops it from the map, so
                                // findCache returns null for it afterwards.
                                markFileNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                                loaded = true;
                            }
                        }
                        // Stamping lastChangeTime marks the merged cache as unsaved for
                        // hasUnsavedChanges.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentKey)) {
                        // selectCache runs while loadFileName still equals key, so if no cache is
                        // registered under key, its loadCache call sees a load in flight and does
                        // not start another. Because merge is true, the cache that was current
                        // during the load is merged into the loaded one.
                        selectCache(key, true);
                        if (key.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        // A load counts as a change, so hasUnsavedChanges stays true until a later
                        // save is acknowledged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(loadFileName)) {
                    broadcastCancelled(key);
                    loadFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge-and-delete load, a missing file is only recorded in the preferences;
                // no error is broadcast and loadFileName is left unchanged.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markFileNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (key != null && key.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache. A SAVED reply with a non-empty key always broadcasts DOWNLOADED,
     * fires the play intent when EXTRA_AUTOPLAY is set, and ends the foreground hold if the key is
     * still tracked. Cancel and error replies only release a tracked download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            // A play intent cancelled by its creator is ignored, and the download
                            // result is still reported.
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException error) {}
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Releases one foreground hold; the last release saves pending changes,
                        // and stopForeground(true) removes the notification from the status bar.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader events for items that are tagged with the selected cache or that the
     * current cache also contains. Status changes go to the current cache, results are
     * re-broadcast, and each tracked download that ends releases one foreground hold. A finished
     * download tagged with another cache name is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a download started while cache main was selected carries main; if
            // podcasts has since been selected, isCurrentKey is false and the item is updated here
            // only if podcasts also contains the key.
            final boolean isCurrentKey = cacheName != null && cacheName.equals(currentKey);
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentKey || currentCache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Adds the key in case it is not tracked yet; a duplicate add has no
                        // effect.
                        addPendingDownload(key);
                        broadcastManager.sendBroadcast(
                                new Intent().setAction(BROADCAST_DOWNLOADING).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, key).putExtra(EXTRA_TO_PATH, path)
                        );
                    }
                }
            }
            // This check is not chained to the DOWNLOADING check above, but the two actions
            // differ, so at most one branch runs for each event.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentKey || currentCache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setPersisted(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent playIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException error) {}
                            }
                        }
                        // Evaluated before the key leaves the pending set, because afterwards
                        // isPendingDownload would return false and the hold would not be released.
                        boolean isForegroundDownload = isCurrentKey || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (isForegroundDownload) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current cache was updated above, provided the tag
                    // names a different cache and the key and path are non-empty.
                    if (!isCurrentKey) {
                        // The download belongs to another cache file; let the updater record it there
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheName != null && cacheName.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updateIntent =
                                    new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The explicit puts come after putExtras, so they replace any
                                // copied value stored under the same key.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
                            updateIntent.putExtra(EXTRA_KEY, key);
                            updateIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentKey || currentCache.contains(key)) {
                        // Missing byte counts default to 0; the casts to int keep exact values
                        // only up to Integer.MAX_VALUE bytes, about 2 GiB.
                        final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long fileSize = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path == null) {
                            path = "";
                        } else {
                            // Shows only the file name: /data/cache/audio/a1.mp3 becomes a1.mp3, a
                            // path that has only backslashes is split at the last backslash, and a
                            // path with neither is shown whole.
                            int slashAt = path.lastIndexOf('/');
                            if (slashAt < 0) {
                                slashAt = path.lastIndexOf('\\');
                            }
                            if (slashAt >= 0) {
                                path = path.substring(slashAt + 1);
                            }
                        }
                        final String title = path;
                        Notification notification = getNotificationBuilder().setContentText(title)
                                .setProgress((int)fileSize, (int)progressBytes, false)
                                .build();
                        // Posting under the foreground notification id updates the notification
                        // from showForegroundNotification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentKey || currentCache.contains(key)) {
                        // Cancel and error mark the item, then release the foreground hold when
                        // the download was tagged with the selected cache or is still tracked.
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentKey || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentKey || currentCache.contains(key)) {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message from the downloader is passed on with the key;
                        // otherwise the generic error with an empty EXTRA_FILE is sent.
                        if (error != null && error.length() > 0) {
                            broadcastErrorFor(key, error);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentKey || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}

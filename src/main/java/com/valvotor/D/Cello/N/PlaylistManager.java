package com.valvotor.D.Cello.N;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand instead, so it can reach an operation that is already running. Each
 * status change is also stored in shared preferences, so the static helpers can read it without a
 * service instance.
 */
public class PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.example.D.Cello.N";
    private static final String NAME_PREFIX = PACKAGE_NAME + ".Audioplayer_1606030979_066df2d481.PlaylistManager.";
    /**
     * Actions and broadcasts share NAME_PREFIX. Senders and receivers must use these constants
     * rather than literal strings.
     */
    private static final String ACTION_BASE = NAME_PREFIX + "action.";

    /** Default maximum age of a loaded playlist (1 day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**Action that indicates that the PlaylistManager is to attempt to load a playlist from
     * local storage. Intent's filename extra is required. If maxAgeMillisecs is present and
     * the loaded playlist is older than maxAgeMillisecs, a PLAYLIST_NOT_LOADED broadcast is
     * issued with status set to STALE. If maxAgeMillisecs is not present, the default is
     * DEFAULT_MAX_AGE_MILLISECS (1 day). If maxAgeMillisecs == 0, then the loaded playlist will not
     * be considered stale regardless of its age. If the playlist is loaded successfully, the
     * PlaylistManager issues a PLAYLIST_LOADED broadcast containing the loaded playlist's
     * ID; otherwise, it issues a PLAYLIST_NOT_LOADED broadcast. If the filename is missing or
     * loading is cancelled, the PlaylistManager issues an ERROR broadcast.*/
    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    /**Action that indicates that the PlaylistManager is to expand the shared in-memory Playlist
     * object from resources. The resource IDs extras are required. If successful, the expanded
     * playlist remains stored in memory until it is either cleared or overwritten on the next call to
     * PlaylistManager.ACTION_EXPAND. If the save boolean extra is present and set to true,
     * then in addition to being stored in memory, the expanded playlist will also be saved to local
     * storage using the filename specified by the FILENAME extra.
     *
     * If playlist expansion completes successfully, a PLAYLIST_EXPANDED broadcast is issued containing the
     * expanded playlist's ID. If playlist expansion is cancelled or fails, the PlaylistManager
     * issues an ERROR broadcast.*/
    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    /**Action that indicates that the PlaylistManager is to save the shared in-memory Playlist to
     * local storage under the name given by the FILENAME extra.
     *
     * The PlaylistManager will issue a PLAYLIST_SAVED broadcast containing the filename
     * if saving is done successfully; otherwise, it issues an ERROR broadcast.*/
    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    /** Action that indicates that an ongoing LOAD, EXPAND or SAVE should be cancelled.*/
    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String BROADCAST_BASE = NAME_PREFIX + "broadcast.";

    /** Action sent by the PlaylistManager when a requested playlist LOAD operation succeeded.
     * The intent carries the FILENAME and PLAYLIST_ID extras.*/
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    /** Action sent by PlaylistManager when the requested playlist could not
     * be loaded from local storage. The intent carries the STATUS and FILENAME extras.*/
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    /** Action sent by the PlaylistManager when a requested playlist EXPAND
     * operation succeeded. The intent carries the PLAYLIST_ID extra.*/
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    /** Action sent by the PlaylistManager when a requested playlist SAVE operation
     * succeeded. The intent carries the FILENAME extra. */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    /** Action sent by the PlaylistManager when a requested playlist operation (ACTION_LOAD,
     * ACTION_EXPAND or ACTION_SAVE) failed or was cancelled. Intent will have a STATUS extra
     * with the current status. If the intent also has a FILENAME
     * extra, it indicates that the PlaylistManager had been working on a LOAD or SAVE operation for the
     * specified filename. If the intent also has a PLAYLIST_ID extra, it indicates that the
     * PlaylistManager had been working on an EXPAND operation. */
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";


    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so getActionPrefix() does not
     * match them.
     */
    public static final String EXTRA_BASE = PACKAGE_NAME + ".PlaylistManager.extra.";
    /** Name of a file requested for loading or saving. */
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /** Maximum age in milliseconds a loaded playlist may have. Anything older than this
     * will not be loaded. */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    /** Boolean indicating whether a newly expanded playlist should also be saved after expansion. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /** The ID of a playlist being broadcasted. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    /** Extra indicating the playlist status. */
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * EXPAND passes all four IDs to getStringArray. A missing extra reads as 0, which is not a
     * valid resource ID.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";


    /** Playlist shared in memory between operations */
    private static Playlist sharedPlaylist;

    /** Class used to load playlists from and save them to storage*/
    private volatile Playlist.Storage loader;

    /** Class used to expand compact playlists*/
    private volatile Playlist.Expander expander;

    /** Current status of the PlaylistManager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate. Every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds only the last status, under KEY_STATUS. isExpanding and the related helpers read it
     * from other components.
     */
    private static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + ".Audioplayer_1606030979_066df2d481.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /** Whether any ongoing operation should be cancelled */
    private volatile boolean cancelled;

    /**
     * Becomes the name of the IntentService worker thread.
     */
    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check, so a playlist loaded with this intent is
        // never reported STALE. When the extra is absent, the limit is one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Read the last PlaylistManager status saved to shared preferences. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws if the stored name is no longer a constant. Renaming a PlaylistStatus
            // value breaks reading statuses that were already saved.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {return NAME_PREFIX; }


    /** Simple set method for sharedPlaylist */
    static void setSharedPlaylist(Playlist playlist){sharedPlaylist = playlist; }

    /**
     * Returns null on cancellation, storage failure, stale data, a missing file or a read error.
     * The status records which of these happened, except after cancellation or FAILED, where it
     * stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.Storage();
        Playlist playlist = null;

        PlaylistStatus status;
        try {
            // The time is taken before the load, so a slow read does not add to the playlist's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (this.loader.isCancelled()
                    || (this.loader.state == Playlist.Storage.StorageState.FAILED))
                return playlist;

            // if maxAgeMillisecs is given and the playlist save date is older than
            // maxAgeMillisecs, return unloaded
            long age = now - loader.savedAt;
            // Example: with the one-day default of 86400000 ms, a playlist saved 25 hours ago has
            // an age of 90000000 and is STALE. A negative age, meaning the save time is in the
            // future, is also STALE. A limit of 0 or below skips the check.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                // playlist is too old
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // sharedPlaylist is not replaced here. That happens later, in broadcastPlaylistLoaded.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. It reports success or
     * failure through its own broadcast, so callers send nothing more.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Storage(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Return the shared in-memory playlist.*/
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * This and the two checks below read the stored status. If the process died mid-operation,
     * they keep returning that operation's status until a new one is written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously, so the static readers see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // update status variable
        this.status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Save a key-value pair representing the PlaylistManager status so that it can be
     * read again later. */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Ensure that any loading or expansion done in the background is stopped correctly. */
    @Override
    public void onDestroy() {
        // if this is running when the service is destroyed, account for an
        // incomplete load
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.Storage.StorageState.PENDING
                        || loader.state == Playlist.Storage.StorageState.RUNNING)) {
            // Skipped while saving, so an unfinished save is not marked cancelled.
            loader.state = Playlist.Storage.StorageState.CANCELLED;
        }
        // account for an incomplete expansion
        if (expander != null &&
                (expander.state == Playlist.Expander.ExpanderState.PENDING
                        || expander.state == Playlist.Expander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit, and 0 means no limit.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                // if no filename set as an extra, broadcast an error
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // loadPlaylist returns null for both cancellation and failure, so cancellation is
            // checked here to tell them apart. The cancelled flag is never cleared, so every later
            // intent handled by this instance is reported as cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist != null) {
                // the playlist has been loaded, broadcast its ID
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                // the requested playlist was not loaded
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The shared playlist is read once. A replacement made during this run does not affect
            // it.
            Playlist playlist, compactPlaylist = sharedPlaylist;
            if (compactPlaylist == null) {
                // there is no loaded playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String compactId = compactPlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables the save. A null filename still passes this check, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                // indicate we were previously cancelled
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, compactPlaylist.id);
                return;
            } else if (compactPlaylist == null) {
                // the loaded compact playlist is null, this is an error
                playlist = null;
            } else {
                // initialize expander
                Resources res = getResources();
                if (res == null) {
                    playlist = null;
                } else {
                    // The expander is stored in the field before it runs, so a CANCEL arriving in
                    // onStartCommand can reach it.
                    expander = new Playlist.Expander(compactPlaylist.id,
                            compactPlaylist.name);
                    final String[] files = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(descriptionsResId);
                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Track defaults come from the compact playlist.
                    expander.defaultArtist = compactPlaylist.defaultArtist;
                    expander.defaultAlbum = compactPlaylist.defaultAlbum;
                    expander.defaultCover = compactPlaylist.defaultCover;
                    expander.defaultTrackType = compactPlaylist.defaultTrackType;
                    playlist = expander
                            .expand(files, titles, descriptions, trackTypes)
                            .toPlaylist();
                }
            }
            // Cancellation is checked first, so a cancelled expansion is reported as cancelled
            // even if a playlist was returned.
            if (expander != null && expander.isCancelled()) {
                // task was cancelled, leave
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, compactId);
                return;
            } else if (playlist != null) {
                // the requested playlist has been expanded into a
                // Playlist object, return a broadcast with
                // the playlist ID.
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist is handed to the player before the broadcast.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                // The save runs only after the EXPANDED broadcast and reports its own result as a
                // separate PLAYLIST_SAVED or ERROR broadcast.
                if (saveAfterExpanding) savePlaylist(playlist, filename);
            } else {
                // the requested playlist could not be expanded due
                // to an error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, compactId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is shared at this moment. Null gives ERROR_SAVING.
            final Playlist playlist = sharedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is busy. The cancel intent still goes to super and is then ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel any ongoing operations
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.Storage.StorageState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A successful load replaces any previous shared playlist.
        sharedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STALE, NOT_FOUND or ERROR_LOADING. It is LOADING when storage failed without throwing.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist){
        // the requested playlist has been expanded,
        // store it and broadcast its ID
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A successful expansion replaces the compact playlist it came from.
        sharedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

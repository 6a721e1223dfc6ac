/*
 * Tests the playlist manager service: each intent goes to a newly built manager, as Android would
 * start it. The manager's local broadcasts are collected in arrival order and checked one by one
 * with their status extras. Playlist files are written into the app's files directory, where loads
 * and saves find them by name, and the shared playlist and stored status are checked through the
 * manager's static helpers. A named pipe holds a load in its LOADING state until the test writes
 * to it, so cancel and the status helpers can be observed partway through an operation.
 */
package com.valvotor.D.Cello.N;

import static com.valvotor.D.Cello.N.PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in arrival order, and next removes from the front, so each test must
     * take them in the order they were sent.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void register() {
        IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        // the broadcasts carry CATEGORY_DEFAULT, which a filter must list to match
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED}) filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Clears the shared playlist so that no test starts with one loaded by an earlier test.
        setSharedPlaylist(null);
    }

    @After
    public void unregister() {
        // The receiver belongs to this test instance, and leaving it registered would let it
        // collect broadcasts meant for a later test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadGivesLoadedOrNotLoadedOrError() throws Exception {
        // A savedAt two days back makes a plain LOAD report STALE through NOT_LOADED instead of
        // loading the file.
        write("old", playlist(System.currentTimeMillis() - 2 * 86400000L));
        start(intent(ACTION_LOAD, "old"));
        assertEquals("STALE", status(BROADCAST_PLAYLIST_NOT_LOADED));
        // createLoadIntent turns the age check off
        start(createLoadIntent(app, "old"));
        assertEquals("p1", next(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));

        // A missing file gives NOT_FOUND and unparsable text gives ERROR_LOADING, both through
        // NOT_LOADED; a null file name is reported instead as ERROR_LOADING through
        // BROADCAST_ERROR.
        start(intent(ACTION_LOAD, "missing"));
        assertEquals("NOT_FOUND", status(BROADCAST_PLAYLIST_NOT_LOADED));
        write("bad", "not a playlist");
        start(intent(ACTION_LOAD, "bad"));
        assertEquals("ERROR_LOADING", status(BROADCAST_PLAYLIST_NOT_LOADED));
        start(intent(ACTION_LOAD, null));
        assertEquals("ERROR_LOADING", status(BROADCAST_ERROR));
    }

    @Test
    public void expandMakesTracksAndSavesOrFails() throws Exception {
        load(playlist(0));
        // Four platform string arrays give the files, titles, descriptions and track types that
        // the expansion reads by resource id; SAVE_AFTER_EXPANDING also makes it save under the
        // intent's file name.
        Intent expand = intent(ACTION_EXPAND, "expanded")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes);
        start(expand);
        // EXPANDED comes before SAVED, and the playlist keeps its id.
        assertEquals("p1", next(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("expanded", next(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));

        Resources res = app.getResources();
        List<Playlist.Track> tracks = getSharedPlaylist().tracks;
        // Expanding also hands the very same shared playlist object to AudioService.
        assertSame(getSharedPlaylist(), AudioService.playlist);
        assertEquals(4, tracks.size());
        // Track i takes entry i of each array: index 1 gets the second file and the second type.
        assertEquals(res.getStringArray(android.R.array.emailAddressTypes)[1], tracks.get(1).file);
        String[] types = res.getStringArray(android.R.array.organizationTypes);
        assertEquals(3, types.length);
        assertEquals(types[1], tracks.get(1).trackType);
        // no fourth type: the default fills in, as do artist and album
        assertEquals("song", tracks.get(3).trackType);
        assertEquals("Ann", tracks.get(3).artist);

        // With no shared playlist, an EXPAND has nothing to work on and fails with
        // ERROR_EXPANDING.
        setSharedPlaylist(null);
        start(expand);
        assertEquals("ERROR_EXPANDING", status(BROADCAST_ERROR));
    }

    @Test
    public void saveThenLoadGivesSamePlaylist() throws Exception {
        load(playlist(System.currentTimeMillis()));
        // describe joins every playlist and track field, so equal strings mean the save and reload
        // kept them all, with absent fields printed as null on both sides.
        String before = describe(getSharedPlaylist());
        start(intent(ACTION_SAVE, "copy"));
        assertEquals("copy", next(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        setSharedPlaylist(null);
        start(createLoadIntent(app, "copy"));
        assertEquals("p1", next(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(before, describe(getSharedPlaylist()));

        // An empty file name cannot be saved.
        start(intent(ACTION_SAVE, ""));
        assertEquals("ERROR_SAVING", status(BROADCAST_ERROR));
    }

    @Test
    public void cancelStopsTheRunningLoadAndLaterOperations() throws Exception {
        load(playlist(0));
        // The load reads from the pipe and stays in LOADING until feed writes.
        File pipe = pipe();
        ServiceController<?> manager = start(createLoadIntent(app, pipe.getName()));
        awaitStatus(PlaylistStatus.LOADING);
        // CANCEL goes to the same manager instance, with a new start id, while its load is still
        // blocked; feeding the pipe then lets the read finish so the cancelled load can report.
        manager.withIntent(intent(ACTION_CANCEL, null)).startCommand(0, 2);
        feed(pipe, playlist(0));
        assertEquals("CANCELLED_LOADING", status(BROADCAST_ERROR));
        // the flag stays set: a later EXPAND is cancelled too, and reported once
        manager.withIntent(intent(ACTION_EXPAND, "")).startCommand(0, 3);
        // The broadcasts follow the order of the operations: the EXPAND's cancellation comes
        // first, then this LOAD's.
        manager.withIntent(createLoadIntent(app, "shared")).startCommand(0, 4);
        assertEquals("CANCELLED_EXPANDING", status(BROADCAST_ERROR));
        assertEquals("CANCELLED_LOADING", status(BROADCAST_ERROR));
    }

    @Test
    public void helpersReadStoredStatus() throws Exception {
        File pipe = pipe();
        start(createLoadIntent(app, pipe.getName()));
        awaitStatus(PlaylistStatus.LOADING);
        // While the load is blocked, only the loading-or-expanding helper answers true.
        assertTrue(isLoadingOrExpanding(app));
        assertFalse(isExpanding(app));
        assertFalse(isSavingOrExpanding(app));
        feed(pipe, playlist(0));
        next(BROADCAST_PLAYLIST_LOADED);
        // The stored status is FRESH although savedAt is 0, because this load went through
        // createLoadIntent.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertFalse(isLoadingOrExpanding(app));
    }

    /** A two-track playlist file as Playlist.Storage writes it. */
    private static String playlist(long savedAt) {
        // Written with single quotes for readability and turned into JSON by replacing them with
        // double quotes; the second track has no title or artist of its own.
        return ("{'savedAt':" + savedAt + ",'id':'p1','name':'Walks','defaultArtist':'Ann',"
                + "'defaultTrackType':'song','tracks':[{'file':'a.mp3','title':'A','artist':'Ann'},"
                + "{'file':'b.mp3','description':'B','trackType':'talk'}]}").replace('\'', '"');
    }

    private static String describe(Playlist p) {
        String text = p.id + p.name + p.defaultArtist + p.defaultTrackType;
        for (Playlist.Track t : p.tracks) {
            text += "|" + t.file + t.title + t.description + t.trackType + t.artist + t.album
                    + t.cover;
        }
        return text;
    }

    private void write(String filename, String text) throws Exception {
        Files.write(new File(app.getFilesDir(), filename).toPath(), text.getBytes());
    }

    /** Makes the written playlist the shared one, through a LOAD. */
    private void load(String text) throws Exception {
        write("shared", text);
        start(createLoadIntent(app, "shared"));
        next(BROADCAST_PLAYLIST_LOADED);
    }

    /** A named pipe: a LOAD of it waits until feed writes to it. */
    private File pipe() throws Exception {
        File pipe = new File(app.getFilesDir(), "pipe");
        // mkfifo must exit with 0, so these tests need that command on the machine they run on.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        return pipe;
    }

    /** A daemon thread writes, so a missing reader cannot hang the test. */
    private static void feed(File pipe, String text) {
        Thread writer = new Thread(() -> {
            try {
                // Opening a pipe for writing blocks until a reader opens it; a failure here is
                // dropped because the test sees the outcome through the broadcasts.
                Files.write(pipe.toPath(), text.getBytes());
            } catch (Exception ignored) {
            }
        });
        writer.setDaemon(true);
        writer.start();
    }

    private Intent intent(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    /** Starts a new manager as Android does. */
    private ServiceController<?> start(Intent intent) {
        // Each call builds a new instance, so a test that must reach a running manager keeps the
        // returned controller.
        return Robolectric.buildService(PlaylistManager.class,
                intent).create().startCommand(0, 1);
    }

    private void awaitStatus(PlaylistStatus status) throws Exception {
        // Polls the stored status every 10 ms for up to 5 s without idling the looper, because the
        // status is read back rather than delivered by broadcast.
        for (int i = 0; i < 500 && readStatus(app) != status; i++) Thread.sleep(10);
        assertEquals(status, readStatus(app));
    }

    private String status(String action) throws Exception {
        return next(action).getStringExtra(EXTRA_STATUS);
    }

    /** Waits up to 5 s for the next broadcast, which must have the given action. */
    private Intent next(String action) throws Exception {
        // Idling the main looper delivers pending local broadcasts, which LocalBroadcastManager
        // posts to it.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse("no " + action, received.isEmpty());
        // Only the oldest broadcast is taken and its action must match, so an unexpected broadcast
        // fails the test instead of being skipped.
        Intent intent = received.remove(0);
        assertEquals(action, intent.getAction());
        return intent;
    }
}

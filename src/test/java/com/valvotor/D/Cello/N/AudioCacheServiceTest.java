/*
 * Exercises the audio cache service under Robolectric against a small HTTP server on the loopback
 * interface that serves two audio bodies, an HTML page and a 404. Each test drives the service
 * through onStartCommand intents or through direct and bound calls. It then lets Host start any
 * requested services and idle the main looper until the expected local broadcast arrives. Finally
 * it checks the cached files, the items' status and persisted flags and, where asked, that no
 * notification was posted. setUp builds the Host before the service, so the local broadcast
 * manager is reset and the receiver registered before the service is created.
 */
package com.valvotor.D.Cello.N;

import static com.valvotor.D.Cello.N.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private Host host;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Only these six actions are collected, and await fails after ten seconds if the awaited
        // one never comes.
        host = new Host(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_ERROR, BROADCAST_DELETED, BROADCAST_STATUS_CHANGE);
        // Port 0 lets the system pick a free port and backlog 0 takes the default; binding to
        // loopback keeps the server off other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/a.mp3", 200, "audio/mpeg", "first file");
        serve("/b.mp3", 200, "audio/mpeg", "second, longer file");
        serve("/page.html", 200, "text/html; charset=utf-8", "<html></html>");
        serve("/gone.mp3", 404, "text/plain", "not found");
        server.start();
        // The URL uses the port actually bound, read back after the server has started.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, int code, String type, String body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length passed is the character count, which equals the byte count only because
            // every body served here is ASCII; a fixed length gives the client a known end of
            // body.
            exchange.sendResponseHeaders(code, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
    }

    private void start(Intent intent) {
        // Calls onStartCommand on the created instance directly, with no flags and start id 1, so
        // any service the call asks to start runs only when Host.await or runStarted drains it.
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Counts the notifications the shadow NotificationManager holds; every test that checks it
     * expects zero.
     */
    private int notifications() {
        return shadowOf((NotificationManager) host.context
                .getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void downloadsIntoTheCacheAndReportsCachedKeys() throws Exception {
        String a = base + "/a.mp3", b = base + "/b.mp3";
        PendingIntent play = PendingIntent.getBroadcast(host.context, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        // The autoplay extras carry a PendingIntent whose action is play, and the recorded
        // broadcast of play later shows the service fired it.
        start(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, a)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        assertEquals(a, host.await(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
        assertEquals(a, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The cast is unchecked because onBind returns a plain IBinder; getService hands back the
        // service for direct calls.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
                service.onBind(new Intent(host.context, AudioCacheService.class));
        AudioCacheService bound = binder.getService();
        // startDownload answers true when it accepts the URI; completion is still observed only
        // through the broadcast.
        assertTrue(bound.startDownload(b));
        assertEquals(b, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));

        // Each cache file holds exactly the served body, located through getCachePath for the
        // source URL.
        assertEquals("first file", new String(Files.readAllBytes(new File(bound.getCachePath(a)).toPath())));
        assertEquals("second, longer file", new String(Files.readAllBytes(new File(bound.getCachePath(b)).toPath())));
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(a).status);
        assertTrue(bound.getItem(a).persisted);
        // The play PendingIntent was sent as a broadcast on the application context, which
        // Robolectric records, and it is the first one recorded.
        assertEquals("play", shadowOf(host.context).getBroadcastIntents().get(0).getAction());
        assertEquals(0, notifications());

        // Asking again for an already cached URL sends ALREADY_IN_CACHE with the existing path in
        // EXTRA_TO_PATH and leaves no service waiting to be started.
        start(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, a));
        assertEquals(bound.getCachePath(a), host.await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertTrue(host.runStarted().isEmpty());
        assertEquals(0, notifications());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // An HTML content type and a 404 status are both refused: each ends in an ERROR broadcast
        // naming the URI in EXTRA_FILE with a message, and the item is left in ERROR status.
        for (String uri : new String[] {base + "/page.html", base + "/gone.mp3"}) {
            assertTrue(service.startDownload(uri));
            Intent error = host.await(BROADCAST_ERROR);
            assertEquals(uri, error.getStringExtra(EXTRA_FILE));
            assertNotNull(error.getStringExtra(EXTRA_ERROR_MESSAGE));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // No partial file is left behind at the path the download would have used.
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
        assertEquals(0, notifications());
    }

    @Test
    public void downloadFinishedAfterTheCacheChangedIsRecordedInItsFile() throws Exception {
        String a = base + "/a.mp3";
        // The cache named before already holds a persisted entry, which must still be there after
        // the download is written into it.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPersisted("http://host/kept.mp3", true);
        AudioCacheService.putCache("before", old);
        service.selectCache("before", false);
        PendingIntent play = PendingIntent.getBroadcast(host.context, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        // The switch to the after cache happens before the test waits for anything, so the
        // download completes while after is current.
        assertTrue(service.enqueueDownload(a, false, true, play));
        AudioCacheService.putCache("after", new AudioCacheMap(8, null));
        service.selectCache("after", false);
        assertEquals(a, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The finished download is not added to the cache that is current at completion; it goes
        // to the one that was selected when it was queued.
        assertFalse(service.hasItem(a));
        // Reading the before cache back from the app file of the same name shows the download
        // recorded there alongside the entry it already had.
        AudioCacheMap before = new AudioCacheMap(8, null);
        try (InputStream in = host.context.openFileInput("before")) {
            before.read(in);
        }
        assertTrue(before.isCached(a) && before.isCached("http://host/kept.mp3"));
        assertEquals("play", shadowOf(host.context).getBroadcastIntents().get(0).getAction());
        assertEquals(0, notifications());
    }

    @Test
    public void deletesCachedFiles() throws Exception {
        String key = "http://host/d.mp3";
        // An empty file in the cache directory, registered under the key and marked persisted,
        // makes the key count as cached.
        File file = new File(service.getCacheDirectory(), "d.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.currentCache.setFilePath(key, "d.mp3");
        service.setItemPersisted(key, true);
        // DELETE removes the file and reports its path, but keeps the item, reset to READY and no
        // longer cached.
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, key), 0, 1);
        assertEquals(file.getPath(), host.await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
    }

    @Test
    public void boundClientQueriesAndSetsItems() throws Exception {
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(host.context, AudioCacheService.class))).getService();
        String key = "http://host/c.mp3";
        // Setting progress and status broadcasts STATUS_CHANGE with the key and the status name,
        // and creates the item, which did not exist before.
        bound.setItemProgressAndStatus(key, 40, CacheItem.Status.DOWNLOADING);
        Intent change = host.await(BROADCAST_STATUS_CHANGE);
        assertEquals(key, change.getStringExtra(EXTRA_FILE));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA_STATUS));
        assertTrue(bound.hasItem(key));
        assertEquals(40, bound.getItem(key).progress);
        // With no file name yet, the item is not cached and its cache path is the empty string.
        assertFalse(bound.isCached(key));
        assertEquals("", bound.getCachePath(key));
        // A file name plus the persisted flag makes the key cached, and its path is that file name
        // resolved in the cache directory.
        bound.currentCache.setFilePath(key, "c.mp3");
        bound.setItemPersisted(key, true);
        assertTrue(bound.isCached(key));
        assertEquals("c.mp3", bound.getItemFileName(key));
        assertEquals(new File(bound.getCacheDirectory(), "c.mp3").getPath(), bound.getCachePath(key));
    }

    @Test
    public void evictsTheLeastRecentlyUsedPastTheSize() throws Exception {
        File dir = new File(service.getCacheDirectory());
        // b is made a directory with a file inside, so deleting it fails.
        File file = new File(dir, "a.mp3"), undeletable = new File(dir, "b");
        new File(undeletable, "inside").mkdirs();
        file.createNewFile();
        service.currentCache.setFilePath("a", "a.mp3");
        service.currentCache.setFilePath("b", "b");
        // Touching a after both file paths are set leaves b as the least recently used key, so b
        // is evicted first.
        service.setItemProgress("a", 1);
        // 1023 new keys push the cache past its size, evicting b; its failed deletion comes as an
        // ERROR whose message is unable_to_delete_file formatted with the directory's path.
        for (int i = 0; i < 1023; i++) service.setItemProgress("n" + i, 0);
        Intent error = host.await(BROADCAST_ERROR);
        assertEquals("b", error.getStringExtra(EXTRA_FILE));
        assertEquals(host.context.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                error.getStringExtra(EXTRA_ERROR_MESSAGE));
        // a survives that eviction; one more key then evicts a, whose file is deleted and reported
        // with DELETED.
        assertTrue(service.hasItem("a"));
        service.setItemProgress("last", 0);
        assertEquals("a", host.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        // b has left the map even though its directory could not be deleted.
        assertFalse(service.hasItem("b") || service.hasItem("a"));
    }

    @Test
    public void mergeReplacesTheSameKeysAndFileNamesStayApart() throws Exception {
        AudioCacheMap into = new AudioCacheMap(8, null), from = new AudioCacheMap(8, null);
        into.setFilePath("k", "old.mp3");
        into.setFilePath("only", "o.mp3");
        from.setFilePath("k", "new.mp3");
        from.setPersisted("k", true);
        // mergeFrom takes the other map's entry for a shared key, file name and persisted flag
        // included, and keeps keys that only the target has.
        into.mergeFrom(from);
        assertEquals("new.mp3", into.getItemFileName("k"));
        assertTrue(into.isCached("k") && into.contains("only"));

        // o.mp3 is already taken by the only entry, so the name built from the URL's last path
        // segment, query dropped, gets _1 before the extension.
        assertEquals("o_1.mp3", into.createFileName("http://other/o.mp3?x=1"));
        // A file already on disk in the cache directory also counts as taken, which turns song.ogg
        // into song_1.ogg.
        new File(service.getCacheDirectory()).mkdirs();
        new File(service.getCacheDirectory(), "song.ogg").createNewFile();
        assertEquals("song_1.ogg", into.createFileName("http://host/dir/song.ogg"));
    }
}

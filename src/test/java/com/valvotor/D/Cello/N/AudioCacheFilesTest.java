/*
 * Robolectric tests of how AudioCacheService saves, loads, selects and merges cache files. Each
 * test builds a service, drives it through onStartCommand, direct calls or a started
 * AudioCacheLoader, then blocks on the Host until the expected broadcast arrives and checks the
 * service's entries. Files live in the test context's private storage, and some tests read them
 * back or poll for their removal.
 */
package com.valvotor.D.Cello.N;

import static com.valvotor.D.Cello.N.AudioCacheService.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    /**
     * A gets a file path and is marked persisted, while B is only queued. This lets tests tell a
     * cached entry from one that is merely known.
     */
    private static final String A = "http://host/a.mp3", B = "http://host/b.mp3";

    private Host host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The Host is given the three broadcast actions that the tests await.
        host = new Host(BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Writes a cache file holding A, downloaded. */
    private void writeCacheFile(String name) throws Exception {
        // The file is written through AudioCacheMap.write, so it is in the same format the service
        // reads when loading.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setFilePath(A, "a.mp3");
        cache.setPersisted(A, true);
        try (OutputStream out = host.context.openFileOutput(name, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Test
    public void savedCacheLoadsInAnotherInstance() throws Exception {
        service.currentCache.setFilePath(A, "a.mp3");
        service.setItemPersisted(A, true);
        service.setItemStatus(B, CacheItem.Status.QUEUED);
        String path = service.getCachePath(A);
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved"), 0, 1);
        assertEquals("saved", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        controller.destroy();

        // Clearing the in-memory entry for "saved" makes the fresh instance read the file, so the
        // checks below cover what was written to disk.
        AudioCacheService.putCache("saved", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.currentKey = "saved";
        fresh.onStartCommand(new Intent(ACTION_LOAD_CACHE), 0, 1);
        assertEquals("saved", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(fresh.isCached(A));
        assertEquals(path, fresh.getCachePath(A));
        assertEquals(CacheItem.Status.QUEUED, fresh.getItem(B).status);
        assertFalse(fresh.isCached(B));
    }

    @Test
    public void selectingAnUnknownCacheLoadsItWithEntriesGatheredMeanwhile() throws Exception {
        writeCacheFile("other");
        // B is added after the select but before the load broadcast is awaited. The checks then
        // show that the loaded file and this meanwhile entry end up in one cache.
        service.selectCache("other", true);
        service.setItemStatus(B, CacheItem.Status.QUEUED);
        assertEquals("other", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isCached(A));
        assertTrue(service.hasItem(B));
        assertSame(service.currentCache, AudioCacheService.findCache("other"));
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentCache() throws Exception {
        writeCacheFile("merged");
        service.setItemStatus(B, CacheItem.Status.QUEUED);
        // Merge-and-delete folds the file into the current cache, then removes the file, marks its
        // name as not found in PREFS_AUDIOCACHE and registers no cache under it.
        host.context.startService(new Intent(host.context, AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "merged").putExtra(EXTRA_MERGE_AND_DELETE, true));
        assertEquals("merged", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isCached(A) && service.hasItem(B));
        // Deletion may finish after the loaded broadcast, so the test polls instead of checking
        // once.
        host.until(() -> !host.context.getFileStreamPath("merged").exists());
        assertTrue(host.context.getSharedPreferences(PREFS_AUDIOCACHE, Context.MODE_PRIVATE)
                .getBoolean(PREFIX_NOTFOUND + "merged", false));
        assertNull(AudioCacheService.findCache("merged"));
    }

    @Test
    public void loadingAMissingOrBrokenFileIsAnError() throws Exception {
        // A missing file and a file with non-cache contents must each give an error broadcast and
        // leave A absent.
        service.currentKey = "missing";
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE), 0, 1);
        host.await(BROADCAST_ERROR);
        try (OutputStream out = host.context.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a cache\n".getBytes());
        }
        service.currentKey = "broken";
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE), 0, 1);
        host.await(BROADCAST_ERROR);
        assertFalse(service.hasItem(A));
    }

    @Test
    public void savesOnlyChangesAndOnDestroy() throws Exception {
        service.currentKey = "changes";
        Intent onlyIfChanged = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true);
        // With nothing changed, an only-if-changed save starts no work.
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertTrue(host.runStarted().isEmpty());
        service.setItemStatus(A, CacheItem.Status.QUEUED);
        service.onStartCommand(onlyIfChanged, 0, 1);
        host.runStarted();
        while (!saved().contains("\tQUEUED\t")) Thread.sleep(1); // written, reply not yet taken
        Thread.sleep(2); // a change counts when it comes after the save's first millisecond
        // This change comes while the save is running. Destroying the service must then write it,
        // shown by ERROR reaching the file.
        service.setItemStatus(A, CacheItem.Status.ERROR);
        host.await(BROADCAST_SAVED);
        controller.destroy();
        host.until(() -> saved().contains("\tERROR\t"));
    }

    /**
     * Returns an empty string while the file cannot be read, so the polling loops keep waiting.
     */
    private String saved() {
        try {
            return new String(Files.readAllBytes(host.context.getFileStreamPath("changes").toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}

package com.valvotor.D.Cello.N;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService, started as a foreground service, that records a finished download in a cache
 * that is not current: the map registered under EXTRA_AUDIO_CACHE_FILENAME, else the one in its
 * file, else a new one. It writes that cache's file and replies UPDATER_BROADCAST_SAVED with the
 * request's extras, or UPDATER_BROADCAST_ERROR with EXTRA_KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !AudioCacheService.UPDATER_ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_download_notification,
                AudioCacheSaver.foregroundNotification(this));
        final String name = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent reply = new Intent(AudioCacheService.UPDATER_BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_KEY, key);
        try {
            AudioCacheMap cache = AudioCacheService.findCache(name);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(name)) {
                    cache.read(in);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map starts it.
                }
            }
            cache.setFilePath(key, new File(path).getName());
            cache.setPersisted(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                cache.write(out);
            }
            reply.setAction(AudioCacheService.UPDATER_BROADCAST_SAVED).putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

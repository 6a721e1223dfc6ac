package com.valvotor.D.Cello.N;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the app file named by EXTRA_FILENAME into a new AudioCacheMap and
 * registers it under that name. It replies LOADER_BROADCAST_LOADED, FILE_NOT_FOUND or ERROR, each
 * with the file name and the request's EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try (InputStream in = openFileInput(name)) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.read(in);
            // Registered before the reply, so the receiver finds it with findCache.
            AudioCacheService.putCache(name, cache);
            action = AudioCacheService.LOADER_BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = AudioCacheService.LOADER_BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = AudioCacheService.LOADER_BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}

package com.valvotor.D.Cello.N;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService, started as a foreground service, that writes the AudioCacheMap registered under
 * EXTRA_FILENAME to the app file of that name. It replies SAVER_BROADCAST_SAVED, or
 * SAVER_BROADCAST_ERROR when no map is registered or writing fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The notification that the saver and the updater show while they run in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(name);
        String action = AudioCacheService.SAVER_BROADCAST_ERROR;
        if (cache != null) {
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                cache.write(out);
                action = AudioCacheService.SAVER_BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name));
    }
}

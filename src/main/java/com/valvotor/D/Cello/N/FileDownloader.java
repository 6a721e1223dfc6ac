package com.valvotor.D.Cello.N;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * IntentService that fetches EXTRA_FROM_URI over HTTP(S) into EXTRA_TO_PATH, one request at a
 * time. It reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR on the LocalBroadcastManager; each
 * broadcast carries all the extras of the request.
 */
public class FileDownloader extends IntentService {

    /** Least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING);
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            broadcastError(intent, "File exists: " + file.getPath());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " for " + from);
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            List<String> unacceptable = intent.getStringArrayListExtra(
                    AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable content type " + type + " for " + from);
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0, lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            broadcastProgress(intent, done, total);
            broadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED);
        } catch (IOException e) {
            // No partial file is left behind.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent reply(Intent request, String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request.getExtras());
    }

    private void broadcast(Intent request, String action) {
        broadcastManager.sendBroadcast(reply(request, action));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        broadcastManager.sendBroadcast(
                reply(request, AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS)
                        .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes)
                        .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes));
    }

    private void broadcastError(Intent request, String message) {
        broadcastManager.sendBroadcast(
                reply(request, AudioCacheService.DOWNLOADER_BROADCAST_ERROR)
                        .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }
}

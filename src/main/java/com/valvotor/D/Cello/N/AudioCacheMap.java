package com.valvotor.D.Cello.N;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by key (the source URI), least recently used first. Past maxSize entries the least
 * recently used one leaves, its file is deleted and deleteListener is told. Item files lie in one
 * folder, which AudioCacheService sets from its context. The map is used from the service's main
 * thread and from the saver, loader and updater threads, so every access holds its lock.
 */
public class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /** Folder of the downloaded files, set by AudioCacheService in onCreate. */
    static String directory = "";

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The entry for key, created when missing; a new entry may push out the eldest. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > maxSize && eldest.hasNext()) {
                Map.Entry<String, CacheItem> entry = eldest.next();
                eldest.remove();
                File file = new File(directory, entry.getValue().fileName);
                if (entry.getValue().fileName.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Tells statusListener when the status really changes. */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPersisted(String key, boolean persisted) {
        item(key).persisted = persisted;
    }

    /** file is a name in the cache folder. */
    public synchronized void setFilePath(String key, String file) {
        item(key).fileName = file;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the entry's file is complete on storage. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persisted;
    }

    /** "" when there is no entry or it has no file yet. */
    public synchronized String getCachePath(String key) {
        String fileName = getItemFileName(key);
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public synchronized String getItemFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file name for key from the URI's last path segment, numbered where another entry uses the
     * name or a file of that name is in the folder, so a download never meets an existing file.
     */
    public synchronized String createFileName(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        int dotAt = name.lastIndexOf('.');
        String base = dotAt > 0 ? name.substring(0, dotAt) : name;
        String extension = dotAt > 0 ? name.substring(dotAt) : "";
        String fileName = name;
        for (int number = 1; isFileNameTaken(key, fileName); number++) {
            fileName = base + "_" + number + extension;
        }
        return fileName;
    }

    private boolean isFileNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return new File(directory, fileName).exists();
    }

    /** Puts copies of the other map's entries into this one, replacing the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                copy(entry.getValue(), item(entry.getKey()));
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = new CacheItem();
            copy(entry.getValue(), item);
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), item));
        }
        return entries;
    }

    private static void copy(CacheItem from, CacheItem to) {
        to.fileName = from.fileName;
        to.status = from.status;
        to.progress = from.progress;
        to.persisted = from.persisted;
    }

    /** Writes one line an entry, eldest first: key, file name, status, progress, persisted. */
    public void write(OutputStream stream) throws IOException {
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : entries()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + '\t' + item.fileName + '\t' + item.status.name() + '\t'
                    + item.progress + '\t' + item.persisted + '\n');
        }
        writer.flush();
    }

    /** Adds the entries that write wrote; a line it did not write is an IOException. */
    public synchronized void read(InputStream stream) throws IOException {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Not a cache line: " + line);
            }
            try {
                CacheItem item = item(fields[0]);
                item.fileName = fields[1];
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.persisted = Boolean.parseBoolean(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache line: " + line, e);
            }
        }
    }
}

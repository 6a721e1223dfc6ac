package com.valvotor.D.Cello.N;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache folder, its status, the
 * download progress and whether the file is complete on storage.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    public boolean persisted;

    /** A new item that stands for "no item": no file, READY, not persisted. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

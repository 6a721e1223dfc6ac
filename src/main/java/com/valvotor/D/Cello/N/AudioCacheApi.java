package com.valvotor.D.Cello.N;

/**
 * What AudioCacheService offers its clients. They are told of status changes of cache items
 * through a StatusListener.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}

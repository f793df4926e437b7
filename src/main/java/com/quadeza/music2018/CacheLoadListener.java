/*
 * Builds a CacheChangeListener for the service that owns the given loader receiver; it behaves
 * exactly like its parent.
 */
package com.quadeza.music2018;

// The listener of a cache that AudioCacheLoader has loaded.
public class CacheLoadListener extends CacheChangeListener {
    public CacheLoadListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}

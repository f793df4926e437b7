/*
 * Bridges cache status changes to the service. Each change is first broadcast through the service,
 * then handed to whatever listener the service holds at that moment, which may be none.
 */
package com.quadeza.music2018;

// Announces each status change of the service's cache and passes it on to the service's listener.
public class CacheChangeListener implements CacheListener {
    final AudioCacheService service;

    public CacheChangeListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, DownloadStatus newStatus) {
        service.broadcastStatusChange(uri, newStatus);
        // The field is read on every call, so a listener set after this object was made still
        // hears changes.
        if (service.listener != null) {
            service.listener.onStatusChange(uri, newStatus);
        }
    }
}

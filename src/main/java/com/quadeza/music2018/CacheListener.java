/*
 * Callback for a cache entry's status change, given the URI and the status it now has.
 */
package com.quadeza.music2018;

public interface CacheListener {
    void onStatusChange(String uri, DownloadStatus newStatus);
}

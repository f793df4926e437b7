/*
 * Applies the outcome of deleting a cached file to the service. Success marks the URI not cached,
 * sets it READY and announces the deletion with its path. Failure announces an error naming the
 * path.
 */
package com.quadeza.music2018;

public class DeleteCompleteListener {
    final AudioCacheService service;
    final String uri;
    final String localPath;

    public DeleteCompleteListener(AudioCacheService service, String uri, String localPath) {
        this.service = service;
        this.uri = uri;
        this.localPath = localPath;
    }

    public void onDeleteComplete(boolean deleted) {
        if (deleted) {
            // Completion is cleared before READY is set, so listeners told of READY already see
            // the URI as not cached.
            service.setCompleted(uri, false);
            service.setStatus(uri, DownloadStatus.READY);
            service.broadcastDeleted(uri, localPath);
        } else {
            service.broadcastErrorMessage(uri, "Could not delete " + localPath);
        }
    }
}

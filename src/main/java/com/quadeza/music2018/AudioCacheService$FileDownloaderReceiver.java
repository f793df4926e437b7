/*
 * Mirrors FileDownloader broadcasts into the shared cache map. Each broadcast names a source URI,
 * and only URIs the map already holds (hasItem) are updated. DOWNLOADING and DOWNLOADED change the
 * stored status and are re-announced to the app with the local path. CANCELLED only changes the
 * status. ERROR changes the status and is re-sent, either with the downloader's message or as a
 * bare error.
 */
package com.quadeza.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.quadeza.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.quadeza.music2018.extra.FROM_URI");
            // A null or empty URI, or one the cache does not track, is ignored, so an unrelated
            // download changes nothing here.
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                String localPath = intent.getStringExtra("com.quadeza.music2018.extra.TO_PATH");
                service.cache.setStatus(uri, DownloadStatus.DOWNLOADING);
                service.broadcastDownloading(uri, localPath);
            }
        }
        // This begins a new if chain rather than an else-if. Each intent carries one action, so at
        // most one branch still runs.
        if ("com.quadeza.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.quadeza.music2018.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                String localPath = intent.getStringExtra("com.quadeza.music2018.extra.TO_PATH");
                // The item is flagged completed as well as DOWNLOADED, and isCached in
                // AudioCacheService later relies on that state.
                service.cache.setCompleted(uri, true);
                service.cache.setStatus(uri, DownloadStatus.DOWNLOADED);

                // AUTOPLAY, set by startDownload, makes a round trip through the downloader and
                // back; it defaults to false if absent.
                boolean autoplay = intent.getBooleanExtra("com.quadeza.music2018.extra.AUTOPLAY", false);
                service.broadcastDownloaded(uri, localPath, autoplay);
            }
        } else if ("com.quadeza.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.quadeza.music2018.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                service.cache.setStatus(uri, DownloadStatus.CANCELLED);
            }
        } else if ("com.quadeza.music2018.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.quadeza.music2018.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                service.cache.setStatus(uri, DownloadStatus.ERROR);
                String message = intent.getStringExtra("com.quadeza.music2018.extra.ERROR_MESSAGE");
                // A non-empty message goes out in the FILE extra of the ERROR broadcast; otherwise
                // FILE is the empty string.
                if (message != null && message.length() > 0) {
                    service.broadcastErrorFile(message);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}

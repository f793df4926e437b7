/*
 * Listens for the loader's LOADED, CANCELLED and ERROR broadcasts and applies the outcome to
 * fields shared with AudioCacheService. A broadcast is acted on only when its filename equals
 * service.loadingFileName. On success the parcelled map replaces service.cache and gets a fresh
 * listener, the service announces LOADED, and the loading state is cleared. The other two outcomes
 * only announce the result and clear that state.
 */
package com.quadeza.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.quadeza.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
            // Matching against loadingFileName drops stale results. For example, if
            // loadCache("b.dat") ran after loadCache("a.dat"), loadingFileName is "b.dat", so a
            // late LOADED for "a.dat" fails this test.
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.loadedFileName = filename;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.quadeza.music2018.extra.AUDIO_CACHE");
                // A pending switch to this same file is now satisfied, so it is cleared and the
                // saver receiver will not load it again after the next save.
                if (filename.equals(service.pendingLoadName)) {
                    service.pendingLoadName = "";
                }
                service.cache.setListener(new CacheLoadListener(this));

                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.quadeza.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.quadeza.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}

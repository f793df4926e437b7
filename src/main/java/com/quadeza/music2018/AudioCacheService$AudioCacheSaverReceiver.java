/*
 * Listens for the saver's SAVED, CANCELLED and ERROR broadcasts for the file in
 * service.savingFileName and clears the saving state. Every outcome then starts any load that
 * switchCache deferred in pendingLoadName, so a switch to another cache goes ahead whether or not
 * the save succeeded. Broadcasts for any other filename are ignored.
 */
package com.quadeza.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.quadeza.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
            // Only the save the service last started is acted on, since saveCache records its name
            // in savingFileName.
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFileName = "";
                // The deferred load runs only after the saving flags are reset. loadCache clears
                // pendingLoadName itself when it starts that file. The next line also clears it
                // when loadCache skips the request, for example because that name is already in
                // loadingFileName.
                if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                    service.loadCache(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }
        } else if ("com.quadeza.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFileName = "";
                // This is the same deferred load as after a successful save, so a cancelled save
                // does not block the switch.
                if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                    service.loadCache(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }
        } else if ("com.quadeza.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                    service.loadCache(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }
        }
    }
}

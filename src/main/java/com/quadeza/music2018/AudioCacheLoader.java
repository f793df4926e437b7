/*
 * Restores a cache from an app-private file on a background thread. The bytes are unmarshalled
 * into a Parcel and rebuilt through AudioCacheMap.CREATOR. The result goes back as a LOADED
 * broadcast carrying AUDIO_CACHE, or as ERROR. Both carry FILENAME, so the receiver knows which
 * file was meant.
 */
package com.quadeza.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.io.InputStream;

// Reads the AudioCacheMap that AudioCacheSaver wrote to the app's private file FILENAME.
public class AudioCacheLoader extends Service {
    /**
     * Returning null refuses binding, so this service is driven by start intents only.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
        new Thread(() -> {
            Intent result = new Intent("com.quadeza.music2018.AudioCacheLoader.broadcast.LOADED");
            Parcel parcel = Parcel.obtain();
            try (InputStream in = openFileInput(filename)) {
                byte[] data = in.readAllBytes();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data; without rewinding,
                // createFromParcel would read nothing valid.
                parcel.setDataPosition(0);
                result.putExtra("com.quadeza.music2018.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            } catch (IOException | RuntimeException e) {
                result.setAction("com.quadeza.music2018.AudioCacheLoader.broadcast.ERROR");
            }
            // Reached after success and after the caught failures, so the pooled parcel is handed
            // back in both cases.
            parcel.recycle();
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.quadeza.music2018.extra.FILENAME", filename);
            sendBroadcast(result);
        }).start();
        // Not sticky: if the process dies, the load is not redelivered with a null intent.
        return START_NOT_STICKY;
    }
}

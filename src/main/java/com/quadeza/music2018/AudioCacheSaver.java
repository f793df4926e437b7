/*
 * Persists a cache passed in a start intent. The AudioCacheMap is marshalled to bytes on the
 * calling thread. A background thread then writes them to an app-private file and broadcasts SAVED
 * or ERROR, each echoing FILENAME. AudioCacheLoader reads the same bytes back.
 */
package com.quadeza.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

// Writes the AudioCacheMap of AUDIO_CACHE, in its Parcelable form, to the app's private file FILENAME.
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent.getStringExtra("com.quadeza.music2018.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.quadeza.music2018.extra.AUDIO_CACHE");
        // Marshalling happens before the thread starts, so the parcel can be recycled at once and
        // only the byte array crosses to the thread.
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        new Thread(() -> {
            Intent result = new Intent("com.quadeza.music2018.AudioCacheSaver.broadcast.SAVED");
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(data);
            } catch (IOException | IllegalArgumentException e) {
                result.setAction("com.quadeza.music2018.AudioCacheSaver.broadcast.ERROR");
            }
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.quadeza.music2018.extra.FILENAME", filename);
            sendBroadcast(result);
        }).start();
        return START_NOT_STICKY;
    }
}

/*
 * Runs HTTP downloads as a started service. Each start intent spawns a thread that fetches
 * FROM_URI into a .part file beside TO_PATH, then renames it into place. It broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each tagged with FROM_URI. The map from URI to
 * its current thread is the only shared state. Cancelling removes or replaces that entry, which
 * the downloading thread checks between buffer writes.
 */
package com.quadeza.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH, each on a thread of its own; action CANCEL stops the download of FROM_URI.
public class FileDownloader extends Service {
    // the thread of each running download
    private final Map<String, Thread> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * CANCEL only drops the map entry; the thread notices on its next check and does its own
     * cleanup and broadcast. Any other action starts a thread, and putting it replaces an earlier
     * thread for the same URI, which from then on counts itself cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("com.quadeza.music2018.extra.FROM_URI");
        if ("com.quadeza.music2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            downloads.remove(uri);
        } else {
            Thread thread = new Thread(() -> download(uri, intent));
            downloads.put(uri, thread);
            thread.start();
        }
        return START_NOT_STICKY;
    }

    /**
     * True once this thread's entry has been removed, or replaced by a newer download of the same
     * URI.
     */
    private boolean cancelled(String uri) {
        return downloads.get(uri) != Thread.currentThread();
    }

    private void download(String uri, Intent intent) {
        String toPath = intent.getStringExtra("com.quadeza.music2018.extra.TO_PATH");
        File file = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // An existing file is kept unless OVERWRITE is set. The code then skips straight to
            // DOWNLOADED, so callers treat the URI as finished.
            if (!file.exists() || intent.getBooleanExtra("com.quadeza.music2018.extra.OVERWRITE", false)) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.quadeza.music2018.extra.ACCEPT_HEADER"));
                // Any code other than 200 becomes an error message of the form HTTP 404 followed
                // by the server's reason text.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // Parameters are cut off, so text/html; charset=utf-8 becomes text/html. A missing
                // header becomes the string null, which matches only an entry of that exact text.
                String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quadeza.music2018.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(contentType)) {
                    throw new IOException("Unacceptable content type " + contentType);
                }
                // DOWNLOADING goes out only after the status and type checks pass, so rejected
                // URIs go straight to ERROR.
                Intent downloading = broadcast("com.quadeza.music2018.FileDownloader.broadcast.DOWNLOADING", uri);
                downloading.putExtra("com.quadeza.music2018.extra.TO_PATH", toPath);
                sendBroadcast(downloading);

                // Bytes go to the .part file, so the final name only ever holds a complete
                // download. The loop tests for cancellation before each write of up to 8192 bytes.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count != -1 && !cancelled(uri); count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                }
                // The loop ends both at end of stream and on cancellation, so this second test
                // tells them apart. A cancel that arrives after the last read also counts.
                if (cancelled(uri)) {
                    throw new IOException("Cancelled");
                }
                // renameTo reports failure by returning false rather than throwing, so it is
                // turned into an exception here.
                if (!partFile.renameTo(file)) {
                    throw new IOException("Could not write " + toPath);
                }
            }
            Intent downloaded = broadcast("com.quadeza.music2018.FileDownloader.broadcast.DOWNLOADED", uri);
            downloaded.putExtra("com.quadeza.music2018.extra.TO_PATH", toPath);
            downloaded.putExtra("com.quadeza.music2018.extra.AUTOPLAY", intent.getBooleanExtra("com.quadeza.music2018.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            // The partial file is removed on every failure. Whether the failure was a cancel is
            // judged from the map, not from the exception, so an I/O error after a cancel is still
            // reported as CANCELLED.
            partFile.delete();
            if (cancelled(uri)) {
                sendBroadcast(broadcast("com.quadeza.music2018.FileDownloader.broadcast.CANCELLED", uri));
            } else {
                Intent error = broadcast("com.quadeza.music2018.FileDownloader.broadcast.ERROR", uri);
                error.putExtra("com.quadeza.music2018.extra.ERROR_MESSAGE", e.getMessage());
                sendBroadcast(error);
            }
        } finally {
            // The two-argument remove drops the entry only if it still points at this thread, so a
            // newer download of the same URI keeps its registration.
            downloads.remove(uri, Thread.currentThread());
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast is an implicit intent with the default category and FROM_URI, so receivers
     * match on action and tell downloads apart by URI.
     */
    private Intent broadcast(String action, String uri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quadeza.music2018.extra.FROM_URI", uri);
        return intent;
    }
}

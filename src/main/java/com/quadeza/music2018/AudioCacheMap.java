/*
 * Keeps one mutable CacheItem per URI string plus the download folder, implements the CacheStore
 * operations over them and turns itself into a Parcelable. Setters create an item on first use
 * through item(). Getters read through getItem() and fall back to the shared empty item, so
 * queries never add entries. A status that differs from the stored one is reported to the single
 * listener. The parcel layout written by writeToParcel is read back field for field by CREATOR,
 * and AudioCacheSaver and AudioCacheLoader persist the cache through it.
 */
package com.quadeza.music2018;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The cache: an item for each URI, and the folder that its files are downloaded to.
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    // the app's own folder in external storage, which it may write without a permission
    private String directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.quadeza.music2018/files").getPath();
    private CacheListener listener;

    /**
     * Get-or-create; every setter goes through here, so setting any field makes hasItem true for
     * that URI.
     */
    private CacheItem item(String uri) {
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }

    @Override
    public void setStatus(String uri, DownloadStatus downloadStatus) {
        CacheItem item = item(uri);
        // Setting the same status twice notifies nothing, so listeners see only real transitions.
        if (item.status != downloadStatus) {
            item.status = downloadStatus;
            if (listener != null) {
                listener.onStatusChange(uri, downloadStatus);
            }
        }
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, DownloadStatus downloadStatus) {
        // Progress is stored before the status change is announced, so a listener reading the item
        // during the callback sees the new progress.
        setProgress(uri, progress);
        setStatus(uri, downloadStatus);
    }

    @Override
    public DownloadStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setCompleted(String uri, boolean completed) {
        item(uri).completed = completed;
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public CacheItem getItem(String uri) {
        // Does not insert: an unknown URI yields CacheItem.empty(), with status NONE, an empty
        // name and completed false.
        return items.getOrDefault(uri, CacheItem.empty());
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).completed;
    }

    @Override
    public void setLocalPath(String uri, String localFilename) {
        item(uri).fileName = localFilename;
    }

    @Override
    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    // A new name in the folder, keeping the extension of the URI's file.
    @Override
    public String createFileName(String uri) {
        // For a URI ending in /music/song.mp3, the last segment is song.mp3 and the dot is at
        // index 4. The result is a random UUID followed by .mp3. A segment with no dot, a segment
        // whose only dot comes first such as .mp3, or a URI with no path segment gets the bare
        // UUID.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        return UUID.randomUUID() + ((dot > 0) ? name.substring(dot) : "");
    }

    @Override
    public String getFilePath(String uri) {
        String name = getFileName(uri);
        // An item with no file name maps to the empty string rather than to the folder itself.
        return (name.length() == 0) ? "" : new File(directory, name).getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Layout: directory, item count, then for each item its URI, file name, status name, progress,
     * and completed as 1 or 0. CREATOR reads in the same order, so any change here must be
     * mirrored there, and files written with the old layout would be misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(directory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.fileName);
            // Status is stored by name, so reordering the enum keeps saved files readable, while
            // renaming a constant makes valueOf throw on load.
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.completed ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // The listener is not part of the parcel, so a restored cache starts without one.
            AudioCacheMap cache = new AudioCacheMap();
            cache.directory = in.readString();
            // A count of zero or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = cache.item(in.readString());
                item.fileName = in.readString();
                item.status = DownloadStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.completed = in.readInt() != 0;
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

/*
 * Declares the cache operations keyed by URI string. These are setters for status, progress,
 * completion and local file name, and queries that read them back. It also covers file naming
 * within the cache folder and a single status listener. AudioCacheMap implements it.
 */
package com.quadeza.music2018;

public interface CacheStore {
    void setStatus(String uri, DownloadStatus downloadStatus);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, DownloadStatus downloadStatus);

    DownloadStatus getStatus(String uri);

    void setCompleted(String uri, boolean completed);

    String getDirectory();

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    void setLocalPath(String uri, String localFilename);

    String getFileName(String uri);

    String createFileName(String uri);

    String getFilePath(String uri);

    void setListener(CacheListener listener);
}

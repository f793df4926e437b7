package com.quadeza.music2018;

public interface CacheStore {
    void setStatus(String filename, DownloadStatus downloadStatus);

    void setProgress(String filename, int progress);

    void setProgressStatus(String filename, int progress, DownloadStatus downloadStatus);

    DownloadStatus getStatus(String filename);

    void setCompleted(String filename, boolean completed);

    String getDirectory();

    CacheItem getItem(String filename);

    boolean hasItem(String filename);

    boolean isCached(String filename);

    void setLocalPath(String filename, String localFilename);

    String getFileName(String filename);

    String createFileName(String uri);

    String getFilePath(String filename);

    void setListener(CacheListener listener);
}

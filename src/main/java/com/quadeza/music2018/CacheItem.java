/*
 * Mutable record of one URI's cache entry; its defaults describe a URI with nothing downloaded,
 * and one shared instance stands for absent items.
 */
package com.quadeza.music2018;

public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Empty rather than null, so getFilePath can test its length.
     */
    String fileName = "";
    DownloadStatus status = DownloadStatus.NONE;
    int progress;
    boolean completed;

    public static CacheItem empty() {
        return EMPTY;
    }
}

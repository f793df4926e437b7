/*
 * States of a URI's download; NONE is the default for unknown URIs, and READY is what a URI
 * returns to after its file is deleted.
 */
package com.quadeza.music2018;

public enum DownloadStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}

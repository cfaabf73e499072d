// Stand-in for PRDownloader: the state of a download.
package com.downloader;

public enum Status {
    QUEUED, RUNNING, PAUSED, COMPLETED, CANCELLED, UNKNOWN
}

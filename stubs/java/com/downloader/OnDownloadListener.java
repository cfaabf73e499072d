// Stand-in for PRDownloader: completion or failure of a download, called on the main thread.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();
    void onError(Error error);
}

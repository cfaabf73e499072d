// Stand-in for PRDownloader: a download callback, called on the main thread.
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}

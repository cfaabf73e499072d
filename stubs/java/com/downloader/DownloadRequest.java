// Stand-in for PRDownloader: one download, done over HTTP(S) on a background thread into
// dirPath/fileName; its callbacks run on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private final String url, dirPath, fileName;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResume;
    /**
     * onPause and onCancel are kept by their setters but never called in this stub, unlike
     * PRDownloader, which calls them when a download is paused or cancelled.
     */
    private OnPauseListener onPause;
    private OnCancelListener onCancel;
    private OnProgressListener onProgress;
    private OnDownloadListener onDownload;
    private int id;
    volatile Status status = Status.QUEUED;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener l) { onStartOrResume = l; return this; }

    public DownloadRequest setOnPauseListener(OnPauseListener l) { onPause = l; return this; }

    public DownloadRequest setOnCancelListener(OnCancelListener l) { onCancel = l; return this; }

    public DownloadRequest setOnProgressListener(OnProgressListener l) { onProgress = l; return this; }

    public int start(OnDownloadListener listener) {
        onDownload = listener;
        id = PRDownloader.NEXT_ID.getAndIncrement();
        PRDownloader.REQUESTS.put(id, this);
        run(false);
        return id;
    }

    // Runs the transfer; when part of the file is on disk already (resume), asks for the rest.
    void run(boolean resume) {
        status = Status.RUNNING;
        if (onStartOrResume != null) main.post(onStartOrResume::onStartOrResume);
        new Thread(() -> {
            File file = new File(dirPath, fileName);
            try {
                new File(dirPath).mkdirs();
                long done = resume && file.exists() ? file.length() : 0;
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (done > 0) conn.setRequestProperty("Range", "bytes=" + done + "-");
                int code = conn.getResponseCode();
                if (code >= 400) {
                    fail(new Error(true, false, "HTTP " + code));
                    return;
                }
                if (code != HttpURLConnection.HTTP_PARTIAL) done = 0;
                long length = conn.getContentLengthLong();
                long total = length < 0 ? -1 : done + length;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buf = new byte[8192];
                    int n, lastPercent = -1;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : -1;
                        if (onProgress != null && percent >= 0 && percent != lastPercent) {
                            lastPercent = percent;
                            Progress p = new Progress(done, total);
                            main.post(() -> onProgress.onProgress(p));
                        }
                    }
                }
                status = Status.COMPLETED;
                main.post(() -> { if (onDownload != null) onDownload.onDownloadComplete(); });
            } catch (IOException e) {
                fail(new Error(false, true, e.toString()));
            }
        }).start();
    }

    private void fail(Error error) {
        PRDownloader.REQUESTS.remove(id);
        status = Status.UNKNOWN;
        main.post(() -> { if (onDownload != null) onDownload.onError(error); });
    }
}

// Stand-in for PRDownloader: what PRDownloader.download returns; build() makes the request.
package com.downloader;

public class DownloadRequestBuilder {
    private final String url, dirPath, fileName;

    DownloadRequestBuilder(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest build() { return new DownloadRequest(url, dirPath, fileName); }
}

// Stand-in for FFmpegAndroid: the result of loadBinary, no-ops for the app to override.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onSuccess() {}
    public void onFailure() {}
}

// Stand-in for FFmpegAndroid: runs the machine's ffmpeg (on PATH), one command at a time, on a
// background thread; its output lines are progress and its exit code success or failure.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FFmpeg {
    private static FFmpeg instance;
    private final AtomicBoolean running = new AtomicBoolean();

    private FFmpeg() {}

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    // Succeeds when `ffmpeg -version` exits with 0; the handler is called on the caller's thread.
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        boolean ok;
        try {
            Process p = new ProcessBuilder("ffmpeg", "-version")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            ok = p.waitFor() == 0;
        } catch (Exception e) {
            ok = false;
        }
        if (ok) handler.onSuccess(); else handler.onFailure();
    }

    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (!running.compareAndSet(false, true)) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
        args.addAll(Arrays.asList(cmd));
        new Thread(() -> {
            handler.onStart();
            StringBuilder output = new StringBuilder();
            int exit;
            try {
                Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
                p.getOutputStream().close();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        output.append(line).append('\n');
                        handler.onProgress(line);
                    }
                }
                exit = p.waitFor();
            } catch (Exception e) {
                output.append(e).append('\n');
                exit = -1;
            }
            // Free before the result, so a command started from onSuccess is accepted.
            running.set(false);
            if (exit == 0) handler.onSuccess(output.toString()); else handler.onFailure(output.toString());
            handler.onFinish();
        }).start();
    }
}

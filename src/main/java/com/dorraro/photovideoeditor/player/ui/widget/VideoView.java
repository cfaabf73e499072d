/*
 * Wraps one MediaPlayer that draws into this SurfaceView and reports prepare and completion
 * through its own two listener interfaces. The player and the surface can appear in either order:
 * initPlayer attaches the display if the surface already exists, surfaceCreated attaches it if the
 * player already exists, and surfaceDestroyed detaches it. A caller runs initPlayer, then
 * setVideoURI, then start once onPrepared fires, and release at the end. When the video reports
 * its size, the view measures itself again to fit that aspect ratio inside its bounds.
 */
package com.dorraro.photovideoeditor.player.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorraro.photovideoeditor.utils.Logger;

import java.io.IOException;

/**
 * Plays a video with a MediaPlayer on a SurfaceView, sized to the video's aspect ratio inside the
 * space it is given. initPlayer makes the player; release frees it.
 */
public class VideoView extends SurfaceView {

    private static final String TAG = "VideoView";

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    /**
     * Null before initPlayer and after release; the playback methods use it without a null check,
     * so they need a live player.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    /**
     * Both stay 0 until the player reports a size, which makes onMeasure skip the aspect fit.
     */
    private int videoWidth;
    private int videoHeight;

    public VideoView(Context context) {
        super(context);
        getHolder().addCallback(surfaceCallback);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(surfaceCallback);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Kept so that a player made later in initPlayer can still attach to this surface.
            surfaceHolder = holder;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Detaching stops the player from drawing into a surface that no longer exists.
            surfaceHolder = null;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };

    public void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            // Triggers onMeasure again with the new size, so the view reshapes as soon as the size
            // is known.
            requestLayout();
        });
        // Handled here, so a playback error does not also count as a completion.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Logger.warn(TAG, "Playback error " + what + " / " + extra);
            return true;
        });
        // Covers the case where the surface was created before the player.
        if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    public void setVideoURI(Uri uri) {
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // Preparation runs in the background; start is only valid after onPrepared fires, not
            // straight after this call.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // On a bad source the failure is only logged, so onPrepared never fires for this URI.
            Logger.warn(TAG, "Cannot play " + uri + ": " + e.getMessage());
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        // Only pauses while playing, so a pause before start or after completion makes no call on
        // the player.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void restart() {
        // Seeking to 0 before start replays from the beginning, including after the clip has
        // completed.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }

    public void stopPlayback() {
        mediaPlayer.stop();
    }

    public void release() {
        mediaPlayer.release();
        // Cleared so surface callbacks that follow skip the released player.
        mediaPlayer = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no video size yet, the default size is the measure spec's size, or 0 when the spec
        // is unspecified.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Fit the video inside the given space, keeping its aspect ratio.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                // The video is relatively taller than the space, so the width shrinks to match the
                // height instead.
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}

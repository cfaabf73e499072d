/*
 * Plays the video file named by the "path" extra full screen and in a loop, and offers WhatsApp,
 * Facebook, generic share and delete buttons for it. It reuses the theme preview layout: that
 * layout's back, WhatsApp, share and create buttons are hidden and the ll_icon row is shown
 * instead. The static helpers find the Activity behind a Context for applyFullScreen. Here
 * fullScreen gates hiding the action bar and hideActionBar gates the full-screen window flag.
 */
package com.dorraro.photovideoeditor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.player.ui.widget.VideoView;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.Constants;
import com.dorraro.photovideoeditor.utils.FacebookAdManager;
import com.dorraro.photovideoeditor.utils.Logger;

import java.io.File;

public class FullScreenActivityMy extends AppCompatActivity {

    private VideoView videoView;
    private ImageView whatsappButton, facebookButton, moreButton, deleteButton;
    /**
     * Stays null when the "path" extra is absent; the player and every button use it as given.
     */
    private String videoPath;

    public static boolean fullScreen = true;

    public static boolean hideActionBar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_video_full);
        applyFullScreen(this);
        if (AdmobHelper.canShowInterstitial) {
            FacebookAdManager.showInterstitialAd(this);
        }

        if (getIntent().hasExtra("path")) {
            videoPath = getIntent().getStringExtra("path");

        }

        ImageView backButton = findViewById(R.id.imgBack);
        ImageView topWhatsappButton = findViewById(R.id.imgWhatsappp);
        ImageView shareButton = findViewById(R.id.imgShare);
        ImageView createButton = findViewById(R.id.imgCreate);
        LinearLayout header = findViewById(R.id.ll_icon);
        // The top buttons in the shared layout belong to the theme preview, so they are hidden and
        // this screen's own ll_icon row is shown.
        backButton.setVisibility(View.GONE);
        topWhatsappButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
        header.setVisibility(View.VISIBLE);

        whatsappButton = findViewById(R.id.imgWhatsapp);
        facebookButton = findViewById(R.id.imgFb);
        moreButton = findViewById(R.id.imgMore);
        deleteButton = findViewById(R.id.imgDelete);

        videoView = findViewById(R.id.mVideoView);
        videoView.initPlayer();
        videoView.setVideoURI(Uri.parse(videoPath));
        Logger.debug("mVideoUrl", "In.." + videoPath);
        // Playback starts once the video is prepared and restarts at the end, so it loops until
        // the screen closes.
        videoView.setOnPreparedListener(() -> videoView.start());
        videoView.setOnCompletionListener(() -> videoView.restart());
        setupListeners();
    }

    /**
     * Prefers an AppCompatActivity, then any Activity. If neither is found, getActivity returns
     * null and the getWindow call throws NullPointerException.
     */
    public static Window getWindow(Context context) {

        if (getAppCompatActivity(context) != null) {

            return getAppCompatActivity(context).getWindow();

        } else {

            return getActivity(context).getWindow();
        }
    }

    /**
     * Unwraps only the support ContextThemeWrapper, recursing on its base context; any other
     * context yields null.
     */
    public static AppCompatActivity getAppCompatActivity(Context context) {
        if (context == null) {

            return null;

        } else if (context instanceof AppCompatActivity) {

            return (AppCompatActivity) context;

        } else if (context instanceof ContextThemeWrapper) {

            return getAppCompatActivity(((ContextThemeWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * Recurses through ContextWrapper layers. Activity is checked first because it is itself a
     * ContextWrapper.
     */
    public static Activity getActivity(Context context) {

        if (context
                == null) {

            return null;

        } else if (context instanceof Activity) {

            return (Activity) context;

        } else if (context instanceof ContextWrapper) {

            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * Hiding the action bar needs an AppCompatActivity behind context. The window flag step falls
     * back to any Activity through getWindow.
     */
    @SuppressLint("RestrictedApi")
    public static void applyFullScreen(Context context) {

        if (fullScreen && getAppCompatActivity(context) != null) {

            ActionBar actionBar =
                    getAppCompatActivity(context).getSupportActionBar();

            if (actionBar != null) {

                actionBar.setShowHideAnimationEnabled(false);

                actionBar.hide();
            }
        }

        if (hideActionBar) {
            getWindow(context).
                    setFlags(WindowManager.LayoutParams
                                    .FLAG_FULLSCREEN,
                            WindowManager.LayoutParams
                                    .FLAG_FULLSCREEN);
        }
    }

    /**
     * Must run after onCreate has found the four ImageViews. WhatsApp and Facebook share only when
     * their package is installed, and show a toast otherwise. More shares with a null package.
     */
    private void setupListeners() {
        whatsappButton.setOnClickListener((View v) -> {
            if (AppUtils.isPackageInstalled(FullScreenActivityMy.this, Constants.WHATSAPP_PACKAGE)) {
                AppUtils.shareFileToApp(FullScreenActivityMy.this, Constants.WHATSAPP_PACKAGE, videoPath);
            } else {
                Toast.makeText(FullScreenActivityMy.this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
            }

        });
        facebookButton.setOnClickListener((View v) -> {
            if (AppUtils.isPackageInstalled(FullScreenActivityMy.this, Constants.FACEBOOK_PACKAGE)) {
                AppUtils.shareFileToApp(FullScreenActivityMy.this, Constants.FACEBOOK_PACKAGE, videoPath);
            } else {
                Toast.makeText(FullScreenActivityMy.this, "Facebook is not installed", Toast.LENGTH_SHORT).show();
            }
        });
        deleteButton.setOnClickListener((View v) -> {
            // The screen closes only if the file existed and was deleted; otherwise the tap has no
            // visible effect.
            File file = new File(videoPath);
            if (file.exists()) {
                if (file.delete()) {
                    Toast.makeText(FullScreenActivityMy.this, "Successfully Delete", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

        });
        moreButton.setOnClickListener((View v) -> {
            AppUtils.shareFileToApp(FullScreenActivityMy.this, null, videoPath);
        });

    }

    /**
     * Setting the field to null after release makes a repeated call do nothing.
     */
    private void releasePlayer() {
        Logger.debug("ExoMediaPlayer", "Release Player");
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release();
            videoView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("ExoMediaPlayer", "onDestroy");
        releasePlayer();
    }

    /**
     * Only pauses here; the player is released in onDestroy.
     */
    @Override
    protected void onPause() {
        Logger.info("ExoMediaPlayer", "onPause");
        super.onPause();
        videoView.pause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}

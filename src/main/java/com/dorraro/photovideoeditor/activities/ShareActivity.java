/*
 * Plays a finished video on a loop and lets the user send that file to WhatsApp, Facebook,
 * Instagram or a general share call. onCreate sets the layout, loads a banner ad and shows an
 * interstitial only while AdmobHelper.canShowInterstitial is set. It then wires the back and home
 * buttons and calls initViews, which reads the "path" extra into videoPath. videoPath is shared by
 * the player and all four share handlers. Leaving the screen always goes through onBackPressed,
 * which relaunches MainActivity as a fresh task; onPause pauses playback and onDestroy releases
 * the player.
 */
package com.dorraro.photovideoeditor.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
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

public class ShareActivity extends AppCompatActivity {

    /**
     * Set to null by releasePlayer once the player has been stopped and released.
     */
    private VideoView videoView;

    private ImageView whatsappButton, facebookButton, instagramButton, moreButton;

    /**
     * Comes from the launching intent's "path" extra and stays null when that extra is absent.
     */
    private String videoPath;

    /**
     * Back and home both go through onBackPressed, so both end in the cleared-task relaunch of
     * MainActivity.
     */
    private void setupBackButtons() {
        ImageView backButton = findViewById(R.id.imgBack);
        ImageView homeButton = findViewById(R.id.imgHome);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initViews() {
        // The path must be read before the player is set up, because setVideoURI parses it
        // straight away.
        if (getIntent().hasExtra("path")) {
            videoPath = getIntent().getStringExtra("path");
        }
        whatsappButton = findViewById(R.id.imgWhatsapp);
        facebookButton = findViewById(R.id.imgFb);
        instagramButton = findViewById(R.id.imgInsta);
        moreButton = findViewById(R.id.imgMore);
        videoView = findViewById(R.id.mVideoView);
        videoView.initPlayer();
        videoView.setVideoURI(Uri.parse(videoPath));
        Logger.log("mVideoUrl", "In.." + videoPath);
        // Playback starts only once the player reports it is prepared, not right after the URI is
        // set.
        videoView.setOnPreparedListener(() -> videoView.start());
        // Restarting on completion makes the video loop until the screen is paused or destroyed.
        videoView.setOnCompletionListener(() -> videoView.restart());
        setupShareButtons();
    }

    /**
     * Each named-app button checks that the package is installed before sharing and shows a short
     * toast otherwise.
     */
    private void setupShareButtons() {
        whatsappButton.setOnClickListener(view -> {
            if (AppUtils.isPackageInstalled(this, Constants.WHATSAPP_PACKAGE)) {
                AppUtils.shareFileToApp(this, Constants.WHATSAPP_PACKAGE, videoPath);
            } else {
                Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
            }
        });
        facebookButton.setOnClickListener(view -> {
            if (AppUtils.isPackageInstalled(this, Constants.FACEBOOK_PACKAGE)) {
                AppUtils.shareFileToApp(this, Constants.FACEBOOK_PACKAGE, videoPath);
            } else {
                Toast.makeText(this, "Facebook is not installed", Toast.LENGTH_SHORT).show();
            }
        });
        instagramButton.setOnClickListener(view -> {
            if (AppUtils.isPackageInstalled(this, Constants.INSTAGRAM_PACKAGE)) {
                AppUtils.shareFileToApp(this, Constants.INSTAGRAM_PACKAGE, videoPath);
            } else {
                Toast.makeText(this, "Instragam is not installed", Toast.LENGTH_SHORT).show();
            }
        });
        // This button passes no package name and skips the install check.
        moreButton.setOnClickListener(view -> AppUtils.shareFileToApp(this, null, videoPath));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // The layout must be set before any findViewById call below, including the banner
        // container.
        setContentView(R.layout.activity_share);
        FacebookAdManager.loadBannerAd(this, findViewById(R.id.bannerAds));
        if (AdmobHelper.canShowInterstitial) {
            FacebookAdManager.showInterstitialAd(this);
        }
        setupBackButtons();
        initViews();
    }

    /**
     * Stops and releases the video player.
     */
    private void releasePlayer() {
        Logger.log("ExoMediaPlayer", "Release Player");
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release();
            videoView = null;
        }
    }

    @Override
    protected void onPause() {
        Logger.debug("ExoMediaPlayer", "onPause");
        super.onPause();
        // Only pauses here; the player is released in onDestroy.
        videoView.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The task is cleared with NEW_TASK | CLEAR_TASK, so MainActivity becomes the only
        // activity and back from it does not return here.
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("ExoMediaPlayer", "onDestroy");
        // Releases the player after the base class teardown; the null check in releasePlayer skips
        // this if it already ran.
        releasePlayer();
    }

}

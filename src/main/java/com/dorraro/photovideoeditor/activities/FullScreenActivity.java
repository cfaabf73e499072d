/*
 * Plays a theme's preview video full screen and, from its create, share and WhatsApp buttons,
 * either uses the theme's unpacked folder under the themes directory or first downloads and
 * unpacks the theme's password-protected zip. onCreate reads the NotificationData passed as the
 * "mList" extra, sets up the player and the buttons, and builds the download dialog once through
 * showLoadDialog. When the folder is missing, onClick calls startDownload, which shows that dialog
 * and hands off to downloadEntry. downloadEntry drives PRDownloader, keeps download ids in
 * downloadList, and on completion either shares sample.mp4 or opens ImageSelectActivity with the
 * folder path. The static helpers find the Activity behind a Context so that applyFullScreen can
 * hide the action bar and set the full-screen window flag.
 */
package com.dorraro.photovideoeditor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import net.lingala.zip4j.core.ZipFile;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.player.ui.widget.VideoView;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.Constants;
import com.dorraro.photovideoeditor.utils.FacebookAdManager;
import com.dorraro.photovideoeditor.utils.Logger;

import java.io.File;
import java.util.ArrayList;

public class FullScreenActivity extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Static, so the value is shared by every instance; when true, applyFullScreen hides the
     * support action bar.
     */
    public static boolean hideActionBar = true;
    /**
     * When true, applyFullScreen sets FLAG_FULLSCREEN on the resolved window.
     */
    public static boolean fullScreen = true;

    private ImageView backButton, whatsappButton, shareButton, createButton;
    private VideoView videoView;
    /**
     * The theme shown by this screen, read from the "mList" extra; its zip URL gives the folder
     * name that every button checks for.
     */
    private NotificationData videoItem;
    /**
     * Comes from the optional "isHome" extra; when true, openEntry reports no view.
     */
    private boolean isHome = false;
    /**
     * Built once in onCreate and reused by every startDownload; dialogView holds the progress bar
     * and label that downloadEntry updates.
     */
    private AlertDialog downloadDialog;
    private View dialogView;
    /**
     * Tracking entries whose names carry a suffix and whose download id ties a theme to its
     * PRDownloader request; findItemId and setItemId find entries by name substring.
     */
    private ArrayList<NotificationData> downloadList = new ArrayList<>();

    // Share downloads are tracked with the suffix "S", create downloads with "D".
    private int findItemId(ArrayList<NotificationData> mList, String themeName, boolean isShare) {
        // Matching is by substring and the first hit wins: for theme "Love" with isShare true, the
        // first name containing "LoveS" gives its id. -1 means no tracked download, and
        // downloadEntry passes that -1 straight to PRDownloader.getStatus.
        String postFix = isShare ? "S" : "D";
        for (NotificationData item : mList) {
            if (item.getName() != null && item.getName().contains(themeName + postFix)) {
                return item.getDownloadId();
            }
        }
        return -1;
    }

    /**
     * The action bar step runs only when an AppCompatActivity can be found behind context. The
     * window step does not depend on that, because getWindow falls back to any Activity.
     */
    @SuppressLint("RestrictedApi")
    public static void applyFullScreen(Context context) {

        if (hideActionBar && getAppCompatActivity(context) != null) {

            ActionBar actionBar =
                    getAppCompatActivity(context).getSupportActionBar();

            if (actionBar != null) {

                // With the animation off, hide() takes effect at once.
                actionBar.setShowHideAnimationEnabled(false);

                actionBar.hide();
            }
        }

        if (fullScreen) {
            getWindow(context).
                    setFlags(WindowManager.LayoutParams
                                    .FLAG_FULLSCREEN,
                            WindowManager.LayoutParams
                                    .FLAG_FULLSCREEN);
        }
    }

    /**
     * The percent label in the download dialog. It is a field so that the progress, completion and
     * error callbacks can all write to it, and each downloadEntry call reassigns it.
     */
    TextView textView;

    /**
     * Called from the player's prepared listener, so it runs each time the video becomes ready. It
     * reports a TYPE_VIEW event unless the screen was opened from home or the theme has no video
     * URL.
     */
    private void openEntry(NotificationData item) {
        if (!isHome && item.getVideoUrl() != null) {
            AppUtils.fetchVideoCategory(this, item.getName(), Constants.TYPE_VIEW);
            Logger.debug("ViewEntry_Online", item.getName() + " == " + item.getVideoUrl());
        }
    }

    /**
     * Acts on the tracked download for dItem. A RUNNING download is left alone and a PAUSED one is
     * resumed. Otherwise a new request saves <zip name>.zip into the themes directory, and its id
     * is stored. view must be the inflated dialog layout, and dialog is dismissed when the
     * download completes.
     */
    private void downloadEntry(final NotificationData dItem, View view, final boolean isShare, AlertDialog dialog) {
        ProgressBar progressBar = view.findViewById(R.id.progressShare);
        textView = view.findViewById(R.id.txtProgressShare);
        String downloadPath = AppUtils.getThemesDirectory(this);
        Logger.debug("DownloadVideo", "dirPath" + downloadPath);
        if (dItem.getZipUrl() != null) {
            // A theme that is already downloading is skipped, so a second tap does not start a
            // duplicate request.
            if (Status.RUNNING != PRDownloader.getStatus(findItemId(downloadList, dItem.getName(), isShare))) {
                if (Status.PAUSED == PRDownloader.getStatus(findItemId(downloadList, dItem.getName(), isShare))) {
                    PRDownloader.resume(findItemId(downloadList, dItem.getName(), isShare));
                } else {
                    int itemId = PRDownloader.download(dItem.getZipUrl(), downloadPath, AppUtils.getFileNameWithoutExtension(dItem.getZipUrl()) + ".zip").build().setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(Progress progress) {
                            // The multiplication is done in long to avoid int overflow on large
                            // files: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000
                            // = 25.
                            long progressPercent = progress.currentBytes * 100L / progress.totalBytes;
                            progressBar.setProgress((int) progressPercent);
                            Logger.debug("progressPercent", "=> " + String.valueOf((int) progressPercent) + "%");
                            textView.setText(String.valueOf((int) progressPercent) + "%");
                        }
                    }).start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            textView.setText("100%");
                            File directory = new File(AppUtils.getThemesDirectory(FullScreenActivity.this));
                            File[] files = directory.listFiles();
                            // Each entry of the themes directory is opened as a zip. Any exception
                            // from opening, extracting or deleting is caught and only logged, and
                            // the loop moves on to the next entry.
                            for (File file : files) {
                                String path = file.getAbsolutePath();
                                String fileName = path.substring(path.lastIndexOf("/") + 1);
                                Logger.debug("title", "" + fileName);
                                if (!fileName.equals("") && !fileName.isEmpty()) {
                                    Logger.debug("titleExist", "used" + file.getAbsolutePath());
                                    try {
                                        textView.setText("Done");
                                        ZipFile zipFile = new ZipFile(file.getAbsolutePath() + File.separator);
                                        // The archive is password protected, and the password
                                        // comes from Constants.stringZip().
                                        zipFile.setPassword(Constants.stringZip());
                                        // The contents are written into the themes directory
                                        // itself, next to the archive.
                                        zipFile.extractAll(directory.getAbsolutePath());
                                        File zipFileDelete = new File(file.getAbsolutePath() + File.separator);
                                        // Deleting the archive leaves only the unpacked contents
                                        // in the themes directory.
                                        zipFileDelete.delete();
                                        // This runs inside the loop, so a TYPE_DOWNLOAD event is
                                        // reported for each entry that extracts without error.
                                        AppUtils.fetchVideoCategory(FullScreenActivity.this,
                                                videoItem.getName(), Constants.TYPE_DOWNLOAD);
                                        // zipPath is the folder named after the zip file without
                                        // its extension. The share and create branches below
                                        // run only once that folder exists.
                                        zipPath = AppUtils.getThemesDirectory(FullScreenActivity.this) + File.separator
                                                + AppUtils.getFileNameWithoutExtension(videoItem.getZipUrl());
                                        Logger.debug("finalPath Not available", "In..");
                                    } catch (Exception e) {
                                        Logger.debug("IOException", "In.." + e.getMessage());
                                    }
                                } else {
                                    Logger.debug("titleExist", "not used");
                                }

                            }
                            // The dialog closes whether or not extraction produced the theme
                            // folder.
                            dialog.dismiss();
                            // Without the theme's unpacked folder there is nothing to share or edit.
                            if (zipPath == null || !new File(zipPath).exists()) {
                                Toast.makeText(FullScreenActivity.this, "Downloading Failed Please try again", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (isShare) {
                                // An interstitial is shown first when the ad helper allows one.
                                // sample.mp4 is then shared with a null package, as the plain
                                // share button does.
                                if (AdmobHelper.canShowInterstitial) {
                                    FacebookAdManager.showInterstitialAd(FullScreenActivity.this);
                                }
                                String filePath = zipPath + File.separator + "sample.mp4";

                                AppUtils.shareFileToApp(FullScreenActivity.this, null, filePath);
                            } else {
                                Logger.debug("finalPath", "++++++++++++++++++++++++++++++++++++++");
                                // Uses the same "mList" and "ZipPath" keys as onClick, then
                                // finishes this screen so that going back skips the preview.
                                Intent intent = new Intent(FullScreenActivity.this, ImageSelectActivity.class);
                                intent.putExtra("mList", videoItem);
                                intent.putExtra("ZipPath", zipPath);
                                startActivity(intent);
                                finish();
                                Logger.debug("finalPath", "isExist");
                            }
                            Logger.debug("finalPath", "*********************************************");
                        }


                        @Override
                        public void onError(Error error) {
                            // Clears the label and the bar, and sets the tracked id of every entry
                            // whose name contains the theme name to 0.
                            Toast.makeText(FullScreenActivity.this, "Downloading Failed Please try again", Toast.LENGTH_SHORT).show();
                            textView.setText("");
                            progressBar.setProgress(0);
                            setItemId(downloadList, dItem.getName(), 0);
                        }
                    });
                    // Runs right after start() and before any callback, so later status checks can
                    // find the id. Every entry whose name contains the theme name is updated,
                    // whatever its suffix.
                    setItemId(downloadList, dItem.getName(), itemId);
                }
            }
        } else {
            // A theme without a zip URL only gets this toast.
            Toast.makeText(FullScreenActivity.this, "Your Video Is not Avilable.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches by plain substring and updates every match, so "Love" also updates "LoveS", "LoveD"
     * and "LovelyD".
     */
    private void setItemId(ArrayList<NotificationData> mList, String themeName, int itemId) {
        for (NotificationData item : mList) {
            if (item.getName() != null && item.getName().contains(themeName)) {
                item.setDownloadId(itemId);
            }
        }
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
     * Unwraps only the support ContextThemeWrapper, recursing on its base context. Any other kind
     * of context yields null.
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
     * Unwraps any ContextWrapper recursively. Activity is itself a ContextWrapper, so the Activity
     * check has to come first.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {

            return null;

        } else if (context instanceof Activity) {

            return (Activity) context;

        } else if (context instanceof ContextWrapper) {

            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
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

    /**
     * Inflates dialog_download against the content view without attaching it, builds the dialog
     * without showing it, starts loading a native ad into its placeholder and titles the dialog
     * with the theme. startDownload needs this to have run already.
     */
    public void showLoadDialog(boolean isShow) {
        Logger.debug("LoadDownloadDialog", "in..");
        ViewGroup viewGroup = findViewById(android.R.id.content);
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_download, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.
                Builder
                (this, R.style.CustomAlertDialog);
        builder.setView(dialogView);
        downloadDialog = builder.create();
        FacebookAdManager.loadNativeAd(this, dialogView.findViewById(R.id.fl_adplaceholder));
        TextView txtTitle = dialogView.findViewById(R.id.tv_title);
        txtTitle.setText(videoItem.getTitle());
    }

    /**
     * Shows the shared dialog and appends a tracking entry named theme + "D" with id -1 before
     * downloadEntry looks it up. Each call appends another entry.
     */
    public void startDownload(boolean isShare) {
        downloadDialog.show();
        NotificationData item = new NotificationData();
        item.setName(videoItem.getName() + "D");
        item.setDownloadId(-1);
        downloadList.add(item);
        downloadEntry(videoItem, dialogView, isShare, downloadDialog);
    }

    /**
     * Set by the download completion callback; it stays null until an archive has been extracted
     * on this screen.
     */
    private String zipPath;

    /**
     * Create, share and WhatsApp each build the path as themes directory + zip name without
     * extension, for example <themes>/wedding for .../wedding.zip. They download only when that
     * folder is missing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgCreate) {

            String finalPath = AppUtils.getThemesDirectory(FullScreenActivity.this) + File.separator
                    + AppUtils.getFileNameWithoutExtension(videoItem.getZipUrl());
            File themeFolder = new File(finalPath);
            if (!themeFolder.exists()) {
                startDownload(false);
            } else {
                // The same hand-off as after a finished download.
                Intent intent = new Intent(FullScreenActivity.this, ImageSelectActivity.class);
                intent.putExtra("mList", videoItem);
                intent.putExtra("ZipPath", finalPath);
                startActivity(intent);
                finish();
                Logger.debug("finalPath", "isExist");
            }

        } else if (v.getId() == R.id.imgShare) {
            String finalPath = AppUtils.getThemesDirectory(FullScreenActivity.this) + File.separator
                    + AppUtils.getFileNameWithoutExtension(videoItem.getZipUrl());
            File themeFolder = new File(finalPath);
            if (!themeFolder.exists()) {
                startDownload(true);
            } else {
                // When the folder exists: an optional interstitial, then sample.mp4 is shared with
                // a null package.
                if (AdmobHelper.canShowInterstitial) {
                    FacebookAdManager.showInterstitialAd(this);
                }
                String filePath = finalPath + File.separator + "sample.mp4";
                AppUtils.shareFileToApp(FullScreenActivity.this, null, filePath);
            }
        } else if (v.getId() == R.id.imgBack) {

            onBackPressed();

        } else if (v.getId() == R.id.imgWhatsappp) {
            String finalPath = AppUtils.getThemesDirectory(FullScreenActivity.this) + File.separator
                    + AppUtils.getFileNameWithoutExtension(videoItem.getZipUrl());
            File themeFolder = new File(finalPath);
            // When the folder is missing, this downloads in share mode, just like the share
            // button.
            if (!themeFolder.exists()) {
                startDownload(true);
            } else {
                if (AdmobHelper.canShowInterstitial) {
                    FacebookAdManager.showInterstitialAd(this);
                }
                String filePath = finalPath + File.separator + "sample.mp4";
                AppUtils.shareFileToApp(FullScreenActivity.this, Constants.WHATSAPP_PACKAGE, filePath);
            }
        }
    }

    /**
     * showLoadDialog must run after setContentView and after videoItem is read. A missing "mList"
     * extra makes the toString call throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_video_full);
        applyFullScreen(this);
        videoItem = (NotificationData) getIntent().getSerializableExtra("mList");
        if (getIntent().hasExtra("isHome")) {
            isHome = getIntent().getBooleanExtra("isHome", false);
        }
        Logger.debug("mVideoList", "In.." + videoItem.toString());
        if (AdmobHelper.canShowInterstitial) {
            FacebookAdManager.showInterstitialAd(this);
        }


        String mVideoUrl = videoItem.getVideoUrl();
        backButton = findViewById(R.id.imgBack);
        whatsappButton = findViewById(R.id.imgWhatsappp);
        shareButton = findViewById(R.id.imgShare);
        createButton = findViewById(R.id.imgCreate);
        backButton.setVisibility(View.VISIBLE);
        whatsappButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        createButton.setVisibility(View.VISIBLE);


        videoView = findViewById(R.id.mVideoView);
        backButton.setOnClickListener(this);
        whatsappButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        RelativeLayout rootLayout = findViewById(R.id.layoutRelative);
        videoView.initPlayer();

        ViewCompat.setTransitionName(rootLayout, "detail:header:image");

        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        videoView.setVideoURI(Uri.parse(mVideoUrl));
        Logger.debug("mVideoUrl", "In.." + mVideoUrl);
        // Playback starts only once the source is prepared, and each preparation also reports a
        // view through openEntry.
        videoView.setOnPreparedListener(() -> {
            videoView.start();
            openEntry(videoItem);
        });
        // Restarting on completion loops the preview.
        videoView.setOnCompletionListener(() -> videoView.restart());
        showLoadDialog(false);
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

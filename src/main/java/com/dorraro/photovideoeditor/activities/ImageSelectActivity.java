/*
 * Lets the user fill the image slots of a downloaded video template, crop each picture and render
 * the result with ffmpeg. onCreate reads a decrypted JSON file from the template folder, which
 * gives the image slots, the static assets and an ffmpeg command in which asset names are replaced
 * by full paths. Each slot is filled through the gallery screen and then the crop screen, and the
 * result is stored by index in croppedPaths. The Done button needs every slot filled before it
 * shows the render dialog. With a watermark, rendering runs two ffmpeg passes: the template goes
 * to a cache file, then a watermark is laid over it into storage. Without one, a single pass
 * writes straight to storage after a rewarded video or interstitial closes. A successful render
 * deletes the images directory and opens the share screen, with watermarkMode, createdVideoPath,
 * finalOutputPath and videoLength linking the steps.
 */
package com.dorraro.photovideoeditor.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.adapters.ImageCountAdapter;
import com.dorraro.photovideoeditor.models.ImageItem;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.crop.CropActivity;
import com.dorraro.photovideoeditor.player.ui.widget.VideoView;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.FacebookAdManager;
import com.dorraro.photovideoeditor.utils.Logger;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSelectActivity extends AppCompatActivity implements RewardedVideoAdListener {

    private VideoView videoView;

    private ImageItem selectedImage;

    /**
     * Slot index of the picture being picked or cropped. It is static, so it is shared by every
     * instance of this screen and outlives it. onActivityResult uses it as an index into
     * croppedPaths.
     */
    public static int selectedImageIndex;

    /**
     * Image slots parsed from the template's "image" array, in file order. Each item's name is the
     * token in ffmpegCommand that gets swapped for its cropped path.
     */
    private ArrayList<ImageItem> imagesList = new ArrayList<>();
    /**
     * Static assets from the "static" array, each holding its absolute path under zipPath.
     */
    private ArrayList<ImageItem> staticList = new ArrayList<>();
    /**
     * One entry per image slot, kept parallel to imagesList. An entry is null until that slot's
     * crop result arrives, and the Done button checks for any remaining null.
     */
    private ArrayList<String> croppedPaths = new ArrayList<>();

    /**
     * Gives the seconds within the current minute. For example, 125000 ms is 125 s minus 2 whole
     * minutes (120 s), which gives 5. A negative input such as -5000 ms gives -5, which is clamped
     * to 0.
     */
    public static int millisToSecondsPart(long millis) {
        long remaining = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        return remaining > 0 ? (int) remaining : 0;
    }

    /**
     * Reads a text file line by line and ends every line, the last one included, with '\n'. If an
     * IOException occurs it is only logged, and the method returns whatever was read before it,
     * possibly an empty string.
     */
    private String readFile(String filePath) {
        File file = new File(filePath);
        Logger.debug("yourFilePath", "In." + filePath);
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            br.close();

        } catch (IOException e) {
            Logger.debug("IOException", "In.." + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Cancels the dialog only if it exists and is on screen, so passing null or an already
     * dismissed dialog does nothing.
     */
    public static void dismissIfShowing(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Stores the slot index and item before starting the picker, because onActivityResult and
     * openCrop read them when the result comes back. The picker is asked for a single selection in
     * mode 2, using request code 1.
     */
    public void openGalleryForImage(int position, ImageItem item) {
        selectedImageIndex = position;
        selectedImage = item;
        Logger.info("ChatActivity", "services permission granted");
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("title", "Gallery");
        intent.putExtra("mode", 2);
        intent.putExtra("maxSelection", 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Starts the crop screen for one picked picture and passes the slot item so the crop can use
     * its data. The answer arrives in onActivityResult under request code 100. The cache path
     * built here is only logged.
     */
    private void openCrop(Uri uri) {
        String cacheDirectory = AppUtils.getCacheDirectory(this);

        Logger.debug("getCacheDirectoryPath", "In..=> " + AppUtils.getCacheDirectory(this));
        Logger.debug("stringBuilder", "In..=> " + cacheDirectory + "image_" + selectedImageIndex + ".jpg");
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("mUrl", uri);
        intent.putExtra("mList", selectedImage);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 && data != null) {
                ArrayList<String> result = data.getStringArrayListExtra("result");
                Logger.debug("result..", "" + result);
                // Only a result in "Images" mode goes on to cropping. If several URIs came back,
                // each would open a crop screen for the same selectedImage.
                if (data.getStringExtra("mode").equals("Images")) {
                    for (int i = 0; i < result.size(); i++) {
                        openCrop(Uri.parse(result.get(i)));
                    }
                }
            } else if (requestCode == 100 && data != null) {
                String url = data.getStringExtra("cropUrl");
                Logger.debug("result", "In.." + url);
                // The crop path is written onto the item and into croppedPaths. The adapter is
                // rebuilt so the counter list shows the slot as filled.
                selectedImage.setCropPath(url);
                selectedImage.setCropped(true);
                populateImageCounter();
                // selectedImageIndex must be a valid index into croppedPaths, which onCreate sized
                // to imagesList. Otherwise set throws IndexOutOfBoundsException.
                croppedPaths.set(selectedImageIndex, url);
                Logger.debug("selectionResult", "In.." + croppedPaths.size());
                Logger.debug("selectionResult", "In.." + croppedPaths);
            }
        }
    }

    /**
     * Runs the first render pass. On success, the watermark setting decides the next step: a
     * second overlay pass, or going straight to the share screen with the file this pass wrote.
     * Progress lines from ffmpeg drive the progress bar and subtitle.
     */
    private void runWatermarkCommand(final String[] cmd) {
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onSuccess(String message) {
                    runOnUiThread(() -> {
                        if (watermarkMode) {
                            // The step title moves to "2 of 2" for the overlay pass. The first
                            // pass's output in createdVideoPath becomes input 0, and the final
                            // file goes to a new storage path.
                            progressMainTitle.setText(String.format(getString(R.string.progress_title), 2, 2));
                            File file = new File(createdVideoPath);
                            finalOutputPath = AppUtils.createVideoPathInStorage(ImageSelectActivity.this);
                            // Input 1 is the watermark image. It is scaled to half its width and
                            // height, then placed so its right and bottom edges sit main_w/20
                            // inside the frame. For a 1280-pixel-wide video that is a 64-pixel
                            // margin on both sides, because the vertical offset also uses the
                            // width.
                            String command = "-i " + file.getAbsolutePath() + " -i " + AppUtils.getTempPath(ImageSelectActivity.this, false) + " -filter_complex [1:v]scale=w=iw/2:h=ih/2[watermark_scaled];[0:v][watermark_scaled]overlay=x=main_w-overlay_w-main_w/20:y=main_h-overlay_h-main_w/20 " + finalOutputPath;
                            // The command is split on single spaces, so every path placed into it
                            // must be free of spaces or it becomes several arguments.
                            String[] commandParts = command.split(" ");
                            Logger.debug("commandParts", "In.." + Arrays.toString(commandParts));
                            runCommand(commandParts);
                        } else {
                            // Without a watermark this single pass is the final output. Its
                            // storage path from renderVideo is handed to the share screen, and the
                            // work folder is removed.
                            progressLayout.setVisibility(View.GONE);
                            // Delete Image Directory
                            File delRecursive = new File(AppUtils.getImagesDirectory(ImageSelectActivity.this));
                            AppUtils.deleteRecursive(delRecursive);
                            File file = new File(createdVideoPath);
                            Intent in = new Intent(ImageSelectActivity.this, ShareActivity.class);
                            in.putExtra("path", file.getAbsolutePath());
                            startActivity(in);
                            finish();
                            progressPercent = 0;
                        }
                    });
                    Logger.debug("CreateMyVideoActivity", "SUCCESS with output()   ==> " + message);
                }

                @Override
                public void onFailure(String message) {
                    // On failure only the progress overlay is hidden. The user stays on this
                    // screen and can start again.
                    runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
                    Logger.debug("CreateMyVideoActivity", "FAILED with output ()   ==> ");
                }

                @Override
                @SuppressLint("SetTextI18n")
                public void onProgress(String message) {
                    runOnUiThread(() -> {
                        // Lines without a time= field parse as 0 and so pass this range check.
                        // Lines that yield a value outside 0 to 100 are only logged as warnings.
                        if (0 <= parseProgressPercent(message) && parseProgressPercent(message) <= 100) {
                            Logger.debug("CreateMyVideoActivity", "onProgress()   ==> " + parseProgressPercent(message) + "%");
                            progressBar.setProgress((int) parseProgressPercent(message));
                            if (watermarkMode) {
                                // The subtitle text depends on the pass: the first-pass wording is
                                // used when a watermark pass will follow, and the final wording
                                // otherwise.
                                progressSubTitle.setText(String.format(getString(R.string.progress_title1), new DecimalFormat("##.##").format(parseProgressPercent(message)) + "%"));
                            } else {
                                progressSubTitle.setText(String.format(getString(R.string.progress_title2), new DecimalFormat("##.##").format(parseProgressPercent(message)) + "%"));
                            }
                        } else {
                            Logger.warn("CreateMyVideoActivity", "onProgress() ********************" + (parseProgressPercent(message) + "%") + "********************");
                        }
                    });
                    Logger.debug("Robin_Video => ", "progress : " + message);
                }

                @Override
                public void onStart() {
                    Logger.debug("Robin_Video => ", "Started command : ffmpeg " + cmd);
                }

                @Override
                public void onFinish() {
                    Logger.debug("Robin_Video => ", "Finished command : ffmpeg " + Arrays.toString(cmd));
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            Logger.debug("FFmpegCommandException", "In.." + e.getMessage());
        }
    }

    /**
     * Length of the reference video in whole seconds, set by loadVideoDuration before each render.
     * It is the divisor that parseProgressPercent uses to turn ffmpeg's elapsed time into a
     * percentage.
     */
    private long videoLength;

    /**
     * Pulls the text between "time=" and " bitrate" from an ffmpeg progress line and turns it into
     * a percentage of videoLength. It returns 0 when either marker is missing or the time cannot
     * be parsed.
     */
    private float parseProgressPercent(String progressLine) {
        float percent = 0;

        int timeEndIndex = -1;
        int timeStartIndex = progressLine.indexOf("time=");
        int bitRateStartIndex = progressLine.indexOf(" bitrate");
        if (timeStartIndex != -1 && bitRateStartIndex != -1) {
            timeEndIndex = timeStartIndex + 5;
            String timeTxt = progressLine.substring(timeEndIndex,
                    bitRateStartIndex);
            if (timeTxt != "") {
                try {
                    // Adding a fixed 1970-01-01 date and parsing in UTC makes getTime() equal the
                    // elapsed milliseconds of the time stamp.
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    dt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Logger.debug("SimpleDateFormat", "" + (int) dt.parse("1970-01-01 " + timeTxt).getTime());
                    // Elapsed milliseconds divided by length in seconds, then by 10, is the same
                    // as (ms / 1000) / seconds * 100. For time=00:00:07.00 with videoLength 20:
                    // 7000 / 20 = 350, and 350 / 10 = 35. The divisions are on long values, so the
                    // result is a whole number before it is stored in the float.
                    percent = (int) dt.parse("1970-01-01 " + timeTxt).getTime() / videoLength / 10;
                    Logger.debug("SimpleDateFormat", "percent" + percent + "%");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return percent;
    }

    /**
     * Command for running video
     */
    private void runCommand(final String[] cmd) {
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onSuccess(String message) {
                    runOnUiThread(() -> {
                        progressLayout.setVisibility(View.GONE);
                        File f = new File(createdVideoPath);
                        // The first-pass file is no longer needed once the overlay pass has
                        // written finalOutputPath.
                        f.delete();

                        // Delete Image Directory
                        File delRecursive = new File(AppUtils.getImagesDirectory(ImageSelectActivity.this));
                        AppUtils.deleteRecursive(delRecursive);
                        File file = new File(finalOutputPath);
                        Intent in = new Intent(ImageSelectActivity.this, ShareActivity.class);
                        in.putExtra("path", file.getAbsolutePath());
                        startActivity(in);
                        finish();
                        progressPercent = 0;
                    });
                    Logger.debug("CreateMyVideoActivity", "SUCCESS with output()   ==> " + message);
                }

                @Override
                public void onFailure(String message) {
                    runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
                    Logger.debug("CreateMyVideoActivity", "FAILED with output ()   ==> ");
                }

                @Override
                @SuppressLint("SetTextI18n")
                public void onProgress(String message) {
                    runOnUiThread(() -> {
                        // Same parsing and range check as the first pass, but always with the
                        // final-step subtitle, since this is the last pass.
                        if (0 <= parseProgressPercent(message) && parseProgressPercent(message) <= 100) {
                            Logger.debug("CreateMyVideoActivity", "onProgress()   ==> " + parseProgressPercent(message) + "%");
                            progressBar.setProgress((int) parseProgressPercent(message));
                            progressSubTitle.setText(String.format(getString(R.string.progress_title2), new DecimalFormat("##.##").format(parseProgressPercent(message)) + "%"));
                        } else {
                            Logger.warn("CreateMyVideoActivity", "onProgress() ********************" + (parseProgressPercent(message) + "%") + "********************");
                        }
                    });
                    Logger.debug("Robin_Video => ", "progress : " + message);
                }

                @Override
                public void onStart() {
                    Logger.debug("Robin_Video => ", "Started command : ffmpeg " + cmd);
                }

                @Override
                public void onFinish() {
                    Logger.debug("Robin_Video => ", "Finished command : ffmpeg " + Arrays.toString(cmd));
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            Logger.debug("FFmpegCommandException", "In.." + e.getMessage());
        }
    }

    /**
     * Reads the duration metadata, given in milliseconds, and stores it as truncated whole
     * seconds, so 15800 ms becomes 15. Any failure, such as a missing file or missing metadata, is
     * rethrown unchecked through sneakyThrow.
     */
    private void loadVideoDuration(String videoPath) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            videoLength = TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            retriever.release();
            Logger.info("Robin_Video => ", "onStart: VideoLeng -> " + videoLength);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Shared ffmpeg runner. It is created once in initFfmpeg and used by both render passes.
     */
    private FFmpeg ffmpeg;
    /**
     * Storage path of the watermarked output. It is set only in the watermark branch of the first
     * pass's success handler.
     */
    private String finalOutputPath;
    /**
     * Template folder from the "ZipPath" extra. json.txt, the static assets and the images
     * directory path are all resolved against it.
     */
    private String zipPath;
    /**
     * Path of the first static asset. Its duration is used as the total length when computing
     * render progress.
     */
    private String videoOutputPath;
    /**
     * ffmpeg argument string from the template's "cmd" value. Asset names are replaced first, then
     * slot names. renderVideo adds the encoding options and the output path.
     */
    private String ffmpegCommand;

    /**
     * Creates the ffmpeg instance if needed and loads its binary. A load failure or an unsupported
     * device leads to a dialog that closes the screen. Any other exception is only logged.
     */
    private void initFfmpeg() {
        try {

            if (ffmpeg == null) {
                Logger.info("Robin_Video => ", "ffmpeg : error");
                ffmpeg = FFmpeg.getInstance(this);
            }

            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    showUnsupportedDevice();
                }

                @Override
                public void onSuccess() {
                    Logger.info("Robin_Video => ", "ffmpeg : correct Loaded");
                }

            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDevice();
        } catch (Exception e) {
            Logger.info("Robin_Video => ", "Exception no controlada : " + e);
        }
    }

    /**
     * Non-cancelable alert whose only button finishes the activity, so the user cannot stay on a
     * screen that cannot render.
     */
    private void showUnsupportedDevice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ImageSelectActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                });
        builder.create().show();
    }

    /**
     * Render progress counter. It is reset to 0 when a render starts and after it finishes, and
     * shown in the starting subtitle.
     */
    private int progressPercent;

    private RewardedVideoAd rewardAd;

    /**
     * Requests the next rewarded video for the reward_video unit, using a request that registers a
     * test-device id.
     */
    private void loadRewardAd() {
        rewardAd.loadAd(getString(R.string.reward_video), new AdRequest.Builder().addTestDevice("C219720EFC0EEF220A2F09CFEBA983E9").build());
    }

    /**
     * Set when a reward is earned and read once the ad closes. This splits "reward earned" from
     * "ad closed", since only the close handler starts rendering.
     */
    private boolean rewardPending = false;

    @Override
    public void onRewardedVideoAdLoaded() {
        Logger.debug("RewardVideo", "onRewardedVideoAdLoaded()");
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Logger.debug("RewardVideo", "onRewarded()");
        // Earning the reward turns off the watermark for the render that follows.
        watermarkMode = false;
        rewardPending = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Logger.debug("RewardVideo", "onRewardedVideoAdOpened()");
    }

    @Override
    public void onRewardedVideoStarted() {
        Logger.debug("RewardVideo", "onRewardedVideoStarted()");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Logger.debug("RewardVideo", "onRewardedVideoAdClosed()");
        // A new ad is requested at once so the next watch request may find one loaded.
        loadRewardAd();
        // Only a closed ad that granted a reward starts rendering. Closing it early just hides the
        // overlay, and the flag is cleared so a later close does not render again.
        if (rewardPending) {
            progressLayout.setVisibility(View.VISIBLE);
            rewardPending = false;
            renderVideo();
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        Logger.debug("RewardVideo", "onRewardedVideoCompleted()");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Logger.debug("RewardVideo", "onRewardedVideoAdLeftApplication()");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            Logger.debug("RewardVideo", "REWARD_ERROR_CODE_NO_FILL");
        } else if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
            Logger.debug("RewardVideo", "REWARD_ERROR_CODE_INTERNAL_ERROR");
        } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
            Logger.debug("RewardVideo", "REWARD_ERROR_CODE_INVALID_REQUEST");
        } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
            Logger.debug("RewardVideo", "REWARD_ERROR_CODE_NETWORK_ERROR");
        } else {
            Logger.debug("RewardVideo", "onAdFailedToLoad:" + errorCode);
        }
        // When no rewarded video can be loaded, an AdMob interstitial is preloaded instead. Its
        // onAdClosed handler renders without a watermark.
        loadAdmobInterstitial();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_image_select);
        // An entry interstitial is shown only while the shared cooldown flag allows it.
        if (AdmobHelper.canShowInterstitial) {
            FacebookAdManager.showInterstitialAd(this);
        }
        // Loading the ffmpeg binary starts early so it is ready by the time the user renders.
        initFfmpeg();
        // The "mList" extra must hold a NotificationData, whose video URL is played as the preview
        // loop.
        NotificationData videoItem = (NotificationData) getIntent().getSerializableExtra("mList");
        if (getIntent().hasExtra("ZipPath")) {
            zipPath = getIntent().getStringExtra("ZipPath");
            Logger.debug("path", "In.." + zipPath);
        }
        // json.txt is decrypted through AdmobHelper before parsing. If zipPath was not passed, the
        // path starts with "null" and readFile returns empty text.
        String jsonFile = AdmobHelper.decryptJsonString(readFile(zipPath + File.separator + "json.txt"));
        Logger.debug("jsonFile", "In.." + jsonFile);
        String mVideoUrl = videoItem.getVideoUrl();
        rewardAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener is attached before the first load so every callback reaches this activity.
        rewardAd.setRewardedVideoAdListener(this);
        loadRewardAd();
        facebookInterstitial = new InterstitialAd(this, getString(R.string.fbAdsInter));
        Logger.debug("ADS", "Local_Inter_Local");
        facebookInterstitial.loadAd();
        // The AdMob interstitial gets only its unit here. It is loaded later by
        // loadAdmobInterstitial.
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        admobInterstitial.setAdUnitId(getString(R.string.admob_inter_ads));
        progressLayout = findViewById(R.id.layoutProgress);
        progressMainTitle = findViewById(R.id.txtProgressMainTitle);
        progressSubTitle = findViewById(R.id.txtProgressSubTitle);
        progressBar = findViewById(R.id.progressBar);
        FacebookAdManager.loadNativeAd(this, findViewById(R.id.adLargeView));
        ImageView imgBack = findViewById(R.id.imgBack);
        TextView imgDone = findViewById(R.id.imgDone);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        videoView = findViewById(R.id.mVideoView);
        RelativeLayout container = findViewById(R.id.layoutRelative);
        videoView.initPlayer();
        videoView.setVideoURI(Uri.parse(mVideoUrl));
        Logger.debug("mVideoUrl", "In.." + mVideoUrl);
        // The preview starts as soon as it is prepared and restarts when it finishes, so it plays
        // in a loop.
        videoView.setOnPreparedListener(() -> videoView.start());
        videoView.setOnCompletionListener(() -> videoView.restart());
        // Giving the overlay a click listener makes it clickable, so it takes touches instead of
        // passing them to the views beneath it while it is shown.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug("layoutProgress", "Click");
            }
        });

        /*
         * Parsing Json Object
         * */
        try {
            JSONObject root = new JSONObject(jsonFile);
            JSONArray staticArray = root.getJSONArray("static");
            JSONArray imageArray = root.getJSONArray("image");
            // If any of "static", "image" or "cmd" is missing, a JSONException skips all parsing
            // below, leaving the lists empty.
            ffmpegCommand = root.getString("cmd");

            for (int i = 0; i < imageArray.length(); i++) {
                JSONObject jsonObject = imageArray.getJSONObject(i);
                ImageItem item = new ImageItem();
                // Slot positions are 1-based, while croppedPaths uses 0-based indexes in the same
                // order.
                item.setPosition(i + 1);
                item.setName(jsonObject.getString("name"));
                item.setWidth(jsonObject.getString("width"));
                item.setHeight(jsonObject.getString("height"));
                imagesList.add(item);
                // A null placeholder per slot keeps croppedPaths the same length as imagesList, so
                // set(index) in onActivityResult works.
                croppedPaths.add(null);
            }

            for (int i = 0; i < staticArray.length(); i++) {
                JSONObject jsonObject = staticArray.getJSONObject(i);
                ImageItem item = new ImageItem();
                String path = zipPath + File.separator + jsonObject.getString("name");
                // Reassigned on each pass but always to the first static entry. An empty "static"
                // array leaves it null.
                videoOutputPath = zipPath + File.separator + staticArray.getJSONObject(0).getString("name");
                item.setPath(path);
                Logger.debug("getStatic_name", "Size.." + item.getPath());
                staticList.add(item);
                // String.replace swaps every occurrence of the asset name. A name that also
                // appears inside another token is rewritten there too.
                ffmpegCommand = ffmpegCommand.replace(jsonObject.getString("name"), path);
            }
            Logger.debug("videoPath", "path.." + videoOutputPath);
            Logger.debug("finalCmd", "Size.." + ffmpegCommand);
            Logger.debug("imageLists", "Size.." + imagesList.size());
            Logger.debug("statusLists", "Size.." + staticList.size());
        } catch (JSONException e) {
            Logger.debug("JSONException", "In.." + e.getMessage());
        }
        Logger.debug("selectionResult", "In.." + croppedPaths.size() + " <===> " + imagesList.size());
        imgDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any slot still null means an image has not been cropped yet, so the error dialog
                // is shown instead of the render dialog.
                if (croppedPaths.contains(null)) {
                    showImageErrorDialog();
                } else {
                    showRenderDialog();
                }
            }
        });
        imageCountRecycler = findViewById(R.id.rv_image_count);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        imageCountRecycler.setLayoutManager(layoutManager);
        imageCountRecycler.setNestedScrollingEnabled(false);
        populateImageCounter();
    }

    private LinearLayout progressLayout;
    private TextView progressMainTitle, progressSubTitle;
    private ProgressBar progressBar;

    /**
     * Output path of the first render pass. It goes to the cache when a watermark pass follows and
     * to storage otherwise.
     */
    private String createdVideoPath = null;

    /**
     * Chooses between the two-pass watermarked render and the single-pass render. It starts true
     * and is cleared by the watch button, a reward or an interstitial path.
     */
    private boolean watermarkMode = true;

    /**
     * Non-cancelable notice that a slot is missing a picture. Only its button closes it.
     */
    private void showImageErrorDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image_err);
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        TextView imgWatch = dialog.findViewById(R.id.txt_SelectImage);
        imgWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Pauses the preview, preloads the AdMob fallback and shows the choice between rendering with
     * a watermark now or watching an ad for a clean render.
     */
    private void showRenderDialog() {
        videoView.pause();
        loadAdmobInterstitial();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_render);
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Here the layout attributes are applied after show(). Their WRAP_CONTENT width replaces
        // the MATCH_PARENT set above.
        dialog.show();
        window.setAttributes(layoutParams);

        TextView imgRender = dialog.findViewById(R.id.imgRender);
        TextView imgWatch = dialog.findViewById(R.id.imgWatch);
        // Each slot name in the command is replaced by that slot's cropped path, matched by index.
        // The result is written back to ffmpegCommand and stays for later calls.
        for (int i = 0; i < imagesList.size(); i++) {
            ffmpegCommand = ffmpegCommand.replace(imagesList.get(i).getName(), croppedPaths.get(i));
        }

        Logger.debug("finalCmd", "In.." + ffmpegCommand);
        Logger.debug("getWaterMarkDirPath", "In.." + AppUtils.getTempPath(this, false));

        imgRender.setOnClickListener(view -> {
            // Rendering straight away keeps the watermark, so two ffmpeg passes run.
            watermarkMode = true;
            progressLayout.setVisibility(View.VISIBLE);
            dismissIfShowing(dialog);
            renderVideo();
        });
        imgWatch.setOnClickListener(view -> {
            dismissIfShowing(dialog);

            // The watermark is cleared before the ad, so whichever ad path ends in renderVideo
            // produces the single-pass output.
            watermarkMode = false;
            showRewardedVideo();
        });
    }

    private com.google.android.gms.ads.InterstitialAd admobInterstitial;
    private InterstitialAd facebookInterstitial;

    /**
     * Uses the rewarded video when one is ready. Otherwise it falls back to the interstitial
     * chain, which also ends in a render.
     */
    private void showRewardedVideo() {
        if (rewardAd.isLoaded()) {
            rewardAd.show();
        } else {
            showInterstitialAd();
        }
    }

    /**
     * Shows the Facebook interstitial if it is loaded and the cooldown allows it, and renders
     * after it is dismissed. If it is loaded but the cooldown blocks it, rendering starts at once.
     * If it is not loaded, AdmobHelper.showInterstitial is called, a fresh Facebook ad is
     * requested, and rendering starts at once.
     */
    private void showInterstitialAd() {
        progressLayout.setVisibility(View.VISIBLE);
        if (facebookInterstitial.isAdLoaded()) {
            if (AdmobHelper.canShowInterstitial) {
                // Showing starts a 20000 ms cooldown with 1000 ms ticks and clears the shared
                // flag, so other screens skip their interstitials meanwhile.
                AdmobHelper.adCooldownTimer = new AdmobHelper.AdCooldownTimer(20000, 1000);
                AdmobHelper.adCooldownTimer.start();
                AdmobHelper.canShowInterstitial = false;
                facebookInterstitial.show();
            } else {
                watermarkMode = false;
                renderVideo();
            }
        } else {
            AdmobHelper.showInterstitial();
            facebookInterstitial.destroy();
            facebookInterstitial = null;
            facebookInterstitial = new InterstitialAd(this, getString(R.string.fbAdsInter));
            Logger.debug("ADS", "Local_Inter_Local");
            facebookInterstitial.loadAd();
            progressLayout.setVisibility(View.VISIBLE);
            watermarkMode = false;
            renderVideo();
            // The new ad only loads for a later call; its errors must not render again.
            return;
        }
        // The listener is attached only in the loaded branch. The return above keeps it off the
        // freshly created ad.
        facebookInterstitial.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                Logger.debug("ADS", "Common_Inter_FailedToLoad" + error.getErrorMessage());

                // A Facebook error falls back to a loaded AdMob interstitial, whose close handler
                // renders. With no AdMob ad either, rendering starts directly.
                if (admobInterstitial.isLoaded()) {
                    admobInterstitial.show();
                    Logger.debug("RewardVideo_Inter", "Display");
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    watermarkMode = false;
                    renderVideo();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.debug("ADS", "Common_Inter_AdLoaded");
            }

            @Override
            public void onAdClicked(Ad ad) {
                Logger.debug("ADS", "Common_Inter_AdClosed");
                // A click also requests a new ad on the same object.
                facebookInterstitial.loadAd();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.debug("ADS", "onLoggingImpression" + ad.getPlacementId());
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                super.onInterstitialDisplayed(ad);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // The shown ad is replaced by a new, loading instance for a later call. The render
                // that follows uses the watermarkMode value the watch button already cleared.
                facebookInterstitial.destroy();
                facebookInterstitial = null;
                facebookInterstitial = new InterstitialAd(ImageSelectActivity.this, getString(R.string.fbAdsInter));
                Logger.debug("ADS", "Local_Inter_Local");
                facebookInterstitial.loadAd();
                renderVideo();
            }
        });
    }

    private void loadAdmobInterstitial() {
        // The request is sent before the listener is set, and each call attaches a new listener
        // that replaces the old one.
        admobInterstitial.loadAd(new AdRequest.Builder().addTestDevice("C219720EFC0EEF220A2F09CFEBA983E9").build());
        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.debug("RewardVideo_Inter", "onAdLoaded");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing the interstitial reloads the rewarded video for later and starts a
                // render without the watermark.
                loadRewardAd();
                watermarkMode = false;
                renderVideo();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Load failures are only logged, so the user is left on the render flow with no ad
                // shown.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                    Logger.debug("RewardVideo_Inter", "ADMOB_INTER_ERROR_CODE_NO_FILL");
                } else if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    Logger.debug("RewardVideo_Inter", "ADMOB_INTER_ERROR_CODE_INTERNAL_ERROR");
                } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    Logger.debug("RewardVideo_Inter", "ADMOB_ERROR_CODE_INVALID_REQUEST");
                } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    Logger.debug("RewardVideo_Inter", "ADMOB_INTER_ERROR_CODE_NETWORK_ERROR");
                } else {
                    Logger.debug("RewardVideo_Inter", "ADMOB_onAdFailedToLoad:" + errorCode);
                }
            }
        });
    }

    private RecyclerView imageCountRecycler;

    private void populateImageCounter() {
        // A new adapter is built on every call so the list reflects changed crop paths. The
        // template folder is passed along with the slots.
        ImageCountAdapter adapter = new ImageCountAdapter(this, imagesList, zipPath);
        imageCountRecycler.setAdapter(adapter);
    }

    /**
     * Builds and starts the first ffmpeg pass. The watermark setting picks the output location and
     * the step titles, and the duration is loaded first so progress lines can be turned into
     * percentages.
     */
    private void renderVideo() {
        // runOnUiThread runs the block immediately when already on the UI thread. That lets the
        // lines below read the createdVideoPath it sets.
        runOnUiThread(() -> {
            progressPercent = 0;
            if (watermarkMode) {
                createdVideoPath = AppUtils.createVideoPathInCache(ImageSelectActivity.this);
                progressMainTitle.setText(String.format(getString(R.string.progress_title), 1, 2));
                progressSubTitle.setText(String.format(getString(R.string.progress_title1), progressPercent + "%"));
            } else {
                createdVideoPath = AppUtils.createVideoPathInStorage(ImageSelectActivity.this);
                progressMainTitle.setText(String.format(getString(R.string.progress_title), 1, 1));
                progressSubTitle.setText(String.format(getString(R.string.progress_title2), progressPercent + "%"));
            }
        });

        StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append(ffmpegCommand);
        // Forces yuv420p pixels, copies the audio and re-encodes the video with x264 at CRF 25
        // using the superfast preset. The output path is the last argument.
        cmdBuilder.append(" -pix_fmt yuv420p -c:a copy -c:v libx264 -crf 25");
        cmdBuilder.append(" -preset superfast ");
        cmdBuilder.append(createdVideoPath);

        // The duration of the first static asset is taken as the render's total length. An invalid
        // path throws out of this method before ffmpeg starts.
        loadVideoDuration(videoOutputPath);

        Logger.debug("CreateMyVideoActivity", "Command : " + cmdBuilder.toString() + "\n createdVideo :" + createdVideoPath);

        // Splitting on spaces turns the command into ffmpeg arguments, so no path inside it may
        // contain a space.
        String[] commandParts = cmdBuilder.toString().split(" ");
        Logger.debug("commandParts", "In.." + Arrays.toString(commandParts));
        runWatermarkCommand(commandParts);
    }

    private void releasePlayer() {
        Logger.debug("ExoMediaPlayer", "Release Player");
        // The null check and the reset afterwards make a second call do nothing.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release();
            videoView = null;
        }
    }

    @Override
    protected void onPause() {
        Logger.warn("ExoMediaPlayer", "onPause");
        super.onPause();
        // The preview is paused whenever the screen leaves the foreground and resumes through the
        // player's own calls.
        videoView.pause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.warn("ExoMediaPlayer", "onDestroy");
        // The player is released after the activity is destroyed so it keeps no resources.
        releasePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so any throwable, checked ones included,
        // leaves the method without being declared. The RuntimeException return type lets callers
        // write "throw sneakyThrow(t)" so the compiler sees the path end.
        throw (T) thrown;
    }

}

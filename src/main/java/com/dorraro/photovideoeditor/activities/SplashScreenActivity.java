/*
 * Shows the splash screen, obtains storage permission, then reports device details to a backend
 * and routes the user based on the reply. onCreate sets up crash reporting and the ad SDKs. It
 * registers a receiver that can replace referralCode, then either calls initSplashViews at once or
 * requests permission and calls it from onRequestPermissionsResult once both grants arrive.
 * initSplashViews binds views, shows the version, stores the Firebase instance token in
 * PrefManager and schedules fetchAppConfig after 3 seconds. fetchAppConfig posts encrypted form
 * fields and reads the decrypted JSON "Success" code. That code decides whether the reply's
 * settings are stored and MainActivity opens, the splash stays up, or a close-app panel with a
 * link button is shown.
 */
package com.dorraro.photovideoeditor.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Status;
import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.android.gms.tasks.OnSuccessListener;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.FacebookAdManager;
import com.dorraro.photovideoeditor.utils.Logger;
import com.dorraro.photovideoeditor.utils.NetworkUtils;
import com.dorraro.photovideoeditor.utils.PrefManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * closeAppLayout and splashLayout are always switched in opposite directions by the response
     * handlers.
     */
    private LinearLayout closeAppLayout, splashLayout;
    private TextView mainTitleText, titleText, descriptionText, versionText;
    private Button goButton;
    /**
     * "NA" means no referral has been received; fetchAppConfig compares against it ignoring case
     * and then leaves out the referral field.
     */
    private String referralCode = "NA";
    /**
     * Set only when the activity was started with isFcm true, and passed on to MainActivity in
     * that case.
     */
    private NotificationData notificationData;
    private boolean fromFcm;
    /**
     * Starts at 0 and is reset to 0 on a download error; startDownload checks its status to decide
     * between resume and a new download.
     */
    private int downloadId;
    /**
     * Registered in onCreate and unregistered in onDestroy. It only affects requests built after
     * the broadcast arrives.
     */
    BroadcastReceiver referralReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("PlayReferral", "broadcastReceiver_In----");
            Bundle extras = intent.getExtras();
            referralCode = extras.getString("referral");
            Log.e("PlayReferral", "broadcastReceiver_codea------------" + referralCode);
        }
    };

    /**
     * Does nothing while the download for downloadId is running and resumes it if paused.
     * Otherwise it starts a new download of logoUrl into AppUtils.getTempPath(this, true) as
     * "water1.png" and keeps the returned id.
     */
    private void startDownload(String logoUrl) {
        if (Status.RUNNING != PRDownloader.getStatus(downloadId)) {
            if (Status.PAUSED == PRDownloader.getStatus(downloadId)) {
                PRDownloader.resume(downloadId);
            } else {
                downloadId = PRDownloader.download(logoUrl, AppUtils.getTempPath(this, true), "water1.png")
                        .build()
                        .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                            @Override
                            public void onStartOrResume() {

                            }
                        })
                        .setOnPauseListener(new OnPauseListener() {
                            @Override
                            public void onPause() {

                            }
                        })
                        .setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel() {

                            }
                        })
                        .setOnProgressListener(progress -> {
                            // Bytes are multiplied by 100 as longs before dividing, so small
                            // fractions do not truncate to zero: 512 of 2048 bytes gives 51200 /
                            // 2048 = 25.
                            Logger.debug("Progress", "Progress Image:" + (progress.currentBytes * 100L / progress.totalBytes));
                        })
                        .start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                Logger.log("DownloadVideo", "Download Complete Successfully");
                            }

                            @Override
                            public void onError(Error error) {
                                Logger.debug("DownloadVideo", "Download Video Error : " + error.toString());
                                // On error the id is cleared and the activity is closed.
                                downloadId = 0;
                                finish();
                            }
                        });

            }
        }
    }

    /**
     * OK runs the given listener; Cancel only dismisses the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(SplashScreenActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", null)
                .create().show();

    }

    private void initSplashViews() {
        // Defaults to false when the extra is missing, so notificationData is only read for
        // notification launches.
        fromFcm = getIntent().getBooleanExtra("isFcm", false);
        if (fromFcm) {
            notificationData = (NotificationData) getIntent().getSerializableExtra("mData");
        }
        closeAppLayout = findViewById(R.id.ll_close_app);
        splashLayout = findViewById(R.id.ll_splash);
        mainTitleText = findViewById(R.id.tv_maintitle);
        titleText = findViewById(R.id.tv_title);
        descriptionText = findViewById(R.id.tv_description);
        goButton = findViewById(R.id.btn_go_to_app);
        versionText = findViewById(R.id.tv_version);
        try {
            // The version is shown as "Version <name>"; if the lookup fails the text is left as it
            // was.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(String.format("Version %s", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.log("GetAndroidId", "In.." + AppUtils.getDeviceId(this));
        Logger.log("GetAndroidId", "In.." + Build.BRAND + " MODEL:->" + Build.MODEL);
        // The token arrives asynchronously and is stored under PREF_REGISTRATION_ID, the key
        // fetchAppConfig reads. The listener is tied to this activity's lifecycle.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                PrefManager.getInstance().put("PREF_REGISTRATION_ID", newToken);
                Logger.log("FCMToken", newToken);
            }
        });
        // After the 3000 ms delay, fetchAppConfig uses whatever token is stored by then. If the
        // success listener has not run yet, it sends a previously stored token or none.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchAppConfig();
            }
        }, 3000);
    }

    /**
     * True only when both read and write storage are granted; one missing grant makes it false.
     */
    private boolean hasStoragePermission() {
        int readResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return readResult == PackageManager.PERMISSION_GRANTED && writeResult == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // Request code 107 is the only code handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 107);
    }

    public void fetchAppConfig() {
        // Without a network only a toast is shown; this method does not retry.
        if (NetworkUtils.isNetworkAvailable(this)) {
            Logger.log("GetVideoCategory", "In.");
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY level logs the full request and response bodies, including the encrypted form
            // fields.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // Each of connect, write and read is limited to 30 seconds.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(logging)
                    .build();
            String fcmToken = PrefManager.getInstance().get("PREF_REGISTRATION_ID");

            Logger.log("FirebaseInstanceId", ">>" + fcmToken + "<<");
            FormBody requestBody = null;
            // Four body variants come from two checks: referral is "NA" or not, and a non-empty
            // token exists or not. Every value goes through AdmobHelper.encryptString. For
            // example, referral "NA" with no token sends only Unique_ID, ModelName and BrandName.
            if (referralCode.equalsIgnoreCase("NA")) {
                if (fcmToken != null && !fcmToken.equalsIgnoreCase("")) {
                    requestBody = new FormBody.Builder()
                            .add("Unique_ID", AdmobHelper.encryptString(AppUtils.getDeviceId(this)))
                            .add("FCM", AdmobHelper.encryptString(fcmToken))
                            .add("ModelName", AdmobHelper.encryptString(Build.MODEL))
                            .add("BrandName", AdmobHelper.encryptString(Build.BRAND)).build();
                } else {
                    requestBody = new FormBody.Builder()
                            .add("Unique_ID", AdmobHelper.encryptString(AppUtils.getDeviceId(this)))
                            .add("ModelName", AdmobHelper.encryptString(Build.MODEL))
                            .add("BrandName", AdmobHelper.encryptString(Build.BRAND)).build();
                }
            } else {
                if (fcmToken != null && !fcmToken.equalsIgnoreCase("")) {
                    requestBody = new FormBody.Builder()
                            .add("Unique_ID", AdmobHelper.encryptString(AppUtils.getDeviceId(this)))
                            .add("FCM", AdmobHelper.encryptString(fcmToken))
                            .add("ModelName", AdmobHelper.encryptString(Build.MODEL))
                            .add("BrandName", AdmobHelper.encryptString(Build.BRAND))
                            .add("referral", AdmobHelper.encryptString(referralCode)).build();
                } else {
                    requestBody = new FormBody.Builder()
                            .add("Unique_ID", AdmobHelper.encryptString(AppUtils.getDeviceId(this)))
                            .add("ModelName", AdmobHelper.encryptString(Build.MODEL))
                            .add("BrandName", AdmobHelper.encryptString(Build.BRAND))
                            .add("referral", AdmobHelper.encryptString(referralCode)).build();
                }
            }

            // The form body is sent as a POST to the backend's first-call endpoint.
            Request request = new Request.Builder()
                    .url("http://backend.example/magicaly.ly.woow/APIV2/FirstCall.php?")
                    .post(requestBody)
                    .build();
            Call call = httpClient.newCall(request);
            // OkHttp runs this callback off the main thread, so every view change and toast below
            // is wrapped in runOnUiThread.
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can only be consumed once, so it is read into a string and reused
                    // for logging and decryption.
                    final String responseBody = response.body().string();
                    Logger.log("responseCallback", "" + responseBody);
                    try {
                        // The body is decrypted before JSON parsing. A failed decryption, invalid
                        // JSON or missing "Success" key falls to the outer catch, which shows the
                        // generic error toast.
                        String res = AdmobHelper.decryptString(responseBody);
                        Logger.log("res", "" + res);
                        final JSONObject jsonObject = new JSONObject(res);
                        Logger.log("GetVideoCategory", "onResponse." + res);
                        int statusCode = jsonObject.getInt("Success");
                        // Code 101 stores the reply's settings, starts the logo download and opens
                        // MainActivity.
                        if (statusCode == 101) {
                            runOnUiThread(() -> {
                                closeAppLayout.setVisibility(View.GONE);
                                splashLayout.setVisibility(View.VISIBLE);
                                versionText.setVisibility(View.VISIBLE);
                                try {
                                    // Values are saved one by one, so a missing key throws after
                                    // the earlier ones were stored; the toast is shown and the
                                    // activity stays on the splash.
                                    String currentDate = jsonObject.getString("Date");
                                    PrefManager.getInstance().put("cuntDate", currentDate);
                                    String pref_token = jsonObject.getString("Tkn");
                                    PrefManager.getInstance().put("pref_token", pref_token);
                                    String versionCode = jsonObject.getString("VCode");
                                    PrefManager.getInstance().put("PREF_VERSION_CODE", versionCode);
                                    String versionTitle = jsonObject.getString("VTitle");
                                    PrefManager.getInstance().put("PREF_VERSION_TITLE", versionTitle);
                                    String versionDesc = jsonObject.getString("VDesc");
                                    PrefManager.getInstance().put("PREF_VERSION_DESC", versionDesc);
                                    String Logo = jsonObject.getString("Logo");
                                    PrefManager.getInstance().put("PREF_GET_LOGO", Logo);
                                    Logger.log("WaterMark", "WaterMark:" + Logo);
                                    startDownload(Logo);
                                    final JSONArray jsonArray = jsonObject.getJSONArray("Category");
                                    // The count is saved first, and each entry i goes under
                                    // KEY_CAT_ID+i, KEY_CAT_NAME+i and KEY_CAT_IMAGE+i. Two
                                    // categories give KEY_CAT_ID0 and KEY_CAT_ID1. Keys from a
                                    // longer earlier list are not removed here.
                                    PrefManager.getInstance().put("PREF_CATEGORY_ARRAY", jsonArray.length());
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject innerObject = (JSONObject) jsonArray.get(i);
                                        String catid = innerObject.getString("catid");
                                        String catname = innerObject.getString("catname");
                                        String catimg = innerObject.getString("catimg");
                                        Logger.log("jsonArray...", catid + " <> " + catname);
                                        PrefManager.getInstance().put("KEY_CAT_ID" + i, catid);
                                        PrefManager.getInstance().put("KEY_CAT_NAME" + i, catname);
                                        PrefManager.getInstance().put("KEY_CAT_IMAGE" + i, catimg);
                                    }
                                    // The notification extras are passed on only for notification
                                    // launches; whichFor is always 0 from here.
                                    Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                    if (fromFcm) {
                                        intent.putExtra("isFcm", fromFcm);
                                        intent.putExtra("mData", notificationData);
                                    }
                                    intent.putExtra("whichFor", 0);
                                    startActivity(intent);
                                    // Finishing removes the splash so back from MainActivity does
                                    // not return to it.
                                    finish();
                                } catch (JSONException e) {
                                    Logger.log("GetVideoCategory", "JSONException." + e);
                                    Toast.makeText(SplashScreenActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (statusCode == 102) {
                            runOnUiThread(() -> {
                                closeAppLayout.setVisibility(View.GONE);
                                splashLayout.setVisibility(View.VISIBLE);
                                versionText.setVisibility(View.VISIBLE);
                                try {
                                    String msg = jsonObject.getString("Msg");
                                    Logger.log("msg", "In.." + msg);
                                } catch (JSONException e) {
                                    Logger.log("JSONException", "In.." + e.getMessage());
                                }
                            });
                        } else if (statusCode == 103) {
                            runOnUiThread(() -> {
                                try {
                                    closeAppLayout.setVisibility(View.VISIBLE);
                                    splashLayout.setVisibility(View.GONE);
                                    versionText.setVisibility(View.GONE);
                                    String title = jsonObject.getString("Title");
                                    titleText.setText(title);
                                    String description = jsonObject.getString("Description");
                                    descriptionText.setText(description);
                                    String mainTitle = jsonObject.getString("MainTitle");
                                    mainTitleText.setText(mainTitle);
                                    String btn = jsonObject.getString("Btn");
                                    goButton.setText(btn);
                                    final String appLink = jsonObject.getString("App");
                                    goButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
                                        }
                                    });
                                } catch (JSONException e) {
                                    Logger.log("JSONException", "In.." + e.getMessage());
                                }
                            });
                        } else {
                            runOnUiThread(() -> {
                                Logger.log("msg", "103 In..");
                                Toast.makeText(SplashScreenActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> Toast.makeText(SplashScreenActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // Transport failures such as timeouts end here with the same generic toast.
                    Logger.log("GetVideoCategory", "onFailure." + e.getMessage());
                    runOnUiThread(() -> Toast.makeText(SplashScreenActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show());
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.msg_error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);
        // The ad SDKs and the interstitial load start before the permission check, so they run
        // whichever way the permission turns out.
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        FacebookAdManager.loadInterstitialAd(this);
        AdmobHelper.initInterstitial(this);
        // With permission, setup runs now; otherwise it waits for the result callback below.
        if (hasStoragePermission()) {
            initSplashViews();
        } else {
            requestStoragePermission();
        }
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(referralReceiver, new IntentFilter("referral"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case 107:
                // An empty result array means the request was interrupted; nothing happens then.
                if (grantResults.length > 0) {
                    // Index 0 is read and index 1 is write, matching the order in the requested
                    // array.
                    boolean readGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (readGranted && writeGranted) {
                        Logger.log("Permission", "Permission Granted, Now you can access Read State Permission Data.");
                        initSplashViews();
                    } else {
                        Logger.log("Permission", "Permission Denied, You cannot access Read State Permission Data.");
                        // The dialog appears only when the system asks for a rationale; otherwise
                        // the splash stays without fetching config. OK re-requests with code 107,
                        // which comes back to this method.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                showPermissionDialog("You need to allow access to the permissions", (dialogInterface, i) -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                107);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate.
        unregisterReceiver(referralReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("PlayReferral", "onStart----");
        // Analytics start and stop are reported in onStart and onStop so each visible span is
        // counted.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("PlayReferral", "onStop----");
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}

/*
 * Static helpers that the editor's screens call for loading dialogs, storage paths, sharing, file
 * deletion, package checks and one network request. The external-storage path helpers fall back to
 * the app's internal files directory: getAppDirectory does so when its folder can't be made, and
 * the others do so when storage isn't mounted. The video-path helpers add a timestamped .mp4 name
 * on top of getAppDirectory or getCacheDirectory. fetchVideoCategory reads its token through
 * PrefManager.getInstance(), so a PrefManager must be constructed before it runs. It relies on
 * NetworkHelper for the connectivity check and for the no-internet dialog.
 */
package com.dorraro.photovideoeditor.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.makvidmaker.photovideoeditor.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    /**
     * Read once when the class loads, so it holds the external storage root as it was then; the
     * methods below query Environment again rather than reading this field.
     */
    public static String storageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * Cancels the dialog only if it exists and is showing, then always returns null, so a caller
     * can write dialog = hideDialog(dialog) to drop its reference in the same step.
     */
    public static Dialog hideDialog(Dialog dialog) {
        Logger.info("ShowDialog", ".................Hide");
        if (dialog != null && dialog.isShowing())
            dialog.cancel();
        return null;
    }
    /**
     * Builds a title-less dialog with a transparent background around R.layout.dialog_loading,
     * shows it and returns it; the caller keeps the result to pass to hideDialog later.
     */
    public static Dialog showLoadingDialog(Context context) {
        Logger.debug("ShowDialog", "Show................. 1");
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches can't dismiss it, so only code such as hideDialog
        // closes it.
        dialog.setCancelable(false);
        Logger.debug("ShowDialog", "Show................. 2 ");
        // The window attributes are copied and set to wrap content here, but they are applied only
        // after show(), so the window takes the wrap-content size once it is displayed.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        Logger.debug("ShowDialog", "Show................. 3 ");
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    /**
     * Returns the app cache folder plus a subfolder named by R.string.root_directory, with a
     * trailing separator, which createVideoPathInCache relies on when it appends "Videos"
     * directly.
     */
    public static String getCacheDirectory(Activity context){
        String mediaDir = context.getCacheDir().getAbsolutePath();
        String rootFolder = File.separator + context.getResources().getString(R.string.root_directory);
        File dir = new File(mediaDir + rootFolder);
        if (!dir.exists()) {
            // mkdir makes one level only, which is enough because getCacheDir() already provides
            // the parent.
            dir.mkdir();
        }
        return dir.getAbsolutePath() + File.separator;
    }

	// Returns the temp folder itself when folderPath is true, otherwise the watermark image path inside it.
	public static  String getTempPath(Activity mContext,boolean folderPath) {
		String tempPath = "";
		// When storage isn't mounted, the internal files directory is returned whichever value
		// folderPath has, so callers get a folder even when they asked for the image path.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			tempPath = Environment.getExternalStorageDirectory()
					+ "/.MagicVideo/.temp/";

			File dir = new File(tempPath);
			if (!dir.exists()) {
				if (dir.mkdirs()) {
					Logger.info("SingleVideoEditActivity", "Folder Created :" + tempPath);
				}
			}

			// Only a path is formed here; no file is created or checked, so the returned
			// water1.png path may not exist yet.
			File file = new File(tempPath, "water1.png");
			if(folderPath) {
				// getAbsolutePath drops the trailing slash, so the folder comes back as
				// .../.MagicVideo/.temp.
				tempPath = dir.getAbsolutePath();
			}
			else{
				tempPath = file.getAbsolutePath();
			}
		} else {
			tempPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath();
		}
		return tempPath;
	}

    public static String getFileNameWithoutExtension(String videoPath)
    {
        // Takes the text after the last '/' and then cuts at the last '.', e.g.
        // "/sdcard/a/clip.v1.mp4" gives "clip.v1.mp4" and then "clip.v1".
        String mFolderName = videoPath.substring(videoPath.lastIndexOf('/') + 1, videoPath.length());
        // A name with no '.' makes lastIndexOf return -1, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        mFolderName = mFolderName.substring(0, mFolderName.lastIndexOf('.'));
        Logger.debug("FolderName",">>:"+mFolderName);
        return mFolderName;
    }

    /**
     * Posts the effect id and source, with the stored token, to the list endpoint and only logs
     * the reply; nothing is handed back to the caller.
     */
    public static void fetchVideoCategory(final Activity activity, final String effectID, final String effectSrc)

    {
        // A null id, or "NA" in any letter case, skips the request with no dialog or log.
        if (effectID != null && !effectID.equalsIgnoreCase("NA"))
        {
            if (NetworkHelper.isNetworkAvailable(activity))
            {
                Logger.info("GetVideoCategory", "In.");
                OkHttpClient mClient = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).
                        readTimeout(30L, TimeUnit.SECONDS).build();
                // getInstance() gives null until some PrefManager has been constructed, so calling
                // this earlier fails here with a NullPointerException.
                String mToken = PrefManager.getInstance().get("pref_token");
                // Each form value goes through AdmobHelper.encryptString before it is sent.
                FormBody mFormBody = new FormBody.Builder()
                        .add("Tkn", AdmobHelper.encryptString(mToken))
                        .add("EffectID", AdmobHelper.encryptString(effectID))
						.add("EffectSrc", AdmobHelper.encryptString(effectSrc))
                        .build();
                Request mRequest = new Request.Builder()
                        .url("https://videoapi.example/APIV2/MainListSrc.php?")
                        .post(mFormBody)
                        .build();
                // enqueue returns at once, and OkHttp runs the callbacks on its own background
                // thread, so they must not touch views without posting to the main thread.
                mClient.newCall(mRequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.info("GetVideoCategory", "onFailure." + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // string() reads and closes the body, so the body can be consumed only
                        // once.
                        Logger.info("responseCallback", "" + response.body().string());
                    }
                });
            }
            else
            {
                // That dialog's OK button finishes the activity.
                NetworkHelper.showNoInternetDialog(activity);
            }
        }
    }
    /**
     * Sends the file at filePath through ACTION_SEND, with the app name as subject and a share
     * message as text. It targets one app when packageName is set, or any app that accepts the
     * intent when packageName is null.
     */
    public static void shareFileToApp(Context activity, String packageName,String filePath){
        File fileWithinMyDir = new File(filePath);
        if(fileWithinMyDir.exists()) {
            // R.string.share_msg must hold two %s slots, filled with the app name and a store link
            // built from this app's package name.
            String shareMsg = String.format(activity.getString(R.string.share_msg),
                    activity.getString(R.string.app_name),
                    "https://play.google.com/store/apps/details?id="+activity.getPackageName());
            // A content URI from the app's FileProvider, which the target may read through the
            // grant flag below.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", fileWithinMyDir);
            Intent share = new Intent(Intent.ACTION_SEND);
            // The wildcard type lets any receiving app match, whatever the file's real format.
            share.setType("*/*");
            if (packageName != null) {
                share.setPackage(packageName);
            }
            // Without this flag the receiver couldn't open the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));

            share.putExtra(Intent.EXTRA_TEXT, shareMsg);

            try {
                activity.startActivity(share);
            } catch (ActivityNotFoundException e) {
                // The toast names the missing app when packageName matches one of two known
                // package constants, and says App not found otherwise, including when packageName
                // is null.
                if (packageName != null && packageName.equalsIgnoreCase(Constants.FACEBOOK_PACKAGE)) {
                    Toast.makeText(activity, "Please install Facebook App", Toast.LENGTH_LONG).show();
                } else if (packageName != null && packageName.equalsIgnoreCase(Constants.WHATSAPP_PACKAGE)) {
                    Toast.makeText(activity, "Please install WhastApp App", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "App not found", Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
            }
        }
        else{
            // A missing file only shows this toast; no intent is sent.
            Toast.makeText(activity, "Something went wrong...!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes depth-first: children go before their folder because File.delete removes a folder
     * only when it is empty.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that isn't installed, and that is
     * turned into false.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        PackageManager pm = ctx.getPackageManager();
        try{
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return true;
        }catch(PackageManager.NameNotFoundException e){
            return false;
        }
    }

    /**
     * Returns a new .mp4 path under getAppDirectory()/Videos, named from the current time; the
     * folder is created but the file isn't.
     */
    public static String createVideoPathInStorage(Activity activity)
    {
        String mVideoPath = getAppDirectory(activity)+ File.separator+"Videos";
        File dir = new File(mVideoPath);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                Logger.info("SingleVideoEditActivity", "Folder Created :" + mVideoPath);
            }
        }
        // The pattern runs from year down to milliseconds (SS pads them to at least two digits),
        // so two calls in the same millisecond give the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.getDefault()).format(new Date());
        mVideoPath = mVideoPath+"/Magicly_"+timeStamp+".mp4";
        return mVideoPath;
    }

    public static String getDeviceId(Context mContext)
    {
        // Returns ANDROID_ID and logs it together with brand, model and product.
        String android_id = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
        String deviceInfo = "Device Info......................" +
                "\nBRAND : " + Build.BRAND +
                "\nMODEL : " + Build.MODEL +
                "\nPRODUCT : " + Build.PRODUCT +
                "\nANDROID_ID: " + android_id;
        Logger.debug("Info",deviceInfo);
        return android_id;
    }

    /**
     * Uses the same naming as createVideoPathInStorage, but inside getCacheDirectory(), whose
     * trailing separator lets "Videos" be appended directly.
     */
    public static String createVideoPathInCache(Activity activity)
    {
        String mVideoPath = getCacheDirectory(activity)+"Videos";
        File dir = new File(mVideoPath);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                Logger.info("SingleVideoEditActivity", "Folder Created :" + mVideoPath);
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.getDefault()).format(new Date());
        mVideoPath = mVideoPath+"/Magicly_"+timeStamp+".mp4";
        return mVideoPath;
    }
    public static String getAppDirectory(Context context) {
        // Unlike the other external helpers, this one doesn't check the mount state; a folder that
        // can't be made sends callers to the internal files directory instead.
        File sdcardPath = new File(Environment.getExternalStorageDirectory()+File.separator+context.getString(R.string.directory));
        boolean sdCardDirPresent = true;
        if (!sdcardPath.exists()) {
            sdCardDirPresent = sdcardPath.mkdirs();
        }
        if (sdCardDirPresent) {
            return sdcardPath.getAbsolutePath();
        } else {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
    }

    public static String getThemesDirectory(Activity context) {
        String themeDir = "";
        // Unmounted storage returns the internal files directory itself, with no Themes subfolder,
        // so the fallback here is the same folder the image and video helpers fall back to.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            themeDir = Environment.getExternalStorageDirectory()
                    + "/.MagicVideo/.temp/Themes/";
            File dir = new File(themeDir);
            // mkdirs creates .MagicVideo/.temp too where it is missing. The path is returned
            // either way.
            dir.mkdirs();
            // Returned without the trailing slash, so callers add their own separator.
            themeDir = dir.getAbsolutePath();
        } else {
            themeDir = context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        return themeDir;
    }

    public static String getImagesDirectory(Context context) {
        String imagesDir = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            imagesDir = Environment.getExternalStorageDirectory()
                    + "/.MagicVideo/.temp/Images/";
            File dir = new File(imagesDir);
            // The same mkdirs as the themes folder.
            dir.mkdirs();
            imagesDir = dir.getAbsolutePath();
        } else {
            imagesDir = context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        return imagesDir;
    }

    /**
     * Unlike the two hidden folders above, this one lives under a visible Magic.ly folder; the
     * fallback is again the internal files directory.
     */
    public static String getVideosDirectory(Context context) {
        String videosDir = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            videosDir = Environment.getExternalStorageDirectory()
                    + "/Magic.ly/Videos/";
            File dir = new File(videosDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            videosDir = dir.getAbsolutePath();
        } else {
            videosDir = context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        return videosDir;
    }
}

/*
 * Checks connectivity and shows a blocking dialog when there is none. AppUtils.fetchVideoCategory
 * calls isNetworkAvailable first and calls showNoInternetDialog when it returns false.
 */
package com.dorraro.photovideoeditor.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.makvidmaker.photovideoeditor.R;

public class NetworkHelper {
    /**
     * The dialog can't be dismissed by a back press or an outside touch, so its only way out is
     * OK, which finishes the activity that opened it.
     */
    public static void showNoInternetDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title("No Internet")
                .titleColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .content("Please check internet Connection")
                .contentColor(ContextCompat.getColor(activity, R.color.colorBlack))
                .cancelable(false)
                .positiveText(activity.getResources().getString(android.R.string.ok))
                .positiveColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                })
                .build().show();
    }
    public static boolean isNetworkAvailable(Context ctx) {
        boolean isNetWorkActiveAndConnected = true;
        // A null context returns true without any check.
        if(ctx == null)
            return isNetWorkActiveAndConnected;
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // All three tests must hold: an active network exists, is available and is connected. With
        // no active network, the first test stops the chain before the null result is
        // dereferenced.
        isNetWorkActiveAndConnected = cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected();
        return isNetWorkActiveAndConnected;
    }
}

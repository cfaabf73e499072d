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
     * Shown by fetchVideoCategory when it finds no connection.
     */
    public static void showNoInternetDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .a("No Internet")
                .a(ContextCompat.c(activity, R.color.colorPrimary))
                .b("Please check internet Connection")
                .b(ContextCompat.c(activity, R.color.colorBlack))
                .a(false)
                .c(activity.getResources().getString(android.R.string.ok))
                .c(ContextCompat.c(activity, R.color.colorPrimary))
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void a(MaterialDialog dialog, DialogAction which) {
                        // Pressing the button finishes the calling activity, so the screen that
                        // asked for the network closes.
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                })
                .b().show();
    }
    /**
     * A null context reports true, so callers carry on as if online. Otherwise the active network
     * must exist, be available and be connected.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        boolean isNetWorkActiveAndConnected = true;
        if(ctx == null)
            return isNetWorkActiveAndConnected;
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        isNetWorkActiveAndConnected = cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected();
        return isNetWorkActiveAndConnected;
    }
}

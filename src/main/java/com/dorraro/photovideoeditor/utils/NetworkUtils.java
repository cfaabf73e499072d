/*
 * Reports whether there is an active network that is both available and connected.
 */
package com.dorraro.photovideoeditor.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtils{
    public static boolean isNetworkAvailable(Context context) {
        // With a null context nothing is checked and the result stays true.
        boolean state = true;
        if(context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // All three conditions must hold; a missing active network gives false.
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
                state = true;
            } else {
                state = false;
            }
        }


        return state;
    }
}

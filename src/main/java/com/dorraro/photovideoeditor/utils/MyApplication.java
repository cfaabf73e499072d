/*
 * Sets up the process-wide state when the app starts: installs MultiDex, loads the native library,
 * initializes Firebase, constructs VideoSetup and PrefManager with the application, and turns
 * Logger off.
 */
package com.dorraro.photovideoeditor.utils;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;

public class MyApplication extends Application {
    private MyApplication instance;
    public static final String TAG = MyApplication.class
            .getSimpleName();
    public static int counter = 0;
    public Context appContext;
    public HashMap<Object, Object> cache = new HashMap<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the secondary dex files are available before onCreate or
        // any other class loading.
        MultiDex.install(this);
    }

    static {
        // Runs when the class is initialized; a missing library throws UnsatisfiedLinkError at
        // startup.
        System.loadLibrary("native-lib");
    }



    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        this.appContext = this;

        FirebaseApp.initializeApp(this);

        new VideoSetup(this);
        new PrefManager(this);

     // Logging is turned off here, so Logger calls elsewhere produce no output.
     Logger.setEnabled(false);

    }
}

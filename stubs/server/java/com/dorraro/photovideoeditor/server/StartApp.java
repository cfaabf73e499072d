package com.dorraro.photovideoeditor.server;

import android.support.v7.widget.RecyclerView;

import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (README): the backend stand-in, then the app from its launcher activity up
 * to the main screen, whose views are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(new File("stubs/server/data"));
        try {
            MainActivity main = Phone.launch();
            RecyclerView grid = main.findViewById(R.id.rvVideoList);
            Phone.waitFor("the videos", () -> grid.getAdapter() != null && grid.getChildCount() > 0);
            System.out.println("The main screen shows:\n" + Phone.describe(main.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }
}

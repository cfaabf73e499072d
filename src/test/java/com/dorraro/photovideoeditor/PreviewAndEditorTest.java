/*
 * Drives the template preview and the photo editor, starting from a card tapped on the home grid
 * and served by a stub backend. The roseGarden helper yields the preview intent, which preview()
 * turns into a running activity. From there the tests check the view and download reports to the
 * server, the theme's download and unpacking, and sharing from a local copy. Later tests fill each
 * slot through the gallery and crop screens via cropInto, then render with one of the two dialog
 * buttons through render(). editorWithCrops chains these steps and must run before either render
 * test.
 */
package com.dorraro.photovideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorraro.photovideoeditor.activities.FullScreenActivity;
import com.dorraro.photovideoeditor.activities.GalleryActivity;
import com.dorraro.photovideoeditor.activities.ImageSelectActivity;
import com.dorraro.photovideoeditor.activities.ShareActivity;
import com.dorraro.photovideoeditor.crop.CropActivity;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.server.BackendServer;
import com.dorraro.photovideoeditor.server.Phone;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.Logger;
import com.makvidmaker.photovideoeditor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The preview (FullScreenActivity) and the editor (ImageSelectActivity), entered from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class PreviewAndEditorTest {

    /**
     * The stub backend for one test, started in setUp and stopped in tearDown; its view and
     * download counters are read per item ID.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Any media source reports 2000 ms and no preparation delay, so the preview's sample can
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Interstitials are off so no ad stands between the screens being driven.
        AdmobHelper.canShowInterstitial = false;
        server = BackendServer.start(new File("stubs/server/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app and taps the "Rose Garden" card (ID 5, theme1) of the home grid. */
    private Intent roseGarden() throws Exception {
        // Launching returns the main screen; its home grid is filled from the stub server.
        RecyclerView grid = Phone.launch().findViewById(R.id.rvVideoList);
        Phone.waitFor("the grid", () -> grid.getChildCount() > 0);
        // Scans every laid-out card and clicks the one named "Rose Garden"; there is no break, and
        // with no match nothing is started and null is returned.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if ("Rose Garden".equals(((TextView) card.findViewById(R.id.txtEffectName)).getText().toString())) {
                card.findViewById(R.id.mainCardView).performClick();
            }
        }
        // Takes the intent the click started from the application's queue, so the caller can build
        // the preview from it.
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    private static FullScreenActivity preview(Intent intent) {
        return Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
    }

    @Test
    public void previewCountsAViewAndCreateDownloadsUnpacksAndOpensTheEditor() throws Exception {
        // Both counters are read before the preview opens, so each later wait can expect exactly
        // one more.
        int views = server.views("5"), downloads = server.downloads("5");
        FullScreenActivity preview = preview(roseGarden());
        // Opening the preview alone reports one view for item 5.
        Phone.waitFor("the view report", () -> server.views("5") == views + 1);

        preview.findViewById(R.id.imgCreate).performClick();
        // The create button shows a progress dialog titled with the effect's name while the theme
        // downloads.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rose Garden", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // Waits for the editor to start, which happens only after the download and unpacking
        // finish.
        ImageSelectActivity editor = Phone.next(ImageSelectActivity.class);

        // By then the progress bar reads 100, the dialog is dismissed and the preview is
        // finishing.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progressShare)).getProgress());
        assertFalse(dialog.isShowing());
        assertTrue(preview.isFinishing());
        Phone.waitFor("the download report", () -> server.downloads("5") == downloads + 1);
        String themes = AppUtils.getThemesDirectory(preview);
        // The editor receives the unpacked folder named after the theme, not the zip file.
        assertEquals(themes + "/theme1", editor.getIntent().getStringExtra("ZipPath"));
        // The item handed on still carries ID "5" in its getName() value.
        assertEquals("5", ((NotificationData) editor.getIntent().getSerializableExtra("mList")).getName());
        // The archive was unpacked, since json.txt exists, and the downloaded zip was deleted.
        assertTrue(new File(themes, "theme1/json.txt").isFile());
        assertFalse(new File(themes, "theme1.zip").exists());
    }

    @Test
    public void anUnpackedThemeIsSharedAndEditedWithoutDownloading() throws Exception {
        FullScreenActivity preview = preview(roseGarden());
        File theme = new File(AppUtils.getThemesDirectory(preview), "theme1");
        // Pre-creating the unpacked theme folder with a sample makes share and create use local
        // files and skip the download.
        theme.mkdirs();
        File sample = new File(theme, "sample.mp4");
        Files.copy(new File("stubs/server/data/themes/theme1/sample.mp4").toPath(), sample.toPath());

        preview.findViewById(R.id.imgShare).performClick();
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The helper from the gallery test checks the shared stream against the local sample copy.
        GalleryCropShareTest.assertStreams(share, sample);

        preview.findViewById(R.id.imgCreate).performClick();
        Intent edit = shadowOf(preview).getNextStartedActivity();
        assertEquals(ImageSelectActivity.class.getName(), edit.getComponent().getClassName());
        // With the folder already present, the editor is opened at once with that path and the
        // preview finishes.
        assertEquals(theme.getPath(), edit.getStringExtra("ZipPath"));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aDownloadThatDoesNotUnpackOpensNothing() throws Exception {
        Intent intent = roseGarden();
        NotificationData item = (NotificationData) intent.getSerializableExtra("mList");
        // The zip URL now points at a JPEG, so the download succeeds but cannot be unpacked.
        item.setEffectZip("http://backend.example/files/media/thumb1.jpg");
        FullScreenActivity preview = preview(intent.putExtra("mList", item));
        preview.findViewById(R.id.imgCreate).performClick();
        // The failure is reported only by this toast: the preview stays open and no screen is
        // started.
        Phone.waitFor("the failure's toast", () -> "Downloading Failed Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preview.isFinishing());
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    /** Downloads theme1 through the preview and opens the editor with a crop in each slot. */
    private ImageSelectActivity editorWithCrops() throws Exception {
        // Downloads and unpacks theme1 through the preview, then opens the editor.
        preview(roseGarden()).findViewById(R.id.imgCreate).performClick();
        ImageSelectActivity editor = Phone.next(ImageSelectActivity.class);
        String zipPath = editor.getIntent().getStringExtra("ZipPath");
        // Registers a 2000 ms duration for the template's static1.mp4, so the editor can read the
        // video length.
        ShadowMediaMetadataRetriever.addMetadata(zipPath + "/static1.mp4",
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        RecyclerView slots = editor.findViewById(R.id.rv_image_count);
        // Theme1 lays out two photo slots.
        assertEquals(2, slots.getChildCount());

        editor.findViewById(R.id.imgDone).performClick();
        // Done with empty slots shows the select-image dialog instead of rendering.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_SelectImage));

        for (int slot = 0; slot < 2; slot++) {
            cropInto(editor, slot);
        }
        // With both slots filled, Done opens the render dialog that render() then taps.
        editor.findViewById(R.id.imgDone).performClick();
        return editor;
    }

    /** Taps a slot, picks a photo in the gallery, crops it and hands the crop back; returns its path. */
    private static String cropInto(ImageSelectActivity editor, int slot) throws Exception {
        RecyclerView slots = editor.findViewById(R.id.rv_image_count);
        // The same cache file is rewritten on each call, as a 300 by 400 JPEG at quality 90, to
        // stand as the picked photo.
        File picture = new File(editor.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Lets pending main-thread work run so the slot views are bound before they are read.
        Phone.pass(Duration.ofMillis(50));
        // Slot labels are numbered from 1, so slot 0 shows "1".
        assertEquals(String.valueOf(slot + 1),
                ((TextView) slots.getChildAt(slot).findViewById(R.id.tvSlotNumber)).getText().toString());
        slots.getChildAt(slot).performClick();
        // Tapping a slot starts the gallery for a result; the gallery itself never runs.
        Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery result is faked as a one-item path list in "Images" mode, which makes the
        // editor start the crop screen next.
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("result", new ArrayList<>(Arrays.asList(picture.getPath())))
                .putExtra("mode", "Images"));
        Intent cropIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.imgDone).performClick();
        // The crop screen's own result intent is delivered back to the editor, which stores the
        // crop in the tapped slot.
        shadowOf(editor).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // Returns the crop's path, so callers can look for it in the render command.
        return shadowOf(crop).getResultIntent().getStringExtra("cropUrl");
    }

    @Test
    public void eachCropGoesIntoItsOwnSlotAndDoneWaitsForEverySlot() throws Exception {
        preview(roseGarden()).findViewById(R.id.imgCreate).performClick();
        ImageSelectActivity editor = Phone.next(ImageSelectActivity.class);
        // Slot 1 is cropped twice, and the second crop is the one expected in the command.
        cropInto(editor, 1);
        String secondSlot = cropInto(editor, 1);
        // Slot 0 is still empty, so Done must show the select-image dialog again.
        editor.findViewById(R.id.imgDone).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_SelectImage));

        String firstSlot = cropInto(editor, 0);
        editor.findViewById(R.id.imgDone).performClick();
        // With both slots filled, the render dialog appears.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.imgRender));
        // Reads the editor's private command string by reflection.
        String command = ReflectionHelpers.getField(editor, "ffmpegCommand");
        // The inputs appear in slot order, slot 0 first, even though slot 1 was filled first.
        assertTrue(command, command.contains(" -i " + firstSlot + " -i " + secondSlot + " "));
    }

    /** Taps a button of the render dialog and checks the video handed to the share screen. */
    private void render(ImageSelectActivity editor, int renderButton, String progressTitle) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(renderButton).performClick();
        // Peeks without consuming, so intents queued before ShareActivity's are not taken while
        // waiting.
        Phone.waitFor("the share screen", () -> {
            Intent next = shadowOf(Phone.app()).peekNextStartedActivity();
            return next != null && ShareActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Intent share = shadowOf(Phone.app()).getNextStartedActivity();
        assertTrue(editor.isFinishing());
        File video = new File(share.getStringExtra("path"));
        // The finished video is written to the Videos folder of the app directory.
        assertEquals(new File(AppUtils.getAppDirectory(editor), "Videos"), video.getParentFile());
        // Bytes 4 to 8 of an MP4 file hold the "ftyp" box type, which shows a real container was
        // written.
        assertEquals("ftyp", new String(Files.readAllBytes(video.toPath()), 4, 4, "US-ASCII"));
        // The progress title records how many render passes ran.
        assertEquals(progressTitle, ((TextView) editor.findViewById(R.id.txtProgressMainTitle)).getText().toString());
        // The images directory is emptied after rendering.
        assertEquals(0, new File(AppUtils.getImagesDirectory(editor)).list().length);
    }

    @Test
    public void renderOverlaysTheWatermarkInASecondPass() throws Exception {
        ImageSelectActivity editor = editorWithCrops();
        // The temp logo file must exist before rendering, because the second pass overlays it as
        // the watermark.
        assertTrue(new File(AppUtils.getTempPath(editor, false)).isFile());
        // The watermark run takes two passes: "Rendering 2 of 2".
        render(editor, R.id.imgRender, "Rendering 2 of 2");
        File cache = new File(AppUtils.getCacheDirectory(editor), "Videos");
        // The first pass's intermediate video in the cache Videos folder is removed once the
        // second pass ends.
        assertEquals(0, cache.listFiles().length);
    }

    @Test
    public void watchAdWithNoAdRendersOncePlainIntoTheVideosFolder() throws Exception {
        ImageSelectActivity editor = editorWithCrops();
        // A template of a minute: its 2 s rendered show as 3% of the whole 60 s.
        ShadowMediaMetadataRetriever.addMetadata(editor.getIntent().getStringExtra("ZipPath") + "/static1.mp4",
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        Logger.setEnabled(true);
        // The watch-ad path renders once without the watermark.
        render(editor, R.id.imgWatch, "Rendering 1 of 1");
        // A single pass never creates the cache Videos folder.
        assertFalse(new File(AppUtils.getCacheDirectory(editor), "Videos").exists());
        // The progress log line ends with the rounded percentage of the template rendered so far.
        assertTrue(ShadowLog.getLogsForTag("CreateMyVideoActivity").stream().anyMatch(log -> log.msg.endsWith("==> 3.0%")));
    }
}

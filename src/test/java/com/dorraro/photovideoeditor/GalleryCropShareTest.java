/*
 * Robolectric tests that drive the gallery, crop, share and my-video screens against a fake media
 * store and real files on emulated external storage. The gallery test registers a ContentProvider
 * under MediaStore's authority, writes JPEGs for only some of its rows, then walks the bucket
 * list, the image grid and the selection by hand, feeding the child's result back to the parent.
 * The crop test checks the saved image's size and colour bands. The two video tests read the
 * VideoView's private player through reflection and inspect the share intents that were started.
 */
package com.dorraro.photovideoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorraro.photovideoeditor.activities.FullScreenActivityMy;
import com.dorraro.photovideoeditor.activities.GalleryActivity;
import com.dorraro.photovideoeditor.activities.MainActivity;
import com.dorraro.photovideoeditor.activities.OpenGalleryImage;
import com.dorraro.photovideoeditor.activities.ShareActivity;
import com.dorraro.photovideoeditor.crop.CropActivity;
import com.dorraro.photovideoeditor.models.ImageItem;
import com.dorraro.photovideoeditor.server.Phone;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.makvidmaker.photovideoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gallery, the crop, the share screen and my video, each from the extras the app passes. */
@RunWith(RobolectricTestRunner.class)
public class GalleryCropShareTest {

    @Before
    public void setUp() {
        // Phone.prepare runs before every test, ahead of any file or provider setup.
        Phone.prepare();
        // Every source is a playable 2000 ms clip with no preparation delay, so players can
        // prepare without real media decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Starts each test with interstitials not allowed.
        AdmobHelper.canShowInterstitial = false;
    }

    /** A JPEG of that size whose rows from top to bottom are painted in the given colours, band by band. */
    private static File jpeg(File file, int width, int height, int... bands) throws Exception {
        file.getParentFile().mkdirs();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // The band index is row * bands / height; with 300 rows and 6 bands, rows 0..49 get
            // band 0, 50..99 band 1, up to rows 250..299 band 5.
            pixels[i] = bands[i / width * bands.length / height];
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved as JPEG at quality 95, so colours read back close to but not exactly the
            // painted ones, which is why the crop test checks ranges.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Media store rows: bucket, file, date added. */
    private static void mediaStore(String[]... rows) {
        ContentProvider provider = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                // Fails the test unless the app asks for rows ordered by date added.
                assertEquals(MediaStore.Images.Media.DATE_ADDED, sortOrder);
                List<String[]> sorted = new ArrayList<>(Arrays.asList(rows));
                // Ascending by date added, so rows come back oldest first and any newest-first
                // order the screens show comes from the app.
                sorted.sort((a, b) -> Integer.parseInt(a[2]) - Integer.parseInt(b[2]));
                MatrixCursor cursor = new MatrixCursor(projection);
                for (String[] row : sorted) {
                    // With no selection arguments every row matches; otherwise the first argument
                    // is compared with the bucket, and the selection text itself is ignored.
                    if (args == null || row[0].equals(args[0])) {
                        Object[] values = new Object[projection.length];
                        for (int i = 0; i < projection.length; i++) {
                            // DATA gets the path and DISPLAY_NAME the file name; any other
                            // requested column, such as the bucket name, gets the bucket.
                            values[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? row[1]
                                    : projection[i].equals(MediaStore.Images.Media.DISPLAY_NAME) ? new File(row[1]).getName() : row[0];
                        }
                        cursor.addRow(values);
                    }
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        provider.attachInfo(Phone.app(), info);
        // Registering under MediaStore's authority makes the app's content resolver queries reach
        // this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
    }

    /**
     * Sends a down and an up event 50 ms apart at the child's centre through the RecyclerView, so
     * touch handling on the list sees a real tap rather than a performClick.
     */
    private static void tap(RecyclerView grid, int position) {
        View child = grid.getChildAt(position);
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void galleryShowsBucketsNewestFirstAndReturnsTheSelection() throws Exception {
        // Two rows point to gone.jpg files that are never written, and bucket Old has only such a
        // file.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File older = jpeg(new File(pictures, "Camera/older.jpg"), 40, 40, Color.RED);
        File newer = jpeg(new File(pictures, "Camera/newer.jpg"), 40, 40, Color.BLUE);
        File saved = jpeg(new File(pictures, "Download/saved.jpg"), 40, 40, Color.GREEN);
        mediaStore(new String[]{"Camera", older.getPath(), "100"}, new String[]{"Download", saved.getPath(), "50"},
                new String[]{"Camera", newer.getPath(), "300"}, new String[]{"Camera", pictures + "/Camera/gone.jpg", "400"},
                new String[]{"Old", pictures + "/Old/gone.jpg", "500"});

        // As ImageSelectActivity.openGalleryForImage starts it.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent()
                .putExtra("title", "Gallery").putExtra("mode", 2).putExtra("maxSelection", 1)).setup().get();
        // Gives the gallery's loading 50 ms before its list is read.
        Phone.pass(Duration.ofMillis(50));
        RecyclerView buckets = gallery.findViewById(R.id.recycler_view);
        assertEquals("Gallery", ((TextView) gallery.findViewById(R.id.tvTitle)).getText().toString());
        // Old is absent because its only file is missing; Camera, with a newest existing date of
        // 300, comes before Download at 50.
        assertEquals("AppCompatTextView tvBucketName: Camera\nAppCompatTextView tvBucketName: Download\n",
                Phone.describe(buckets));

        tap(buckets, 0);
        // Tapping a bucket starts OpenGalleryImage for a result, titled with the bucket name.
        Intent open = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals("Camera", open.getStringExtra("title"));
        OpenGalleryImage images = Robolectric.buildActivity(OpenGalleryImage.class, open).setup().get();
        Phone.pass(Duration.ofMillis(50));
        RecyclerView grid = images.findViewById(R.id.recycler_view);
        // Only older.jpg and newer.jpg exist in Camera, so gone.jpg adds no grid cell.
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        // maxSelection is 1, so the second click is refused with this toast.
        assertEquals("You can select up to 1 image(s)", ShadowToast.getTextOfLatestToast());
        Phone.pass(Duration.ofMillis(50));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.tvCheck).getVisibility());
        // Only the first cell stays checked, and the result below shows that cell is newer.jpg,
        // the newest in the bucket.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.tvCheck).getVisibility());
        images.findViewById(R.id.imgDone).performClick();

        // Robolectric does not route results between separately built activities, so the child's
        // result is handed to the gallery by hand.
        shadowOf(gallery).receiveResult(open, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(Arrays.asList(newer.getPath()), result.getStringArrayListExtra("result"));
        // Besides the paths, the gallery reports the mode as "Images".
        assertEquals("Images", result.getStringExtra("mode"));
    }

    @Test
    public void cropSavesTheFramedPartAtTheSlotSize() throws Exception {
        // 400x300 with red and green bands outside the centred 2:1 frame (rows 50..249).
        File picked = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg"), 400, 300,
                Color.RED, Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE, Color.GREEN);
        // A 200x100 slot, a 2:1 frame, saved under position 1.
        ImageItem slot = new ImageItem();
        slot.setPosition(1);
        slot.setWidth("200");
        slot.setHeight("100");
        // As ImageSelectActivity.openCrop starts it, with a path from the gallery's "result".
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent()
                .putExtra("mUrl", Uri.parse(picked.getPath())).putExtra("mList", slot)).setup().get();

        // Done saves the framed area and finishes with RESULT_OK.
        crop.findViewById(R.id.imgDone).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The output name comes from the slot position: position 1 gives image_1.jpg in the app's
        // images directory.
        File out = new File(AppUtils.getImagesDirectory(crop), "image_1.jpg");
        assertEquals(out.getPath(), shadowOf(crop).getResultIntent().getStringExtra("cropUrl"));
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        // The 400-wide frame is scaled to the slot's 200x100.
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        // Rows near the top, middle and bottom; red or green from outside the frame would show at
        // the edges, and the thresholds allow for JPEG drift.
        for (int y : new int[]{2, 50, 97}) {
            int pixel = saved.getPixel(100, y);
            assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60);
        }
    }

    /**
     * Copies the sample theme clip into the given directory under a fixed file name and returns
     * the copy.
     */
    private static File video(File dir) throws Exception {
        dir.mkdirs();
        File video = new File(dir, "Magicly_2019061210000000.mp4");
        Files.copy(new File("stubs/server/data/themes/theme1/sample.mp4").toPath(), video.toPath());
        return video;
    }

    private static void assertPlays(Activity activity, File video) {
        Phone.pass(Duration.ofMillis(50));
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(
                activity.findViewById(R.id.mVideoView), "mediaPlayer"));
        assertEquals(DataSource.toDataSource(activity, Uri.parse(video.getPath())), player.getDataSource());
        // STARTED shows the screen started playback by itself after preparing the same path it was
        // given.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    private static void assertShares(Activity activity, int button, File video, String toPackage) throws Exception {
        activity.findViewById(button).performClick();
        // The click must start an ACTION_SEND aimed at the given package, or at no package when
        // the share is left to the system.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(toPackage, send.getPackage());
        assertStreams(send, video);
    }

    /** The share carries the file as a content URI that the target may read. */
    static void assertStreams(Intent send, File file) throws Exception {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content scheme and the read grant let the receiving app open the stream; the bytes
        // must match the video file exactly.
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = Phone.app().getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void shareScreenPlaysTheVideoSharesItAndGoesHome() throws Exception {
        // The share screen is given a video in the Videos folder of the app directory.
        File video = video(new File(AppUtils.getAppDirectory(Phone.app()), "Videos"));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("path", video.getPath())).setup().get();
        assertPlays(share, video);

        // None of the three share apps is installed yet, so each button only toasts and starts
        // nothing.
        share.findViewById(R.id.imgWhatsapp).performClick();
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.imgFb).performClick();
        assertEquals("Facebook is not installed", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.imgInsta).performClick();
        // The pattern accepts any name starting with "Ins" for the third app.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Ins\\w+ is not installed"));
        assertNull(shadowOf(share).getNextStartedActivity());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once the package is installed, the same button sends the video straight to it.
        shadowOf(Phone.app().getPackageManager()).installPackage(whatsapp);
        assertShares(share, R.id.imgWhatsapp, video, "com.whatsapp");
        // More sets no package, so the system chooses the target.
        assertShares(share, R.id.imgMore, video, null);

        // Home and back behave the same: MainActivity on a fresh task with exactly these two
        // flags, and the share screen finishes.
        for (int button : new int[]{R.id.imgHome, R.id.imgBack}) {
            share.findViewById(button).performClick();
            Intent home = shadowOf(share).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
            assertTrue(share.isFinishing());
        }
    }

    @Test
    public void myVideoPlaysSharesAndDeletes() throws Exception {
        // My video plays from the app's videos directory, as MainActivity's list passes it.
        File video = video(new File(AppUtils.getVideosDirectory(Phone.app())));
        // As MainActivity's "My Videos" list starts it.
        FullScreenActivityMy my = Robolectric.buildActivity(FullScreenActivityMy.class,
                new Intent().putExtra("path", video.getPath())).setup().get();
        assertPlays(my, video);
        // The create button is hidden and the icon row shown for a saved video.
        assertEquals(View.GONE, my.findViewById(R.id.imgCreate).getVisibility());
        assertEquals(View.VISIBLE, my.findViewById(R.id.ll_icon).getVisibility());
        assertShares(my, R.id.imgMore, video, null);

        // Delete removes the file itself, toasts, and closes the screen.
        my.findViewById(R.id.imgDelete).performClick();
        assertFalse(video.exists());
        assertEquals("Successfully Delete", ShadowToast.getTextOfLatestToast());
        assertTrue(my.isFinishing());
    }
}

/*
 * Robolectric tests of list rules: VideoListAdapter's view types and its load-more trigger, which
 * the test fires by scrolling a NestedScrollView and dispatching the tree observer's scroll event
 * by hand, and the gallery's ordering and filtering of MediaStore rows served by a fake provider.
 * The gallery test creates files for only some rows, so it shows that missing files are dropped
 * and that buckets are ordered by their newest existing image.
 */
package com.dorraro.photovideoeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.LinearLayout;

import com.dorraro.photovideoeditor.activities.GalleryActivity;
import com.dorraro.photovideoeditor.adapters.VideoListAdapter;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.server.Phone;
import com.makvidmaker.photovideoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    private NestedScrollView scroll;
    private RecyclerView recycler;

    /**
     * Places the RecyclerView above a 5000-pixel spacer inside a NestedScrollView, so there is
     * room to scroll, and hands both views to the adapter.
     */
    private VideoListAdapter adapter(NotificationData... rows) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        scroll = new NestedScrollView(a);
        LinearLayout column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        recycler = new RecyclerView(a);
        recycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        column.addView(recycler);
        // -1 is MATCH_PARENT for the width; the spacer's height gives the scroll its range.
        column.addView(new View(a), new LinearLayout.LayoutParams(-1, 5000));
        scroll.addView(column);
        a.setContentView(scroll);
        return new VideoListAdapter(a, recycler, new ArrayList<>(Arrays.asList(rows)), scroll);
    }

    @Test
    public void viewTypes() {
        // A non-null row reports view type 0 and a null entry reports view type 1.
        VideoListAdapter adapter = adapter(new NotificationData(), null);
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
    }

    /** What the device's next frame does after a scroll: tell the scroll listeners. */
    private void frame(int scrollY) {
        scroll.scrollTo(0, scrollY);
        // dispatchOnScrollChanged is not public API, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    @Test
    public void loadMoreOnceAtBottomUntilLoaded() {
        // A single null entry is enough to fill the list.
        VideoListAdapter adapter = adapter((NotificationData) null);
        int[] calls = {0};
        adapter.setOnLoadMoreListener(() -> calls[0]++);
        recycler.setAdapter(adapter);
        // Lets the layout and any posted work finish before the first scroll.
        shadowOf(Looper.getMainLooper()).idle();
        frame(1000);
        // 1000 pixels is above the bottom, so no call yet.
        assertEquals(0, calls[0]);
        frame(100_000);
        // Scrolling past the range stops at the bottom; the second frame there adds no call while
        // a load is pending.
        frame(100_000);
        assertEquals(1, calls[0]);
        // setLoaded lets the next bottom frame fire again.
        adapter.setLoaded();
        frame(100_000);
        assertEquals(2, calls[0]);
    }

    /** MediaStore's images: rows of bucket, file, date added. */
    public static class Store extends ContentProvider {
        final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<Object[]> found = new ArrayList<>();
            for (Object[] row : rows) {
                // || binds looser than &&: a null selection returns every row, the exact bucket
                // selection matches args[0], and any other selection returns nothing.
                if (selection == null || selection.equals(Media.BUCKET_DISPLAY_NAME + " =?") && row[0].equals(args[0])) {
                    found.add(row);
                }
            }
            if (Media.DATE_ADDED.equals(order)) {
                // Sorted ascending only when ordered by date added; otherwise rows keep insertion
                // order.
                found.sort(Comparator.comparing(row -> (Integer) row[2]));
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : found) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < values.length; i++) {
                    // DATA gets the path and BUCKET_DISPLAY_NAME the bucket; any other column gets
                    // the file name.
                    values[i] = projection[i].equals(Media.DATA) ? row[1]
                            : projection[i].equals(Media.BUCKET_DISPLAY_NAME) ? row[0] : new File((String) row[1]).getName();
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Adds the row either way but writes the file only when exists is true, so the app must skip
     * rows whose file is missing.
     */
    private String image(Store store, String bucket, String name, int added, boolean exists) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), bucket + "/" + name);
        if (exists) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        store.rows.add(new Object[]{bucket, file.getPath(), added});
        return file.getPath();
    }

    @Test
    public void galleryNewestFirstOnePerBucketExistingFiles() throws Exception {
        Phone.prepare();
        // Created under the "media" authority, which is MediaStore's, so the gallery's queries
        // reach this store.
        Store store = Robolectric.buildContentProvider(Store.class).create("media").get();
        image(store, "Trip", "t.jpg", 5, true);
        String camNew = image(store, "Cam", "new.jpg", 4, true);
        // Lost (7) and Cam's gone.jpg (6) are the two newest rows, but their files are never
        // written.
        image(store, "Lost", "l.jpg", 7, false);
        image(store, "Cam", "gone.jpg", 6, false);
        String camOld = image(store, "Cam", "old.jpg", 1, true);
        Intent intent = new Intent(Phone.app(), GalleryActivity.class)
                .putExtra("title", "Gallery").putExtra("maxSelection", 2).putExtra("mode", 1);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

        // Trip's only file is dated 5 and Cam's newest existing one is 4, so Trip comes first;
        // Lost is dropped because its only file is missing.
        assertEquals("AppCompatTextView tvBucketName: Trip\nAppCompatTextView tvBucketName: Cam\n",
                Phone.describe(gallery.findViewById(R.id.recycler_view)));
        gallery.loadBucketImages("Cam");
        // The static imagePaths holds Cam newest first, new (4) then old (1), without the missing
        // gone.jpg.
        assertEquals(Arrays.asList(camNew, camOld), GalleryActivity.imagePaths);
        // One unselected state for each listed image.
        assertEquals(Arrays.asList(false, false), GalleryActivity.selectedStates);
    }
}

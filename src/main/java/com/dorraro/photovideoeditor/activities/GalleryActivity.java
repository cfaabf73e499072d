/*
 * Lists the device's image folders (MediaStore buckets) in a three-column grid, one cover image
 * per bucket, and opens OpenGalleryImage for the tapped bucket. Before that screen starts,
 * loadBucketImages refills the public static imagePaths and selectedStates lists with the bucket's
 * images. The result returned to the caller is OpenGalleryImage.selectedPaths and
 * OpenGalleryImage.mode. It is sent either from the Done button or after OpenGalleryImage finishes
 * with RESULT_OK. onCreate reads title, maxSelection and mode from the intent extras.
 */
package com.dorraro.photovideoeditor.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.adapters.ImageAdapter;
import com.dorraro.photovideoeditor.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GalleryActivity extends AppCompatActivity {


    /**
     * Read from the "mode" extra; the result carries OpenGalleryImage.mode, not this field.
     */
    public static int mode;
    private TextView titleView;
    public static String title;
    /**
     * A value of 0 in the extra means no limit and becomes Integer.MAX_VALUE.
     */
    public static int maxSelection;
    /**
     * Reset to 0 in onCreate; onPostResume sets the title again when this is positive.
     */
    public static int selectedCount;
    private RecyclerView recyclerView;
    private ImageAdapter adapter;
    private final String[] imageProjection = {MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA};

    /**
     * Replaced on each bucket tap with that bucket's images that exist on disk, newest first and
     * without duplicates.
     */
    public static List<String> imagePaths = new ArrayList<>();
    private final String[] bucketProjection = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA};
    /**
     * Parallel lists: index i holds a bucket name and the path of its cover image. The adapter and
     * the click handler both index them by grid position.
     */
    private List<String> imageNames = new ArrayList<String>();
    private List<String> imageDataPaths = new ArrayList<String>();
    /**
     * Holds one false per entry of imagePaths and is rebuilt together with it.
     */
    public static List<Boolean> selectedStates = new ArrayList<Boolean>();

    /**
     * Must run after setContentView because it looks up recycler_view. The lists are filled before
     * the adapter is built over them.
     */
    private void initGallery() {

        imageDataPaths.clear();
        imagePaths.clear();
        imageNames.clear();

        loadAllImages();

        recyclerView = findViewById(R.id.recycler_view);
        setupRecycler();
    }


    private void setupRecycler() {

        adapter = new ImageAdapter(imageNames, imageDataPaths, this);

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 3);

        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);

        // The position maps straight into imageNames, so the grid order must match the order
        // loadAllImages produced.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new ClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The bucket's images are loaded before OpenGalleryImage starts, so imagePaths is
                // already filled when it opens.
                loadBucketImages(imageNames.get(position));

                Intent intent = new Intent(GalleryActivity.this, OpenGalleryImage.class);
                intent.putExtra("title", imageNames.get(position));
                intent.putExtra("FROM", "Images");
                // Request code 1007 is matched in onActivityResult.
                startActivityForResult(intent, 1007);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        adapter.notifyDataSetChanged();
    }


    /**
     * Sends OpenGalleryImage.selectedPaths under "result" and OpenGalleryImage.mode under "mode"
     * with RESULT_OK, then finishes. onCreate clears selectedPaths, so the list is empty when
     * nothing was picked.
     */
    private void returnResult() {

        Intent returnIntent = new Intent();

        returnIntent.putStringArrayListExtra("result",
                OpenGalleryImage.selectedPaths);

        returnIntent.putExtra("mode", OpenGalleryImage.mode);

        setResult(RESULT_OK, returnIntent);

        finish();
    }


    public void loadBucketImages(String bucketName) {

        selectedStates.clear();

        // The rows are sorted by DATE_ADDED ascending, so walking back from the last row yields
        // the newest images first.
        Cursor cursor = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imageProjection,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?",
                        new String[]{bucketName},
                        MediaStore.Images.Media.DATE_ADDED);

        List<String> result = new ArrayList<String>(cursor.getCount());

        Set<String> paths = new HashSet<String>();

        if (cursor.moveToLast()) {

            do {

                if (Thread.interrupted()) {
                    return;
                }

                final String data = cursor.getString(cursor
                        .getColumnIndex(imageProjection[1]));

                File file = new File(data);

                // Files missing from disk and repeated paths are skipped; one false is added per
                // kept path, so imagePaths and selectedStates keep the same length.
                if (file.exists() && !paths.contains(data)) {

                    result.add(data);

                    paths.add(data);

                    selectedStates.add(false);
                }

            } while (cursor.moveToPrevious());
        }
        cursor.close();

        if (result == null) {

            result = new ArrayList<String>();
        }

        // Clears and refills the list so the same static list object is kept.
        imagePaths.clear();
        imagePaths.addAll(result);
    }

    /**
     * Walks every external image from newest to oldest and keeps, for each bucket, the first image
     * that exists on disk. For example, rows (Camera, a.jpg, older) and (Camera, b.jpg, newer)
     * leave only Camera with b.jpg as its cover.
     */
    public void loadAllImages() {

        Cursor cursor = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        bucketProjection,
                        null,
                        null,
                        MediaStore.Images.Media.DATE_ADDED);

        List<String> names = new ArrayList<String>(cursor.getCount());
        List<String> paths = new ArrayList<String>(cursor.getCount());
        Set<String> bucketNames = new HashSet<String>();

        // One entry per bucket, newest image first
        if (cursor.moveToLast()) {
            do {
                if (Thread.interrupted()) {
                    return;
                }

                final String bucket = cursor.getString(cursor
                        .getColumnIndex(bucketProjection[0]));

                final String data = cursor.getString(cursor
                        .getColumnIndex(bucketProjection[1]));
                File file = new File(data);

                // A bucket is claimed only by a file that exists, so if the newest file was
                // deleted, an older image becomes the cover.
                if (file.exists() && !bucketNames.contains(bucket)) {
                    names.add(bucket);
                    paths.add(data);
                    bucketNames.add(bucket);
                }

            } while (cursor.moveToPrevious());
        }
        cursor.close();

        if (names == null) {
            imageNames = new ArrayList<String>();
        }

        // Fills the existing lists in place, keeping the objects that setupRecycler passes to the
        // adapter.
        imageNames.clear();
        imageDataPaths.clear();
        imageNames.addAll(names);
        imageDataPaths.addAll(paths);
    }


    /**
     * Only RESULT_OK with non-null data from request 1007 forwards the selection. The data is only
     * logged, because the result comes from OpenGalleryImage's static fields.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1007: {
                    if (data != null) {
                        Logger.debug("data", "In.." + data.getData());
                        returnResult();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_gallery);
        titleView = findViewById(R.id.tvTitle);
        ImageView backImage = findViewById(R.id.imgBack);
        TextView doneImage = findViewById(R.id.imgDone);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        doneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                returnResult();
            }
        });

        // getExtras() must not be null, so this screen has to be started with extras.
        title = getIntent().getExtras().getString("title");

        maxSelection = getIntent().getExtras().getInt("maxSelection");

        if (maxSelection ==0){
            maxSelection = Integer.MAX_VALUE;
        }

        mode = getIntent().getExtras().getInt("mode");

        titleView.setText(title);

        selectedCount = 0;

        initGallery();

        // Clears the shared selection left over from an earlier run.
        OpenGalleryImage.selectedStates.clear();

        OpenGalleryImage.selectedPaths.clear();

    }


    /**
     * Sets the static title on the view again when selectedCount is positive.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (selectedCount > 0) {

            titleView.setText(title);
        }
    }

    /**
     * Turns raw touches on a RecyclerView into item click and long-press callbacks through a
     * GestureDetector, without consuming any event.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector detector;

        private ClickListener listener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener listener) {
            this.listener = listener;
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                // Returning true marks a single tap, which onInterceptTouchEvent turns into
                // onItemClick.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are reported from the detector callback, using the child under
                    // the press point.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Short-circuiting means the detector sees an event only when a child lies under it
            // and a listener exists. Returning false leaves the touch to the RecyclerView, so
            // scrolling still works.
            if (child != null && listener != null && detector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

    }

    /**
     * Each callback receives the touched child and the position that getChildPosition gives for
     * it.
     */
    public interface ClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}

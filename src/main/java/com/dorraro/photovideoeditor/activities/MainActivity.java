/*
 * Runs the main screen. onCreate fills three parallel category lists from PrefManager and shows
 * them in a horizontal strip whose taps open CategoryListActivity. It also adds HomeFragment on a
 * fresh start and wires the list of saved videos, whose taps open FullScreenActivityMy with the
 * file path. onResume refills that list from the videos folder, so it reflects files made while
 * the screen was away. When launched with isFcm set, the screen also forwards the NotificationData
 * extra straight to FullScreenActivity.
 */
package com.dorraro.photovideoeditor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.fragments.HomeFragment;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.Logger;
import com.dorraro.photovideoeditor.utils.PrefManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The main screen: the category strip stored by the splash screen, the home video grid and the
 * list of the user's own videos.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The three category lists match by index: position i of each belongs to the same category.
     */
    private ArrayList<String> categoryIds = new ArrayList<>();
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> categoryImages = new ArrayList<>();
    /**
     * myVideos and myVideoNames match by index. The names list is the adapter's data, so it is
     * changed in place and never replaced.
     */
    private ArrayList<File> myVideos = new ArrayList<>();
    private ArrayList<String> myVideoNames = new ArrayList<>();
    private ArrayAdapter<String> myVideoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Logger.debug("whichFor", "In.." + getIntent().getIntExtra("whichFor", 0));

        setupCategories();

        // On recreation the fragment manager restores the earlier HomeFragment, so adding another
        // one here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameContainer, HomeFragment.newInstance("", "popular"))
                    .commit();
        }

        ListView myVideoList = findViewById(R.id.lvMyVideos);
        myVideoAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, myVideoNames);
        myVideoList.setAdapter(myVideoAdapter);
        myVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, FullScreenActivityMy.class);
                // The tapped position indexes myVideos, which works because the adapter shows
                // myVideoNames in the same order.
                intent.putExtra("path", myVideos.get(position).getAbsolutePath());
                startActivity(intent);
            }
        });

        // When opened from a notification, the screen shows the notification's content at once, on
        // top of itself.
        if (getIntent().getBooleanExtra("isFcm", false)) {
            NotificationData data = (NotificationData) getIntent().getSerializableExtra("mData");
            Intent intent = new Intent(this, FullScreenActivity.class);
            intent.putExtra("mList", data);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen and also right after onCreate, by which time
        // myVideoAdapter already exists.
        loadMyVideos();
    }

    private void setupCategories() {
        PrefManager prefs = PrefManager.getInstance();
        // The count defaults to 0, so with nothing stored the strip is empty. Otherwise the key
        // suffixes run from 0 to count-1, e.g. KEY_CAT_ID0, KEY_CAT_NAME0 and KEY_CAT_IMAGE0 for
        // the first category.
        int count = prefs.getWithDefault("PREF_CATEGORY_ARRAY", 0);
        for (int i = 0; i < count; i++) {
            categoryIds.add(prefs.<String>get("KEY_CAT_ID" + i));
            categoryNames.add(prefs.<String>get("KEY_CAT_NAME" + i));
            categoryImages.add(prefs.<String>get("KEY_CAT_IMAGE" + i));
        }
        RecyclerView categoryRecycler = findViewById(R.id.rvCategory);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryRecycler.setAdapter(new CategoryAdapter());
    }

    /**
     * Lists the .mp4 files of the videos folder, newest first.
     */
    private void loadMyVideos() {
        // Clearing first keeps repeated onResume calls from adding duplicates.
        myVideos.clear();
        myVideoNames.clear();
        File[] files = new File(AppUtils.getVideosDirectory(this)).listFiles();
        // listFiles returns null when the folder is missing or cannot be read; the list then stays
        // empty.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Comparing b before a orders by descending modification time: a file changed
                    // at 2000 ms sorts ahead of one changed at 1000 ms.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                // Filtering after the sort keeps the newest-first order. The extension test
                // ignores case, so CLIP.MP4 counts too, and folders are skipped.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".mp4")) {
                    myVideos.add(file);
                    myVideoNames.add(file.getName());
                }
            }
        }
        // This is called even when nothing was found, so rows from the last load disappear.
        myVideoAdapter.notifyDataSetChanged();
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_category, parent, false);
            return new CategoryHolder(view);
        }

        @Override
        public void onBindViewHolder(final CategoryHolder holder, int position) {
            holder.nameText.setText(categoryNames.get(position));
            Glide.with(MainActivity.this).load(categoryImages.get(position)).into(holder.image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not taken from onBindViewHolder, because
                    // the holder may have been rebound to another row since then.
                    int pos = holder.getAdapterPosition();
                    Intent intent = new Intent(MainActivity.this, CategoryListActivity.class);
                    intent.putExtra("cat_id", categoryIds.get(pos));
                    intent.putExtra("cat_name", categoryNames.get(pos));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // categoryIds sets the count; the names and images lists are filled in step with it.
            return categoryIds.size();
        }

        class CategoryHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView nameText;

            CategoryHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.ivCategory);
                nameText = itemView.findViewById(R.id.tvCategoryName);
            }
        }
    }
}

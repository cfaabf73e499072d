/*
 * Lets the user pick images from one bucket for the gallery flow. State lives in static fields
 * shared with GalleryActivity: selectedPaths collects chosen paths across buckets, selectedStates
 * holds one flag per entry of GalleryActivity.imagePaths for the bucket on screen, and
 * GalleryActivity.selectedCount counts all choices against maxSelection. onCreate rebuilds the
 * flags from selectedPaths, so imagePaths must be filled before this screen starts. Back sets no
 * result, so the caller sees RESULT_CANCELED, but toggles made here stay in the static fields
 * either way.
 */
package com.dorraro.photovideoeditor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the images of one bucket (GalleryActivity.imagePaths) in a grid. Taps select and
 * unselect images up to GalleryActivity.maxSelection; the choice stays in the static fields, which
 * GalleryActivity reads when Done returns.
 */
public class OpenGalleryImage extends AppCompatActivity {

    public static ArrayList<String> selectedPaths = new ArrayList<>();
    public static List<Boolean> selectedStates = new ArrayList<>();
    public static String mode;

    private GalleryImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_gallery_image);

        mode = getIntent().getStringExtra("FROM");

        TextView titleView = findViewById(R.id.tvTitle);
        titleView.setText(getIntent().getStringExtra("title"));

        ImageView backImage = findViewById(R.id.imgBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView doneText = findViewById(R.id.imgDone);
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("selectedPaths", "In.." + selectedPaths);
                // The chosen paths travel through selectedPaths, so the result intent carries no
                // extras.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        // One state per image of this bucket; images chosen earlier in this gallery session stay
        // selected.
        selectedStates.clear();
        for (String path : GalleryActivity.imagePaths) {
            selectedStates.add(selectedPaths.contains(path));
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Three images per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new GalleryImageAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Flips one image. A selected image is always released, while an unselected one is taken only
     * while the shared count is below the limit. E.g. with maxSelection 3 and selectedCount 3,
     * tapping a new image shows the toast and changes nothing, while tapping a selected one drops
     * the count to 2.
     */
    private void toggleSelection(int position) {
        String path = GalleryActivity.imagePaths.get(position);
        if (selectedStates.get(position)) {
            selectedStates.set(position, false);
            // remove(Object) drops the path by value, not by index.
            selectedPaths.remove(path);
            GalleryActivity.selectedCount--;
        } else if (GalleryActivity.selectedCount < GalleryActivity.maxSelection) {
            selectedStates.set(position, true);
            selectedPaths.add(path);
            GalleryActivity.selectedCount++;
        } else {
            Toast.makeText(this, "You can select up to " + GalleryActivity.maxSelection + " image(s)", Toast.LENGTH_SHORT).show();
            // Nothing changed, so there is no redraw.
            return;
        }
        // Redraws only this cell, so its check mark follows the new state.
        adapter.notifyItemChanged(position);
    }

    private class GalleryImageAdapter extends RecyclerView.Adapter<GalleryImageAdapter.ImageHolder> {

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(OpenGalleryImage.this).inflate(R.layout.item_gallery_image, parent, false);
            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(final ImageHolder holder, int position) {
            Glide.with(OpenGalleryImage.this).load(GalleryActivity.imagePaths.get(position)).into(holder.image);
            // Views are recycled, so the check mark is set from the stored flag on every bind.
            holder.check.setVisibility(selectedStates.get(position) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current position, so a recycled cell toggles the image it
                    // now shows.
                    toggleSelection(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // The grid length follows GalleryActivity.imagePaths, which selectedStates mirrors
            // index for index.
            return GalleryActivity.imagePaths.size();
        }

        class ImageHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView check;

            ImageHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.ivImage);
                check = itemView.findViewById(R.id.tvCheck);
            }
        }
    }
}

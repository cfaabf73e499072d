package com.dorraro.photovideoeditor.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.activities.ImageSelectActivity;
import com.dorraro.photovideoeditor.models.ImageItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The editor's slot row: each slot shows its number and its crop once cropped, otherwise the
 * theme's own image from the unpacked theme folder. A tap opens the gallery for that slot.
 */
public class ImageCountAdapter extends RecyclerView.Adapter<ImageCountAdapter.SlotHolder> {

    private ImageSelectActivity activity;
    private ArrayList<ImageItem> imagesList;
    private String zipPath;

    public ImageCountAdapter(ImageSelectActivity activity, ArrayList<ImageItem> imagesList, String zipPath) {
        this.activity = activity;
        this.imagesList = imagesList;
        this.zipPath = zipPath;
    }

    @Override
    public SlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_image_count, parent, false);
        return new SlotHolder(view);
    }

    @Override
    public void onBindViewHolder(final SlotHolder holder, int position) {
        final ImageItem item = imagesList.get(position);
        holder.numberText.setText(String.valueOf(item.getPosition()));
        if (item.isCropped()) {
            // Each slot's crop file is overwritten on a new crop, so its date is part of the cache key.
            Glide.with(activity).load(item.getCropPath())
                    .apply(new RequestOptions().signature(new ObjectKey(new File(item.getCropPath()).lastModified())))
                    .into(holder.image);
        } else {
            Glide.with(activity).load(zipPath + File.separator + item.getName()).into(holder.image);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openGalleryForImage(holder.getAdapterPosition(), item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    class SlotHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView numberText;

        SlotHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivSlotImage);
            numberText = itemView.findViewById(R.id.tvSlotNumber);
        }
    }
}

/*
 * Binds bucket names and cover image paths into grid cells, loading each cover through Glide from
 * its path.
 */
package com.dorraro.photovideoeditor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makvidmaker.photovideoeditor.R;

import java.util.List;

/**
 * The gallery's bucket grid: one cell per bucket with its cover image and name. The lists are the
 * caller's own and parallel; the caller handles taps.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.BucketHolder> {

    private List<String> names;
    private List<String> paths;
    private Context context;

    /**
     * The lists are kept by reference, so a caller that changes them must notify this adapter.
     */
    public ImageAdapter(List<String> names, List<String> paths, Context context) {
        this.names = names;
        this.paths = paths;
        this.context = context;
    }

    @Override
    public BucketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery_bucket, parent, false);
        return new BucketHolder(view);
    }

    @Override
    public void onBindViewHolder(BucketHolder holder, int position) {
        holder.nameText.setText(names.get(position));
        Glide.with(context).load(paths.get(position)).into(holder.cover);
    }

    @Override
    public int getItemCount() {
        // The row count comes from names alone, so paths.get throws if paths is shorter.
        return names.size();
    }

    class BucketHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView nameText;

        BucketHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.ivBucketCover);
            nameText = itemView.findViewById(R.id.tvBucketName);
        }
    }
}

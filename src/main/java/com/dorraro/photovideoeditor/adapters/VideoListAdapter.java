/*
 * Binds the shared list of NotificationData to the category grid and detects when the user has
 * scrolled to the end so more can be asked for. Each entry picks a row type: null is a loading
 * row, an entry holding a Google Mobile Ads or Facebook AdView is a banner row, and any other
 * entry is a video card. Paging is driven from outside. The constructor attaches a listener to the
 * NestedScrollView that calls the LoadMoreListener and sets isLoading; the activity later calls
 * setLoaded and, after an empty page, setNoMoreData.
 */
package com.dorraro.photovideoeditor.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.activities.FullScreenActivity;
import com.dorraro.photovideoeditor.interfaces.LoadMoreListener;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.Logger;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<NotificationData> videoList;
    private Activity activity;
    /**
     * Must match the span count of 2 that the activity gives the StaggeredGridLayoutManager, since
     * card width is the screen width divided by it.
     */
    private final int spanCount = 2;
    private LoadMoreListener loadMoreListener;
    /**
     * Set when a load-more fires and cleared only by setLoaded. While it is true, reaching the
     * bottom asks for nothing.
     */
    private boolean isLoading;
    /**
     * Starts at 5, but every bottom hit overwrites it with the laid-out child count before using
     * it.
     */
    private int visibleThreshold = 5;
    private int totalItemCount, firstVisibleItem;
    /**
     * The adapter never clears this once it is set. loadFirstPage builds a new adapter for each
     * sort, which starts paging afresh.
     */
    private boolean noMoreData = false;
    private int selectedPosition = -1;

    /**
     * Picked by position modulo 6, so items 0 and 6 share the first background.
     */
    private final int[] backgroundResIds = new int[]{R.drawable.bg_main_item_bottom_1,
            R.drawable.bg_main_item_bottom_2, R.drawable.bg_main_item_bottom_3,
            R.drawable.bg_main_item_bottom_4, R.drawable.bg_main_item_bottom_5,
            R.drawable.bg_main_item_bottom_6};

    /**
     * The recyclerView must already have a StaggeredGridLayoutManager, because it is cast here and
     * used later by the scroll listener.
     */
    public VideoListAdapter(Activity activity, RecyclerView recyclerView, ArrayList<NotificationData> videoList, NestedScrollView scrollView) {
        this.activity = activity;
        this.videoList = videoList;
        final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        // Request the next page once the scroll view has reached its bottom
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
            // diff is how far the scroll view's last child extends below the visible window, and 0
            // means it is scrolled exactly to the bottom. For example, a child bottom of 3000 with
            // height 1200 and scrollY 1800 gives 0.
            int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
            Logger.debug("scrollView", "In" + diff);
            if (diff == 0) {
                Logger.debug("scrollView", "In_1" + diff);
                visibleThreshold = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                // Passing null lets the layout manager allocate one slot per span. Only the first
                // span's position is used.
                int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions(null);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }
                // Requests more once the first visible position plus the laid-out children reaches
                // the item count, unless setNoMoreData was called. For example, with 20 items, first
                // visible 12 and 8 children, 20 <= 20 triggers a request.
                if (!isLoading && !noMoreData && (totalItemCount <= (firstVisibleItem + visibleThreshold))) {
                    Logger.debug("scrollView", "In_2 => " + totalItemCount);
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so nothing further fires until
                    // setLoaded is called.
                    isLoading = true;
                }
            }
        });
    }

    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(LoadMoreListener onLoadMoreListener) {
        loadMoreListener = onLoadMoreListener;
    }

    public void setNoMoreData() {
        noMoreData = true;
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        NotificationData item = videoList.get(position);
        if (item == null) {
            return 1;
        } else if (item.isAdMob()) {
            if (item.getAdMobView() instanceof AdView) {
                return 2;
            } else {
                return 0;
            }
        } else {
            if (item.getFacebookAdView() instanceof com.facebook.ads.AdView) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        NotificationData videoModel = videoList.get(position);
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            // Cover takes one grid column and keeps the video's aspect ratio
            float discreteSize = Resources.getSystem().getDisplayMetrics().widthPixels / spanCount;
            int width = (int) (discreteSize - AdmobHelper.dpToPx(activity, 26f));
            int height = (width * Integer.parseInt(videoModel.getVideoHeight())) / (Integer.parseInt(videoModel.getVideoWidth()));
            videoViewHolder.coverCard.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            videoViewHolder.nameText.setText(videoModel.getEffectName());
            videoViewHolder.rootLayout.setBackgroundResource(backgroundResIds[position % backgroundResIds.length]);
            videoViewHolder.nameText.setBackgroundResource(backgroundResIds[position % backgroundResIds.length]);
            // Glide first loads a 0.6-scale thumbnail, then the full image sized to the same width
            // and height as the card.
            Glide.with(activity)
                    .load((videoModel.getEffectThumb()))
                    .thumbnail(0.6f)
                    .apply(new RequestOptions().override(width, height))
                    .into(videoViewHolder.thumbnail);
            // Opens the full-screen view with the whole item as the "mList" extra, and marks it as
            // not coming from the home list.
            videoViewHolder.mainCard.setOnClickListener(v -> {
                Intent intent = new Intent(activity, FullScreenActivity.class);
                intent.putExtra("mList", videoModel);
                intent.putExtra("isHome", false);
                activity.startActivity(intent);
            });
        } else if (holder instanceof LoadingViewHolder) {
            Logger.debug("LoadingAdapter", "LoadingAdapter-----------------------------------------------------------***");
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The spinner follows isLoading at the moment the row is bound.
            if (isLoading) {
                loadingViewHolder.progressContainer.setVisibility(View.VISIBLE);
            } else {
                loadingViewHolder.progressContainer.setVisibility(View.GONE);
            }
        } else if (holder instanceof AdViewHolder) {
            Logger.debug("AdViewHolder", "AdViewHolder-----------------------------------------------------------***");
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            if (videoList.get(position).isAdMob()) {
                Logger.debug("AdMob", "AdMob Ads Call AddBanner()");
                AdView adView = videoList.get(position).getAdMobView();

                // An AdView can have only one parent, so it is detached from any earlier container
                // before being added. removeAllViews first clears whatever a recycled holder still
                // held.
                adViewHolder.adContainer.removeAllViews();
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adViewHolder.adContainer.addView(adView);
            } else {
                Logger.debug("facebook", "facebook Ads Call AddBanner()");
                com.facebook.ads.AdView adView = videoList.get(position).getFacebookAdView();
                adViewHolder.adContainer.removeAllViews();
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adViewHolder.adContainer.addView(adView);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Stays null for any type other than 0, 1 or 2.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            view = LayoutInflater.from(activity).inflate(R.layout.row_video, parent, false);
            viewHolder = new VideoViewHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_progress, parent, false);
            Logger.debug("LoadingAdapter", "LoadingAdapter-----------------------------------------------------------***\tBind");
            viewHolder = new LoadingViewHolder(view);
        } else if (viewType == 2) {
            Logger.debug("AdViewHolder", "AdViewHolder-----------------------------------------------------------***\tBind");
            view = LayoutInflater.from(activity).inflate(R.layout.item_banner_ads, parent, false);
            viewHolder = new AdViewHolder(view);
        }
        return viewHolder;
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout adContainer;

        AdViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.bannerAds);
        }
    }

    protected class LoadingViewHolder extends RecyclerView.ViewHolder {
        FrameLayout progressContainer;

        public LoadingViewHolder(View view) {
            super(view);

            progressContainer = view.findViewById(R.id.fl_item_progress);
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Field initializers run after the super call has set itemView, so these lookups see the
         * inflated row.
         */
        private ImageView thumbnail = itemView.findViewById(R.id.ivImageView);
        private CardView mainCard = itemView.findViewById(R.id.mainCardView);
        private CardView coverCard = itemView.findViewById(R.id.coverCardView);
        private TextView nameText = itemView.findViewById(R.id.txtEffectName);
        private RelativeLayout rootLayout = itemView.findViewById(R.id.rootLayout);

        VideoViewHolder(View itemView) {
            super(itemView);
        }

    }
}

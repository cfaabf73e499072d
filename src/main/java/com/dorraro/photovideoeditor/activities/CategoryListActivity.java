/*
 * Shows a two-column staggered grid of effect videos for one category and fetches it page by page
 * from a remote list endpoint. onCreate reads the category id and name from the Intent and sets up
 * the toolbar and sort menu. It then calls initList, which sets the sort order and calls
 * loadFirstPage; that clears the shared videoList and starts fetchVideos for page 1. fetchVideos
 * posts encrypted form fields with OkHttp, decrypts and parses the reply on the UI thread, and
 * appends one NotificationData per row to videoList. The first page attaches the VideoListAdapter
 * that holds the same list, and later pages are requested through that adapter's load-more
 * listener, with pageNo holding the last page that arrived.
 */
package com.dorraro.photovideoeditor.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.PowerMenu.CustomPowerMenu;
import com.dorraro.photovideoeditor.PowerMenu.MenuAnimation;
import com.dorraro.photovideoeditor.PowerMenu.OnMenuItemClickListener;
import com.dorraro.photovideoeditor.adapters.PowerMenuAdapter;
import com.dorraro.photovideoeditor.adapters.VideoListAdapter;
import com.dorraro.photovideoeditor.interfaces.LoadMoreListener;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.models.PowerMenuItem;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.FacebookAdManager;
import com.dorraro.photovideoeditor.utils.Logger;
import com.dorraro.photovideoeditor.utils.NetworkUtils;
import com.dorraro.photovideoeditor.utils.PrefManager;

import io.fabric.sdk.android.Fabric;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListActivity extends AppCompatActivity {


    private RecyclerView videoRecycler;
    private TextView noDataText;
    /**
     * Passed by reference to the adapter built in loadFirstPage, so rows appended here appear
     * after notifyDataSetChanged; it is cleared each time the list restarts from page 1.
     */
    private ArrayList<NotificationData> videoList = new ArrayList<>();
    /**
     * Sent as the Srt field. initList maps menu positions 0 to 3 to the four names and leaves it
     * unchanged for any other position, so onCreate's call with -1 keeps "popular".
     */
    private String sortOrder = "popular";
    private String categoryName;
    /**
     * Last page that has arrived: load-more asks for pageNo + 1 and raises pageNo only once that
     * page is parsed.
     */
    private int pageNo = 1;
    private VideoListAdapter adapter;
    private NestedScrollView nestedScrollView;
    private ImageView sortButton;
    private CustomPowerMenu sortMenu;
    /**
     * Set only for first-page requests, so load-more requests leave the earlier dialog reference
     * in place.
     */
    private Dialog progressDialog;
    /**
     * Empty means no category, and the Cat form field is then left out of the request.
     */
    private String categoryId = "";

    /**
     * Sets sortOrder, rebinds the grid's layout manager and restarts from page 1. Nested scrolling
     * is turned off so the outer NestedScrollView does the scrolling, and VideoListAdapter watches
     * that scroll view, not the RecyclerView, to find the bottom.
     */
    private void initList(int sortPosition) {

        if (sortPosition == 0) {
            sortOrder = "popular";
        } else if (sortPosition == 1) {
            sortOrder = "newest";
        } else if (sortPosition == 2) {
            sortOrder = "oldest";
        } else if (sortPosition == 3) {
            sortOrder = "random";
        }

        nestedScrollView = findViewById(R.id.nestedScroll);
        videoRecycler = findViewById(R.id.rvCatVideoList);
        noDataText = findViewById(R.id.tvNoData);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        videoRecycler.setLayoutManager(layoutManager);
        videoRecycler.setItemAnimator(new DefaultItemAnimator());
        videoRecycler.setNestedScrollingEnabled(false);

        loadFirstPage();
    }

    /**
     * Sets the title to categoryName and builds the sort menu. The item order Popular, Newest,
     * Oldest, Random must match the position mapping in initList, because the click listener
     * passes the raw position through.
     */
    private void setupToolbar() {
        sortButton = findViewById(R.id.imgSort);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.tv_cat_name);
        ImageView imgBack = findViewById(R.id.iv_back);
        setSupportActionBar(mToolbar);
        AdmobHelper.styleToolbarTitle(mToolbar, this);
        mToolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_settings));
        tvTitle.setText(categoryName);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sortMenu = new CustomPowerMenu.Builder<>(this, new PowerMenuAdapter())
                .addItem(new PowerMenuItem(getResources().getDrawable(R.drawable.ic_popular), "Popular"))
                .addItem(new PowerMenuItem(getResources().getDrawable(R.drawable.ic_newest), "Newest"))
                .addItem(new PowerMenuItem(getResources().getDrawable(R.drawable.ic_old), "Oldest"))
                .addItem(new PowerMenuItem(getResources().getDrawable(R.drawable.ic_random), "Random"))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        // After the menu closes, an interstitial may show, and the list then
                        // reloads from page 1 with the chosen order.
                        sortMenu.dismiss();
                        if (AdmobHelper.canShowInterstitial) {
                            FacebookAdManager.showInterstitialAd(CategoryListActivity.this);
                        }
                        initList(position);
                    }
                })
                .setAnimation(MenuAnimation.ELASTIC_TOP_RIGHT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .build();

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortMenu.showAsDropDown(sortButton);
            }
        });
    }

    /**
     * Resets the list and page counter, then queues the page-1 request. The adapter is built right
     * after the request is queued, and the response is posted to the UI thread, so it runs only
     * after this method returns; it is then set on the RecyclerView.
     */
    private void loadFirstPage() {
        videoList.clear();
        pageNo = 1;
        fetchVideos(pageNo, false);
        adapter = new VideoListAdapter(this, videoRecycler, videoList, nestedScrollView);
    }

    /**
     * Sends one page request and, on success, appends its rows to videoList. With isLoadMore
     * false, a loading dialog is shown and the reply attaches the adapter. With true, the list
     * stays visible, and the reply updates pageNo and clears the adapter's loading flag. Without a
     * network it only shows a toast and sends nothing.
     */
    public void fetchVideos(final int page, final boolean isLoadMore) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            Logger.debug("GetVideoCategory", "In.");
            if (!isLoadMore) {
                progressDialog = AppUtils.showLoadingDialog(this);
            }
            // Logs full request and response bodies. A new client with 30-second connect, write
            // and read timeouts is built for every call.
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build();

            // Token from preferences. Only whether it is null gets logged, never its value.
            String token = PrefManager.getInstance().get("pref_token");
            Logger.debug("FirebaseInstanceId", "" + (token != null));

            // Each form value goes through AdmobHelper.encryptString before sending, and the reply
            // goes through decryptString before JSON parsing.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("Srt", AdmobHelper.encryptString(sortOrder))
                    .add("Pge", AdmobHelper.encryptString(String.valueOf(page)))
                    .add("Tkn", AdmobHelper.encryptString(token));
            // Cat is added only for a non-empty categoryId. onCreate sets it to "" when the Intent
            // has no cat_id.
            if (!(categoryId.equals("") || categoryId.isEmpty())) {
                formBuilder.add("Cat", AdmobHelper.encryptString(categoryId));
            }
            Logger.info("PAram", "Sort :" + sortOrder + "\tPageNo:" + page + "\tcat_id :" + categoryId);
            FormBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url("https://api.example/app/APIV2/MainList.php?")
                    .post(formBody)
                    .build();

            // enqueue runs the call off the main thread. Both callbacks switch to the UI thread
            // with runOnUiThread before touching views, the list or the adapter.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, final Response response) {

                    try {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // The body can be read only once. Its decrypted text must be a
                                    // JSON object with a boolean Success, or the surrounding catch
                                    // ends the request as failed.
                                    String encryptedRes = response.body().string();
                                    Logger.debug("responseCallback","" + encryptedRes);
                                    final String res = AdmobHelper.decryptString(encryptedRes);
                                    Logger.debug("res", "" + res);
                                    final JSONObject object = new JSONObject(res);
                                    Logger.debug("GetVideoCategory", "onResponse." + res);
                                    final boolean mStatus = object.getBoolean("Success");

                                    if (mStatus) {
                                        Logger.debug("GetVideoCategory", "mStatus." + mStatus);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Every row needs all twelve keys. A missing key
                                                    // makes getString throw JSONException; the catch
                                                    // then only hides the first-page dialog, and the
                                                    // adapter, listener and visibility steps below are
                                                    // skipped.
                                                    JSONArray jsonArray = object.getJSONArray("Rows");
                                                    Logger.debug("VideoList", "Videos Length : " + jsonArray.length() + "\tmList : " + videoList.size());
                                                    // Stores the size of this page, not the running
                                                    // total, in preferences.
                                                    PrefManager.getInstance().put("PREF_VIDEO_ARRAY", jsonArray.length());
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jsonall = (JSONObject) jsonArray.get(i);
                                                        String strID = jsonall.getString("ID");
                                                        String strEffectName = jsonall.getString("EffectName");
                                                        String strEffectVideo = jsonall.getString("EffectSample");
                                                        String strEffectImg = jsonall.getString("EffectThumb");
                                                        String strEffectView = jsonall.getString("EffectView");
                                                        String strEffectUsed = jsonall.getString("EffectUsed");
                                                        String strEffectZip = jsonall.getString("EffectZip");
                                                        String strDate = jsonall.getString("Date");
                                                        String strVideoW = jsonall.getString("VideoW");
                                                        String strVideoH = jsonall.getString("VideoH");
                                                        String strVideoD = jsonall.getString("VideoD");
                                                        String strVideo_IsActive = jsonall.getString("isActive");

                                                        Logger.debug("JSONObject Encrypt", "In..ItemVideo==> " + strEffectVideo + "\nItemImg==> " + strEffectImg);
                                                        Logger.debug("jsonArray...", "" + strID + " <==> " + strEffectName);
                                                        Logger.debug("jsonArray...", "" + strID);

                                                        NotificationData item = new NotificationData();
                                                        item.setId(strID);
                                                        item.setEffectName(strEffectName);
                                                        item.setEffectSample(strEffectVideo);
                                                        item.setEffectThumb(strEffectImg);
                                                        item.setEffectView(strEffectView);
                                                        item.setEffectUsed(strEffectUsed);
                                                        item.setEffectZip(strEffectZip);
                                                        item.setVideoWidth(strVideoW);
                                                        item.setDate(strDate);
                                                        item.setVideoHeight(strVideoH);
                                                        item.setVideoD(strVideoD);
                                                        item.setIsActive(strVideo_IsActive);

                                                        videoList.add(item);
                                                    }

                                                    Logger.debug("jsonArray...", "size=> " + videoList.size());

                                                    // The first page attaches the adapter. Later pages
                                                    // become pageNo, refresh it and clear its loading flag
                                                    // so the next bottom hit can request again; an empty
                                                    // page means there are no more.
                                                    if (!isLoadMore) {
                                                        videoRecycler.setAdapter(adapter);
                                                        adapter.notifyDataSetChanged();
                                                    } else {
                                                        Logger.debug("setLoaded", "In ");
                                                        pageNo = page;
                                                        adapter.notifyDataSetChanged();
                                                        adapter.setLoaded();
                                                        if (jsonArray.length() == 0) {
                                                            adapter.setNoMoreData();
                                                        }
                                                    }
                                                    if (!isLoadMore) {
                                                        AppUtils.hideDialog(progressDialog);
                                                    }
                                                    // Set again after every successful page. Each call
                                                    // fetches the page after pageNo as a load-more.
                                                    adapter.setOnLoadMoreListener(new LoadMoreListener() {
                                                        @Override
                                                        public void onLoadMore() {
                                                            // A null entry is added and removed at once, each
                                                            // with its own notice. Null is the loading-row type
                                                            // in VideoListAdapter.getItemViewType, and the list
                                                            // is back to its old size before the next page is
                                                            // fetched.
                                                            videoList.add(null);
                                                            adapter.notifyItemInserted(videoList.size() - 1);
                                                            videoList.remove(videoList.size() - 1);
                                                            adapter.notifyItemRemoved(videoList.size());
                                                            fetchVideos(pageNo + 1, true);
                                                        }
                                                    });
                                                    // After any page, an empty list shows the no-data
                                                    // text in place of the grid.
                                                    if (videoList.size() == 0) {
                                                        Logger.debug("mList", "JSONException." + 0);
                                                        noDataText.setVisibility(View.VISIBLE);
                                                        videoRecycler.setVisibility(View.GONE);
                                                    } else {
                                                        Logger.debug("mList", "JSONException." + videoList.size());
                                                        noDataText.setVisibility(View.GONE);
                                                        videoRecycler.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException e) {
                                                    if (!isLoadMore) {
                                                        AppUtils.hideDialog(progressDialog);
                                                    }
                                                    Logger.debug("GetAdsData", "JSONException." + e);
                                                }

                                            }
                                        });
                                    } else {
                                        // When Success is false, the server's Msg is logged, the
                                        // request ends and the list is left as it was.
                                        runOnUiThread(() -> {
                                            endFailedRequest(isLoadMore);
                                            try {
                                                Logger.debug("Exception", "In..." + object.getString("Msg"));
                                            } catch (JSONException exception) {
                                                Logger.debug("Exception", "In..." + exception.getMessage());
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    endFailedRequest(isLoadMore);
                                    Logger.debug("Exception", "In..." + e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Reached only if posting to the UI thread throws. The dialog is hidden
                        // whatever isLoadMore was.
                        AppUtils.hideDialog(progressDialog);
                        Logger.debug("Exception", "In..." + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // Network or I/O failure: a toast, then the same clean-up as a reply that was
                    // not a success.
                    Logger.debug("GetVideoCategory", "onFailure." + e.getMessage());
                    runOnUiThread(() -> {
                        Toast.makeText(CategoryListActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                        endFailedRequest(isLoadMore);
                    });
                }
            });

        } else {
            // No network: nothing is sent and no dialog is shown.
            Toast.makeText(this, getString(R.string.msg_error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends a request that brought no page: the first page's dialog is hidden, and after a
     * load-more the next bottom hit may ask for that page again.
     */
    private void endFailedRequest(boolean isLoadMore) {
        if (!isLoadMore) {
            AppUtils.hideDialog(progressDialog);
        } else {
            adapter.setLoaded();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_category_list);
        if (getIntent().hasExtra("cat_id")) {
            categoryId = getIntent().getStringExtra("cat_id");
        } else {
            categoryId = "";
        }
        if (getIntent().hasExtra("cat_name")) {
            categoryName = getIntent().getStringExtra("cat_name");
        }
        if (AdmobHelper.canShowInterstitial) {
            FacebookAdManager.showInterstitialAd(this);
        }
        Logger.debug("cat_id", "In.." + categoryId);

        // Placeholder frame that FacebookAdManager.loadNativeAd fills with a native ad.
        FrameLayout adplaceholder = findViewById(R.id.fl_adplaceholder);

        FacebookAdManager.loadNativeAd(this, adplaceholder);
        setupToolbar();
        initList(-1);
    }
}

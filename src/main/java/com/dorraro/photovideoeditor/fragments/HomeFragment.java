/*
 * Shows a two-column staggered grid of video effect entries, fetched page by page from a remote
 * list service for the category and sort order given at creation. onCreateView builds the views
 * and calls setAdapter, which resets the list and asks for page 1. fetchVideos posts encrypted
 * form fields with OkHttp, then decrypts and parses the reply on the UI thread, appends each row
 * as a NotificationData, and attaches or refreshes the adapter. The adapter's load-more callback
 * calls fetchVideos for the next page. The progress dialog, the item list and pageNo are shared
 * across these calls, and endFailedRequest releases the dialog or the adapter's loading state when
 * a request brings no page.
 */
package com.dorraro.photovideoeditor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.adapters.VideoListAdapter;
import com.dorraro.photovideoeditor.interfaces.LoadMoreListener;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.FacebookAdManager;
import com.dorraro.photovideoeditor.utils.Logger;
import com.dorraro.photovideoeditor.utils.NetworkUtils;
import com.dorraro.photovideoeditor.utils.PrefManager;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    ArrayList<Integer> ids = new ArrayList<>();
    private Activity activity;
    private Dialog progressDialog;
    /**
     * Replaced in onCreateView by the "cat_id" argument; an empty value leaves the Cat field out
     * of the request.
     */
    private String categoryId = "";
    /**
     * Grows with each page that arrives and is cleared only when the view is created again.
     */
    private ArrayList<NotificationData> videoItems = new ArrayList<>();
    /**
     * Number of the last page whose rows were added; a load-more asks for pageNo + 1.
     */
    private int pageNo = 1;
    private RecyclerView recyclerView;
    private VideoListAdapter videoAdapter;
    private NestedScrollView scrollView;
    /**
     * Sent, encrypted, as the Srt form field on every request.
     */
    private String pageSort;

    /**
     * The two argument keys written here must match the keys onCreateView reads back.
     */
    public static Fragment newInstance(String categoryId, String pageSort) {
        Bundle args = new Bundle();
        args.putString("cat_id", categoryId);
        args.putString("pageSort", pageSort);
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setAdapter() {
        // A recreated view starts again from page 1 with an emptied list.
        videoItems.clear();
        pageNo = 1;
        // The request is only enqueued here, and its result is posted back to the UI thread, so it
        // runs after this method and onCreateView return. By then videoAdapter, assigned on the
        // next line, exists.
        fetchVideos(pageNo, false);
        videoAdapter = new VideoListAdapter(getActivity(), recyclerView, videoItems, scrollView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Reads the arguments stored by newInstance each time the view is created.
        categoryId = getArguments().getString("cat_id");
        pageSort = getArguments().getString("pageSort");
        Logger.log("cat_id", "In.." + categoryId);
        Logger.log("pageSort", "In.." + pageSort);
        FrameLayout fl_adplaceholder = view.findViewById(R.id.fl_adplaceholder);
        // The native ad is loaded into its own placeholder, separate from the video grid.
        FacebookAdManager.loadNativeAd(getActivity(), fl_adplaceholder);
        scrollView = view.findViewById(R.id.nestedScroll);
        recyclerView = view.findViewById(R.id.rvVideoList);
        // Two columns laid out vertically; items of different heights are staggered rather than
        // kept in rows.
        RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The list does not run its own nested scrolling, so scrolling is left to the enclosing
        // scroll view, which the adapter is also given.
        recyclerView.setNestedScrollingEnabled(false);

        setAdapter();
        return view;
    }

    public void fetchVideos(int pageNo, final boolean isLoadMore) {
        // Without a network, no request is made and only the toast at the end is shown.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            Logger.log("GetVideoCategory", "In.");
            if (!isLoadMore) {
                // Only the first page shows a blocking dialog; load-more requests run without one.
                progressDialog = AppUtils.showLoadingDialog(getActivity());
            }
            final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // A new client is built for each call, with 30-second connect, write and read
            // timeouts, and full request and response bodies sent to the log.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(logging)
                    .build();

            // The stored token goes out as the Tkn field.
            String token = PrefManager.getInstance().get("pref_token");
            Logger.log("FirebaseInstanceId", "" + token);

            // Every form value passes through encryptString, and the reply passes through
            // decryptString before parsing, so both sides must use the matching scheme.
            FormBody.Builder builder = new FormBody.Builder()
                    .add("Srt", AdmobHelper.encryptString(pageSort))
                    .add("Pge", AdmobHelper.encryptString(String.valueOf(pageNo)))
                    .add("Tkn", AdmobHelper.encryptString(token));

            // In effect, the category field is added only when categoryId is non-empty.
            if (!categoryId.equals("") || !categoryId.isEmpty()) {
                builder.add("Cat", AdmobHelper.encryptString(categoryId));
            }

            FormBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url("https://videoapp.example/APIV2/MainList.php?")
                    .post(formBody)
                    .build();

            // The call runs asynchronously, and both callbacks arrive on an OkHttp background
            // thread, so every view and adapter change below is posted with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.log("GetVideoCategory", "onFailure." + e.getMessage());
                    try {
                        // Any exception while reaching the host activity is caught below and only
                        // logged; the dialog then stays up.
                        Activity host = getActivity();
                        host.runOnUiThread(() -> {
                            Toast.makeText(host, host.getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                            endFailedRequest(isLoadMore);
                        });
                    } catch (Exception exception) {
                        Logger.log("Exception", "In..." + exception.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The body is read completely into a string here, on the UI
                                    // thread.
                                    String responseCallback = response.body().string();
                                    Logger.log("responseCallback", "" + responseCallback);
                                    String res = AdmobHelper.decryptString(responseCallback);
                                    Logger.log("res", "" + res);
                                    // A reply that does not decrypt to valid JSON throws, and the
                                    // catch below ends the request.
                                    final JSONObject object = new JSONObject(res);
                                    Logger.log("GetVideoCategory", "onResponse." + res);
                                    // When Success is false, the server's Msg is logged, the
                                    // request ends and no rows are added.
                                    boolean mStatus = object.getBoolean("Success");
                                    if (mStatus) {
                                        Logger.log("GetVideoCategory", "mStatus." + mStatus);
                                        // This code is already on the UI thread, so runOnUiThread
                                        // runs this block immediately instead of queueing it.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // A missing Rows key throws a JSONException; the
                                                    // handler below hides the first page's dialog but,
                                                    // for a load-more, only logs.
                                                    final JSONArray jsonArray = object.getJSONArray("Rows");
                                                    int size = jsonArray.length();
                                                    // Random positions within the new page; the results are not used
                                                    if (size >= 10) {
                                                        int h = videoItems.size() + jsonArray.length();

                                                        int start = h - 10;
                                                        int end = size;

                                                        Logger.log("FAcebook", h + "\t" + start + "\t" + videoItems.size() + "\t" + jsonArray.length() + "\t" + size);

                                                        int index1 = new Random().nextInt(Math.max(1, Math.abs(end - start))) + start;
                                                        int index2 = new Random().nextInt(h - (start + 1)) + (start + 1);

                                                    } else if (size >= 2) {
                                                        int index1 = new Random().nextInt(size - 1) + 1;
                                                    }


                                                    Logger.log("VideoList", "Videos Length : " + jsonArray.length() + "\tmList : " + videoItems.size());
                                                    // The stored count is the size of the latest page
                                                    // only, not the running total.
                                                    PrefManager.getInstance().put("PREF_VIDEO_ARRAY", jsonArray.length());

                                                    // Every row must carry all twelve keys. A missing
                                                    // key throws and stops the loop, and rows already
                                                    // added stay in videoItems without a refresh being
                                                    // sent.
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                                        String ID = jsonObject.getString("ID");
                                                        String EffectName = jsonObject.getString("EffectName");
                                                        String EffectSample = jsonObject.getString("EffectSample");
                                                        String EffectThumb = jsonObject.getString("EffectThumb");
                                                        String EffectView = jsonObject.getString("EffectView");
                                                        String EffectUsed = jsonObject.getString("EffectUsed");
                                                        String EffectZip = jsonObject.getString("EffectZip");
                                                        String Date = jsonObject.getString("Date");
                                                        String VideoW = jsonObject.getString("VideoW");
                                                        String VideoH = jsonObject.getString("VideoH");
                                                        String VideoD = jsonObject.getString("VideoD");
                                                        String isActive = jsonObject.getString("isActive");


                                                        Logger.log("JSONObject Encrypt", "In..ItemVideo==> " + EffectSample + "\nItemImg==> " + EffectThumb);
                                                        Logger.log("jsonArray...", "" + ID + " <==> " + EffectName);
                                                        Logger.log("jsonArray...", "" + ID);

                                                        NotificationData item = new NotificationData();
                                                        item.setId(ID);
                                                        item.setEffectName(EffectName);
                                                        item.setEffectSample(EffectSample);
                                                        item.setEffectThumb(EffectThumb);
                                                        item.setEffectView(EffectView);
                                                        item.setEffectUsed(EffectUsed);
                                                        item.setEffectZip(EffectZip);
                                                        item.setVideoW(VideoW);
                                                        item.setDate(Date);
                                                        item.setVideoH(VideoH);
                                                        item.setVideoD(VideoD);
                                                        item.setIsActive(isActive);

                                                        videoItems.add(item);
                                                    }


                                                    Logger.log("jsonArray...", "size=> " + videoItems.size());

                                                    // The first page attaches the adapter. Later pages
                                                    // become pageNo and refresh the adapter that is
                                                    // already attached; an empty page means there are no
                                                    // more.
                                                    if (!isLoadMore) {
                                                        // The adapter is attached only once per view, after
                                                        // page 1's rows are in the list.
                                                        recyclerView.setAdapter(videoAdapter);
                                                        videoAdapter.notifyDataSetChanged();
                                                    } else {
                                                        Logger.log("setLoaded", "In ");
                                                        // The parameter shadows the field, so this moves the
                                                        // field forward. For example, with the field at 1, a
                                                        // load-more asks for 2, and the field becomes 2 only
                                                        // here; if that request fails, the field stays 1 and
                                                        // the next try asks for 2 again.
                                                        HomeFragment.this.pageNo = pageNo;
                                                        videoAdapter.notifyDataSetChanged();
                                                        // Clears the adapter's loading state so the next
                                                        // bottom hit can start another load.
                                                        videoAdapter.setLoaded();
                                                        if (jsonArray.length() == 0) {
                                                            videoAdapter.setNoMoreData();
                                                        }
                                                    }


                                                    if (!isLoadMore) {
                                                        AppUtils.hideDialog(progressDialog);
                                                    }

                                                    // Each successful page installs a new listener,
                                                    // replacing the old one. It reads the field pageNo
                                                    // when it fires, not a value captured now.
                                                    videoAdapter.setOnLoadMoreListener(new LoadMoreListener() {
                                                        @Override
                                                        public void onLoadMore() {
                                                            // A null placeholder is added and removed at once.
                                                            // With 20 items, it is inserted at position 20 and
                                                            // reported there, then removed, and position 20 is
                                                            // reported removed, leaving the list at 20.
                                                            videoItems.add(null);

                                                            videoAdapter.notifyItemInserted(videoItems.size() - 1);

                                                            videoItems.remove(videoItems.size() - 1);
                                                            videoAdapter.notifyItemRemoved(videoItems.size());

                                                            // The page after pageNo is asked for; pageNo
                                                            // advances only when that page arrives.
                                                            fetchVideos(HomeFragment.this.pageNo + 1, true);


                                                        }
                                                    });


                                                } catch (JSONException jE) {
                                                    // Only the first page has a dialog to hide.
                                                    if (!isLoadMore) {
                                                        AppUtils.hideDialog(progressDialog);
                                                    }
                                                    Logger.log("GetAdsData", "JSONException." + jE);
                                                }
                                            }
                                        });

                                    } else {
                                        // Already on the UI thread, so this also runs at once; the
                                        // request ends before the server's message is read.
                                        getActivity().runOnUiThread(() -> {
                                            endFailedRequest(isLoadMore);
                                            try {
                                                Logger.log("Exception", "In..." + object.getString("Msg"));
                                            } catch (JSONException e) {
                                                Logger.log("Exception", "In..." + e.getMessage());
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // This runs on the UI thread, so the failure path may touch
                                    // the dialog and the adapter directly.
                                    endFailedRequest(isLoadMore);
                                    Logger.log("Exception", "In..." + e.getMessage());
                                }


                            }

                        });

                    } catch (Exception e) {
                        // Reached when posting to the UI thread throws, such as when getActivity()
                        // returns null after the fragment has been detached. It runs on the
                        // callback thread.
                        AppUtils.hideDialog(progressDialog);
                        Logger.log("Exception", "In..." + e.getMessage());
                    }
                }
            });

        } else {
            // For a load-more, nothing else is reset here; the adapter's loading state is left as
            // it was.
            Toast.makeText(getActivity(), getString(R.string.msg_error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends a request that brought no page: the first page's dialog is hidden, and after a
     * load-more the next bottom hit may ask for that page again.
     */
    private void endFailedRequest(boolean isLoadMore) {
        // A false flag means the page-1 request that opened the dialog.
        if (!isLoadMore) {
            AppUtils.hideDialog(progressDialog);
        } else {
            // Lets the adapter ask for the same page again, since pageNo was not advanced.
            videoAdapter.setLoaded();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host context is not an Activity.
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after detaching.
        activity = null;
    }

}

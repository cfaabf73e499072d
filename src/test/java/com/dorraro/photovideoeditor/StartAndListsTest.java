/*
 * Covers startup and the list screens against a stub backend that is started before each test and
 * stopped after. The splash tests change the server's first-call answer, the network, the stored
 * permissions or the push intent. They check, in turn, the stored config and logo, the close
 * panel, the offline toast, the permission flow and the screen that opens next. The list tests
 * load the home grid and the category list page by page, sort them and force failures with the
 * server's plainReplies flag, a stale token or a stopped server. Three helpers share the work:
 * bottom() scrolls to the end to ask for the next page, loading() reads the adapter's private
 * flag, and name() reads a row's title by adapter position.
 */
package com.dorraro.photovideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorraro.photovideoeditor.activities.CategoryListActivity;
import com.dorraro.photovideoeditor.activities.FullScreenActivity;
import com.dorraro.photovideoeditor.activities.FullScreenActivityMy;
import com.dorraro.photovideoeditor.activities.MainActivity;
import com.dorraro.photovideoeditor.activities.SplashScreenActivity;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.server.BackendServer;
import com.dorraro.photovideoeditor.server.Phone;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.PrefManager;
import com.makvidmaker.photovideoeditor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Start and app config, storage permission, main screen, home grid, category list. */
@RunWith(RobolectricTestRunner.class)
public class StartAndListsTest {

    /**
     * The stub backend for one test; tests change its firstCall and plainReplies fields to steer
     * its answers.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started fresh for each test, so changed fields do not carry into the next
        // one.
        server = BackendServer.start(new File("stubs/server/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstCall101StoresConfigDownloadsLogoAndOpensMain() throws Exception {
        // Launching runs the splash and its first call, which stores the config read below.
        Phone.launch();
        PrefManager prefs = PrefManager.getInstance();
        String id = Settings.Secure.getString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The registration ID stored on the phone must match the FCM value the server recorded for
        // this device's ANDROID_ID.
        assertNotNull(prefs.get("PREF_REGISTRATION_ID"));
        assertEquals(prefs.get("PREF_REGISTRATION_ID"), server.device(id).get("FCM"));
        assertNotNull(prefs.get("pref_token"));
        // The category count is stored as a number, and each category's name and ID keys are
        // indexed from 0.
        assertEquals(2, (int) prefs.get("PREF_CATEGORY_ARRAY"));
        assertEquals("Love", prefs.get("KEY_CAT_NAME0"));
        assertEquals("2", prefs.get("KEY_CAT_ID1"));
        // The logo is saved at the app's temp path, and the test waits until its size equals that
        // of the stub's water.png.
        File logo = new File(AppUtils.getTempPath(null, false));
        long size = new File("stubs/server/data/media/water.png").length();
        Phone.waitFor("water1.png", () -> logo.length() == size);
        assertEquals("water1.png", logo.getName());
    }

    @Test
    public void firstCall103ShowsClosePanelWhoseButtonOpensTheAppLink() throws Exception {
        // Makes the server answer the first call with 103, which switches the splash to its close
        // panel.
        server.firstCall = 103;
        Phone.prepare();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Lets the splash delay pass before the panel is checked.
        Phone.pass(Duration.ofSeconds(3));
        View panel = splash.findViewById(R.id.ll_close_app);
        Phone.waitFor("close panel", () -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.ll_splash).getVisibility());
        // describe() lists each view's class, ID and text; the AppCompat prefix is stripped so the
        // class names read as plain widgets.
        assertEquals("TextView tv_maintitle: We have moved\nTextView tv_title: A new app is here\n"
                + "TextView tv_description: This version is no longer served. Please install the new app to keep making videos.\n"
                + "Button btn_go_to_app: Get the new app\n", Phone.describe(panel).replace("AppCompat", ""));
        splash.findViewById(R.id.btn_go_to_app).performClick();
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The button opens the app's store page through a VIEW intent.
        assertEquals("https://play.google.com/store/apps/details?id=com.makvidmaker.photovideoeditor", link.getDataString());
    }

    @Test
    public void offlineStartShowsInternetToast() {
        Phone.prepare();
        // A null active network makes the splash treat the device as offline.
        shadowOf(Phone.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Phone.pass(Duration.ofSeconds(3));
        assertEquals(Phone.app().getString(R.string.msg_error_internet), ShadowToast.getTextOfLatestToast());
        // Offline, the splash shows the toast and starts no screen.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void storagePermissionAskedThenRationaleAsksAgainAndGrantStarts() throws Exception {
        Phone.prepare();
        String[] both = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both storage permissions start denied, so the splash must ask for them.
        shadowOf(Phone.app()).denyPermissions(both);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // The splash asks for both permissions in one request with code 107.
        assertEquals(107, first.requestCode);
        assertEquals(2, first.requestedPermissions.length);
        // With the rationale flag set, a denial makes the splash show an explanation dialog
        // instead of giving up.
        shadowOf(Phone.app().getPackageManager()).setShouldShowRequestPermissionRationale(both[0], true);
        int denied = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(107, both, new int[]{denied, denied});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to allow access to the permissions",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Compares request objects by identity, so a second request for the same permissions is
        // noticed.
        Phone.waitFor("asked again", () -> shadow.getLastRequestedPermission() != first);
        shadowOf(Phone.app()).grantPermissions(both);
        // Drains the intents queued by the permission requests, so the next check only sees the
        // activity started after the grant.
        while (shadowOf(Phone.app()).getNextStartedActivity() != null) {
            // the permission requests' own intents
        }
        int granted = PackageManager.PERMISSION_GRANTED;
        splash.onRequestPermissionsResult(107, both, new int[]{granted, granted});
        // After the grant, the splash waits out its delay and then opens the main screen.
        Phone.pass(Duration.ofSeconds(3));
        Phone.next(MainActivity.class);
    }

    @Test
    public void mainScreenCategoriesMyVideosAndNotification() throws Exception {
        Phone.prepare();
        File videos = new File(AppUtils.getAppDirectory(Phone.app()), "Videos");
        videos.mkdirs();
        // Only .mp4 files are listed, so notes.txt must be left out of My Videos.
        Files.write(new File(videos, "old.mp4").toPath(), new byte[]{1});
        // Setting old.mp4's modified time to 1000 ms after the epoch makes it older than new.mp4,
        // which is written with the current time.
        new File(videos, "old.mp4").setLastModified(1000);
        Files.write(new File(videos, "new.mp4").toPath(), new byte[]{1});
        Files.write(new File(videos, "notes.txt").toPath(), new byte[]{1});
        NotificationData pushed = new NotificationData();
        pushed.setEffectName("Pushed");
        // A push intent carrying an item makes the splash open the main screen and then the
        // preview for that item.
        Intent fcm = new Intent(Phone.app(), SplashScreenActivity.class).putExtra("isFcm", true).putExtra("mData", pushed);
        Robolectric.buildActivity(SplashScreenActivity.class, fcm).setup();
        Phone.pass(Duration.ofSeconds(3));
        MainActivity main = Phone.next(MainActivity.class);
        // The preview is started after the main screen, so it is next in the queue.
        Intent preview = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("Pushed", ((NotificationData) preview.getSerializableExtra("mList")).getEffectName());

        RecyclerView strip = main.findViewById(R.id.rvCategory);
        // The category strip shows one entry per stored category, in stored order.
        assertEquals("TextView tvCategoryName: Love\nTextView tvCategoryName: Birthday\n",
                Phone.describe(strip).replace("AppCompat", ""));
        strip.getChildAt(1).performClick();
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryListActivity.class.getName(), category.getComponent().getClassName());
        // Tapping the second entry hands the list screen that category's ID and name.
        assertEquals("2", category.getStringExtra("cat_id"));
        assertEquals("Birthday", category.getStringExtra("cat_name"));

        ListView mine = main.findViewById(R.id.lvMyVideos);
        assertEquals(2, mine.getAdapter().getCount());
        // My Videos is sorted newest first.
        assertEquals("new.mp4", mine.getAdapter().getItem(0));
        assertEquals("old.mp4", mine.getAdapter().getItem(1));
        // Clicking position 1 opens old.mp4 in the own-video preview, passed as an absolute path.
        mine.performItemClick(null, 1, 1);
        Intent own = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenActivityMy.class.getName(), own.getComponent().getClassName());
        assertEquals(new File(videos, "old.mp4").getAbsolutePath(), own.getStringExtra("path"));
    }

    @Test
    public void homeGridLoadsPageOneThenPageTwoAtTheBottomAndOpensACard() throws Exception {
        MainActivity main = Phone.launch();
        RecyclerView grid = main.findViewById(R.id.rvVideoList);
        Phone.waitFor("page 1", () -> grid.getAdapter() != null && grid.getChildCount() == 6);
        // Exactly one dialog was shown, the loading dialog, and it is hidden once page 1 is in.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals("Forever Together", name(grid, 0));
        View cover = grid.getChildAt(0).findViewById(R.id.coverCardView);
        // The card height is the width scaled by 426/240 with integer division; a 240 px width
        // gives a 426 px height.
        assertEquals(cover.getLayoutParams().width * 426 / 240, cover.getLayoutParams().height);

        bottom(main);
        // Page 2 adds four items to the six of page 1, making 10.
        Phone.waitFor("page 2", () -> grid.getAdapter().getItemCount() == 10);
        // The second wait needs the ten rows actually laid out before row 9 can be read.
        Phone.waitFor("page 2 laid out", () -> grid.getChildCount() == 10);
        assertEquals("Two Hearts", name(grid, 9));

        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The first card carries item ID 4, and the preview is told it was not opened from home.
        assertEquals("4", ((NotificationData) intent.getSerializableExtra("mList")).getName());
        assertFalse(intent.getBooleanExtra("isHome", true));

        // Back from the back stack, the grid's new view starts again from page 1.
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment home = fragments.findFragmentById(R.id.frameContainer);
        // Detaching and attaching the fragment destroys and rebuilds its view, which reloads only
        // page 1.
        fragments.beginTransaction().detach(home).commitNow();
        fragments.beginTransaction().attach(home).commitNow();
        RecyclerView again = main.findViewById(R.id.rvVideoList);
        Phone.waitFor("the new grid", () -> again.getAdapter() != null && again.getChildCount() > 0);
        assertEquals(6, again.getAdapter().getItemCount());
        assertEquals("Forever Together", name(again, 0));
    }

    @Test
    public void categoryListPagesOnUntilAnEmptyPage() throws Exception {
        Phone.launch();
        Intent intent = new Intent(Phone.app(), CategoryListActivity.class).putExtra("cat_id", "1").putExtra("cat_name", "Love");
        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
        RecyclerView grid = list.findViewById(R.id.rvCatVideoList);
        Phone.waitFor("page 1", () -> grid.getAdapter() != null && grid.getChildCount() == 6);
        bottom(list);
        // Page 2 of category 1 adds a single row, and the loading flag clears once it is added.
        Phone.waitFor("page 2", () -> grid.getChildCount() == 7 && !loading(grid));
        bottom(list);
        // Reaching the bottom again asks for page 3 at once.
        assertTrue("page 3 asked for", loading(grid));
        // Page 3 comes back empty.
        Phone.waitFor("the empty page 3", () -> !loading(grid));
        bottom(list);
        // After an empty page, scrolling to the bottom asks for nothing more.
        assertFalse("no page 4 asked for", loading(grid));
        assertEquals(7, grid.getAdapter().getItemCount());
    }

    @Test
    public void requestsThatFailEndTheirLoadingAndTheSamePageLoadsLater() throws Exception {
        MainActivity main = Phone.launch();
        RecyclerView grid = main.findViewById(R.id.rvVideoList);
        Phone.waitFor("page 1", () -> grid.getAdapter() != null && grid.getChildCount() == 6);
        // While this flag is set, the server's answers make the app's request fail.
        server.plainReplies = true;
        bottom(main);
        // The failed page 2 still clears the loading flag, so the same page can be asked for
        // again.
        Phone.waitFor("the failed page 2", () -> !loading(grid));
        server.plainReplies = false;
        bottom(main);
        // The retried page 2 loads the four missing items.
        Phone.waitFor("page 2", () -> grid.getAdapter().getItemCount() == 10);

        String token = PrefManager.getInstance().get("pref_token");
        // For each screen, a stale token and then failing replies must each end with the loading
        // dialog hidden; the real token is restored in between.
        for (Class<? extends Activity> screen : List.of(MainActivity.class, CategoryListActivity.class)) {
            PrefManager.getInstance().put("pref_token", "stale");
            hidesItsLoadingDialog(screen);
            PrefManager.getInstance().put("pref_token", token);
            server.plainReplies = true;
            hidesItsLoadingDialog(screen);
            server.plainReplies = false;
        }

        // With the server stopped, every request fails.
        server.stop();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Phone.pass(Duration.ofSeconds(3));
        String wrong = Phone.app().getString(R.string.msg_something_went_wrong);
        // The splash reports the failure with the generic error toast.
        Phone.waitFor("the splash's toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        hidesItsLoadingDialog(MainActivity.class);
        hidesItsLoadingDialog(CategoryListActivity.class);
        // Three toasts are counted over the whole test.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    private static void hidesItsLoadingDialog(Class<? extends Activity> screen) throws InterruptedException {
        // The latest dialog is noted first, so the check can prove the screen showed a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(screen).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotSame(before, loading);
        // The new dialog must be hidden once the screen's request ends, whatever the outcome.
        Phone.waitFor(screen.getSimpleName() + "'s dialog hidden", () -> !loading.isShowing());
    }

    private static void bottom(Activity screen) {
        NestedScrollView scroll = screen.findViewById(R.id.nestedScroll);
        // Scrolls to the bottom of the scroll view's content.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        // Calls the view tree observer's dispatch directly by reflection, so the scroll listeners
        // that ask for the next page run.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    private static boolean loading(RecyclerView grid) {
        // Reads the adapter's private isLoading field, which is true while a page request is
        // pending.
        return ReflectionHelpers.getField(grid.getAdapter(), "isLoading");
    }

    @Test
    public void categoryListShowsItsRowsAndSortReloadsPageOne() throws Exception {
        MainActivity main = Phone.launch();
        ((RecyclerView) main.findViewById(R.id.rvCategory)).getChildAt(0).performClick();
        CategoryListActivity list = Phone.next(CategoryListActivity.class);
        assertEquals("Love", ((TextView) list.findViewById(R.id.tv_cat_name)).getText().toString());
        RecyclerView grid = list.findViewById(R.id.rvCatVideoList);
        Phone.waitFor("rows", () -> grid.getAdapter() != null && grid.getChildCount() == 6);
        assertEquals("Forever Together", name(grid, 0));
        assertEquals("Sweet Memories", name(grid, 5));
        RecyclerView.Adapter<?> before = grid.getAdapter();
        list.findViewById(R.id.imgSort).performClick();
        // The sort button opens a popup menu whose rows are the content view's children.
        View menu = shadowOf(Phone.app()).getLatestPopupWindow().getContentView();
        View newest = ((ViewGroup) menu).getChildAt(1);
        assertEquals("Newest", ((TextView) newest.findViewById(R.id.item_power_menu_title)).getText().toString());
        newest.performClick();
        // The Newest sort builds a new adapter and reloads page 1 with the same six rows in
        // reverse order.
        Phone.waitFor("newest", () -> grid.getAdapter() != before && grid.getChildCount() == 6);
        assertEquals("Two Hearts", name(grid, 0));
        assertEquals("Forever Together", name(grid, 5));
        assertEquals(6, grid.getAdapter().getItemCount());
        // With rows present, the no-data text stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void categoryWithoutRowsShowsNoData() throws Exception {
        Phone.launch();
        // Category 99 has no rows on the stub server.
        Intent intent = new Intent(Phone.app(), CategoryListActivity.class).putExtra("cat_id", "99").putExtra("cat_name", "None");
        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
        View noData = list.findViewById(R.id.tvNoData);
        Phone.waitFor("no data", () -> noData.getVisibility() == View.VISIBLE);
        assertEquals("No videos found", ((TextView) noData).getText().toString());
        // With no rows, the no-data text is shown and the grid is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.rvCatVideoList).getVisibility());
    }

    private static String name(RecyclerView grid, int position) {
        // Looks the row up by adapter position rather than child index, because recycled children
        // need not match positions.
        View row = grid.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.txtEffectName)).getText().toString();
    }
}

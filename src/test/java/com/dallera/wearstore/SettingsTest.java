/*
 * Robolectric tests that drive the settings, donate, about and new-version screens of the app
 * against a local Host, whose store serves update.json and the apps list and logs every request
 * path in host.store.requests. Each test gets its Host from StoreRobolectric.startHost in up() and
 * stops it in down(). Most tests then call startMain, switch the pager to tab 2 and click onward
 * with next(), which takes the intent an activity started and builds that activity, because
 * Robolectric launches nothing on its own. putUpdate changes what the next update check reads, and
 * waitFor idles the main looper while the app's background work and the host's threads answer.
 * Versions are compared with the installed store 1.0(1) and data version 1, so a code of 2 counts
 * as newer and a code of 1 as equal.
 */
package com.dallera.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** Issue 9: settings (page scale, image cache), donate, about with the update check, the new version screen and the Home banner. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Goes into every update.json that putUpdate writes as the appsData download link; its path is
     * the "/MAIN/apps.json" request that the tests look for in the host's log.
     */
    private static final String APPS_URL = "https://download.updates.example/MAIN/apps.json";
    private Host host;
    /**
     * Set only by startMain; page(), home() and the pause/resume steps read it, so startMain must
     * run first, either directly or through openSettings.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void up() throws Exception {
        // A Host is started before every test and stopped in down(), so no test reuses another
        // test's server.
        host = StoreRobolectric.startHost();
    }

    @After
    public void down() {
        host.stop();
    }

    /** Job: the page scale steps by 0.1 from 1.0 down to 0.5 and up to 1.5, toasts at each limit, and pages reopen scaled. */
    @Test
    public void pageScaleStepsWithinLimitsAndPagesReopenScaled() throws Exception {
        ActivityController<SettingsActivity> settings = openSettings();
        // Read before any click, while the scale is still 1.0 (the first minus gives 0.9), so it
        // is the base size for the 0.5 and 1.5 checks.
        float titleSize = titleSize(settings.get());
        // Five steps of 0.1 take 1.0 down to the lower limit of 0.5; each click recreates the
        // page, so each value is read from settings.get() anew.
        String[] down = {"0.9", "0.8", "0.7", "0.6", "0.5"};
        for (String value : down) {
            click(settings, R.id.btn_scale_minus);
            assertEquals(value, text(settings.get(), R.id.tv_scale_value));
        }
        // At 0.5 the title is about half its size at 1.0, checked to within 0.6 px.
        assertEquals(titleSize * 0.5f, titleSize(settings.get()), 0.6f);
        // Keeping this instance shows that a click at 0.5 only shows the minimum-limit toast and
        // does not recreate the page.
        SettingsActivity before = settings.get();
        click(settings, R.id.btn_scale_minus);
        assertEquals("已达到最小缩放限制", ShadowToast.getTextOfLatestToast());
        assertEquals("no recreate at the limit", before, settings.get());
        // Ten steps from 0.5 reach the upper limit: 0.5 + 10 × 0.1 = 1.5.
        for (int i = 0; i < 10; i++) click(settings, R.id.btn_scale_plus);
        assertEquals("1.5", text(settings.get(), R.id.tv_scale_value));
        click(settings, R.id.btn_scale_plus);
        assertEquals("已达到最大缩放限制", ShadowToast.getTextOfLatestToast());
        // The scale is saved in store_prefs under user_page_scale; the default of 0 passed to
        // getFloat makes a missing key fail the check.
        assertEquals(1.5f, settings.get().getSharedPreferences("store_prefs", 0).getFloat("user_page_scale", 0), 0f);
        assertEquals(titleSize * 1.5f, titleSize(settings.get()), 0.6f);
        // Pausing and resuming the start page makes it pick up the saved scale and recreate
        // itself; the wait compares against the old instance because main.get() moves to the new
        // one.
        MainActivity old = main.get();
        main.pause().resume();
        StoreRobolectric.waitFor("the start page recreated", () -> main.get() != old);
        assertEquals(1.5f, main.get().scale, 0f);
    }

    /** Job: clear cache deletes the cached images and says so; the second time it says there is none. */
    @Test
    public void clearCacheRemovesImagesThenSaysThereAreNone() throws Exception {
        SettingsActivity settings = openSettings().get();
        // The pages behind settings cache their images in this same folder, which is why they must
        // finish first.
        File cache = new File(settings.getExternalFilesDir(null), "cache");
        // A page image still loading could be written after the clear and break the empty-folder
        // check, so the test first waits until the host is quiet.
        waitForImageLoads(cache);
        List<File> seeded = new ArrayList<>();
        // Two icons are downloaded straight into their cache files, so the clear always has known
        // files to delete, whatever the pages loaded.
        for (String icon : new String[]{"tools.png", "game.png"}) {
            String url = "https://www.updates.example/assets/images/icon/" + icon;
            seeded.add(DiskCacheHelper.INSTANCE.getCacheFile(settings, url));
            assertTrue(DiskCacheHelper.INSTANCE.downloadToCache(url, seeded.get(seeded.size() - 1)));
        }
        settings.findViewById(R.id.btn_clear_cache).performClick();
        assertEquals("图片缓存清理完成", ShadowToast.getTextOfLatestToast());
        assertFalse(seeded.get(0).exists() || seeded.get(1).exists());
        // listFiles must give an empty array here, not null, so the clear has to leave the folder
        // itself in place.
        assertEquals(0, cache.listFiles().length);
        // The second clear finds nothing and shows the no-cache toast instead of the done toast.
        settings.findViewById(R.id.btn_clear_cache).performClick();
        assertEquals("暂无缓存数据", ShadowToast.getTextOfLatestToast());
    }

    /** Job: settings opens install method, donate (which shows its page) and about. */
    @Test
    public void settingsOpensInstallMethodDonateAndAbout() throws Exception {
        SettingsActivity settings = openSettings().get();
        settings.findViewById(R.id.btn_to_install_method).performClick();
        // Only the intent for the install method page is checked; that page is never built.
        assertEquals(InstallMethodActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.btn_to_donate).performClick();
        DonateActivity donate = next(settings, DonateActivity.class).get();
        // The main looper is idled so that work the donate page posted has run before its texts
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> texts = StoreRobolectric.visibleTexts(donate.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("捐赠支持") && texts.contains("感谢您对 WearStore 的支持！"));
        settings.findViewById(R.id.btn_to_about).performClick();
        next(settings, AboutActivity.class);
    }

    /** Job: about shows the store version; with nothing newer the check toasts 当前已是最新状态. */
    @Test
    public void aboutShowsVersionAndSaysUpToDate() throws Exception {
        // openAbout goes through the start page and settings, so About is reached the way a user
        // reaches it.
        AboutActivity about = openAbout();
        assertEquals("版本 1.0(1)", text(about, R.id.tv_about_version));
        // The button is disabled while the check runs; the asserts after the toast show that it is
        // enabled and relabelled again.
        about.checkButton.performClick();
        assertFalse(about.checkButton.isEnabled());
        // The update.json served by default must be no newer than 1.0(1) and data version 1 for
        // this toast to appear.
        StoreRobolectric.waitFor("the up-to-date toast", () -> "当前已是最新状态".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(about.checkButton.isEnabled());
        assertEquals("检查更新", about.checkButton.getText().toString());
        // getNextStartedActivity consumes the intent; null means that no NewVersionActivity was
        // started.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    /** Job: with update.json missing, then with the stand-in down, the about check toasts 检测失败 and the button comes back. */
    @Test
    public void aboutCheckFailsWhenTheStoreIsDown() throws Exception {
        AboutActivity about = openAbout();
        // The two failure routes, update.json missing and then the whole store down, must each end
        // in the same toast with the button enabled again.
        host.store.missing.add("/MAIN/update.json");
        about.checkButton.performClick();
        StoreRobolectric.waitFor("the failure toast", () -> "检测失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(about.checkButton.isEnabled());
        // Clearing the toast record makes the second wait see a new failure toast rather than the
        // first one.
        ShadowToast.reset();
        host.store.setDown(true);
        about.checkButton.performClick();
        StoreRobolectric.waitFor("the failure toast", () -> "检测失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(about.checkButton.isEnabled());
        // The loading indicator must be hidden again after a failure, not only the button
        // restored.
        assertEquals(View.GONE, about.checkLoading.getVisibility());
    }

    /**
     * Job: a newer store opens NewVersionActivity (old version struck through); its update downloads the APK through
     * DownloadService with progress on AboutActivity, and fetches the new apps list.
     */
    @Test
    public void newerStoreOpensNewVersionWhoseUpdateDownloadsApkAndAppsList() throws Exception {
        AboutActivity about = openAbout();
        // Store code 2 and data code 2 are both above the installed 1 and 1, and the store entry
        // has a download link, so both sections apply.
        putUpdate(2, "\"https://download.updates.example/MAIN/WearStore.apk\"", 2);
        about.checkButton.performClick();
        // peekNextStartedActivity leaves the intent in place, so next() can still take it.
        StoreRobolectric.waitFor("the new version screen", () -> shadowOf(about).peekNextStartedActivity() != null);
        NewVersionActivity newVersion = next(about, NewVersionActivity.class).get();
        assertEquals(View.VISIBLE, newVersion.findViewById(R.id.section_store_update).getVisibility());
        TextView old = newVersion.findViewById(R.id.tv_nv_store_old);
        assertEquals("1.0(1)", old.getText().toString());
        // The old store version is shown struck through by the paint flag, not by different text.
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("2.0(2)", text(newVersion, R.id.tv_nv_store_new));
        assertEquals("1", text(newVersion, R.id.tv_nv_data_old));
        assertEquals("2", text(newVersion, R.id.tv_nv_data_new));

        // The update click finishes the new-version screen, starts DownloadService and opens
        // AboutActivity to show the progress.
        newVersion.findViewById(R.id.btn_nv_update).performClick();
        assertTrue(newVersion.isFinishing());
        // The service start is recorded on the application, not on the activity that clicked.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // -100 is the appId of the store's own download; About shows progress only for this id
        // (see the last test).
        assertEquals(-100L, download.getLongExtra("appId", 0));
        AboutActivity progressPage = next(newVersion, AboutActivity.class).get();
        List<String> shown = new ArrayList<>();
        // The recorder keeps every text progressText takes, because the waits below poll too
        // slowly to see each percentage before the next one replaces it.
        progressPage.progressText.addTextChangedListener(new Recorder(shown));

        // The service is built from the captured intent and its start command is run by hand,
        // since Robolectric does not run a started service by itself.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // The APK's name joins appId, versionName and versionCode with '+': -100, 2.0 and 2 give
        // -100+2.0+2.apk.
        File apk = new File(new File(progressPage.getExternalFilesDir(null), "apk"), "-100+2.0+2.apk");
        // The download counts as done only when the file exists and the service has removed -100
        // from its progress map.
        StoreRobolectric.waitFor("the APK downloaded", () -> apk.isFile() && !DownloadService.Companion.getProgressMap().containsKey(-100L));
        StoreRobolectric.waitFor("the progress page reset", () -> progressPage.checkButton.getVisibility() == View.VISIBLE);
        // Both ends of the download must have been shown on the page, 0% and 100%.
        assertTrue(shown.toString(), shown.contains("正在下载更新 0%") && shown.contains("正在下载更新 100%"));
        assertEquals(View.GONE, progressPage.progressLayout.getVisibility());
        // Its length equals that of the file served from the host's data folder, so the whole APK
        // came through.
        assertEquals(new File(Host.dataDir(), "MAIN/WearStore.apk").length(), apk.length());
        // Fetching the apps list is part of the update and saves apps_version_code 2 once it is
        // done.
        StoreRobolectric.waitFor("the apps list saved", () -> progressPage.getSharedPreferences("store_prefs", 0).getLong("apps_version_code", 0) == 2);
        // This count covers every request the host logged in this test, including the start page's
        // own loading.
        assertEquals(2, host.store.requests.stream().filter("/MAIN/apps.json"::equals).count());
        // Destroying the service ends it here, so it does not outlive the test.
        service.destroy();
    }

    /** Job: a data-only update shows only the data versions, and its update restarts MainActivity with FORCE_SYNC_DATA. */
    @Test
    public void dataOnlyUpdateRestartsTheSync() throws Exception {
        AboutActivity about = openAbout();
        // Store code 1 equals the installed code and data code 2 is newer, so only the data
        // section shows.
        putUpdate(1, "\"https://download.updates.example/MAIN/WearStore.apk\"", 2);
        about.checkButton.performClick();
        StoreRobolectric.waitFor("the new version screen", () -> shadowOf(about).peekNextStartedActivity() != null);
        NewVersionActivity newVersion = next(about, NewVersionActivity.class).get();
        assertEquals(View.GONE, newVersion.findViewById(R.id.section_store_update).getVisibility());
        assertEquals(View.VISIBLE, newVersion.findViewById(R.id.section_data_update).getVisibility());
        newVersion.findViewById(R.id.btn_nv_update).performClick();
        // A data-only update downloads no APK, so no service is started.
        assertNull("no store download", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Intent restart = shadowOf(newVersion).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("FORCE_SYNC_DATA", false));
        // Clearing the log makes the apps.json check below see only requests from the restarted
        // start page.
        host.store.requests.clear();
        // The activity is built from the restart intent so that FORCE_SYNC_DATA reaches it.
        MainActivity synced = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        StoreRobolectric.waitFor("the pager", () -> synced.pager.getVisibility() == View.VISIBLE);
        assertTrue(host.store.requests.contains("/MAIN/apps.json"));
        assertEquals(2L, synced.getSharedPreferences("store_prefs", 0).getLong("apps_version_code", 0));
    }

    /** Job: the Home banner shows when the data or the store is newer, hides when neither is, and opens NewVersionActivity. */
    @Test
    public void homeBannerShowsWhenNewerAndOpensNewVersion() throws Exception {
        startMain();
        View banner = home().updateBanner;
        // The Home tab's own first check must be over, or its older answer could land after the next one.
        StoreRobolectric.waitFor("the first check", () -> Collections.frequency(host.store.requests, "/MAIN/update.json") >= 2);
        // Another 300 ms of idling lets that first answer take effect before the served file
        // changes.
        long settled = System.currentTimeMillis() + 300;
        StoreRobolectric.waitFor("its answer", () -> System.currentTimeMillis() > settled);
        // Data code 2 is newer than the installed 1, so the next check must show the banner.
        putUpdate(1, "\"https://download.updates.example/MAIN/WearStore.apk\"", 2);
        // Resuming the start page makes the Home tab check again against the new update.json.
        main.pause().resume();
        StoreRobolectric.waitFor("the banner for newer data", () -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        // The banner's click starts NewVersionActivity from the main activity.
        NewVersionActivity newVersion = next(main.get(), NewVersionActivity.class).get();
        assertEquals("2", text(newVersion, R.id.tv_nv_data_new));

        // Store 1 and data 1 equal what is installed, so neither is newer and the banner must go.
        putUpdate(1, "\"https://download.updates.example/MAIN/WearStore.apk\"", 1);
        main.pause().resume();
        StoreRobolectric.waitFor("the banner hidden", () -> banner.getVisibility() == View.GONE);
        // Store code 2 with a download link is newer by itself, with the data unchanged at 1.
        putUpdate(2, "\"https://download.updates.example/MAIN/WearStore.apk\"", 1);
        main.pause().resume();
        StoreRobolectric.waitFor("the banner for a newer store", () -> banner.getVisibility() == View.VISIBLE);
    }

    /** Rules of the check: a newer store without a download link is no update, and other apps' progress is not shown on About. */
    @Test
    public void updateWithoutLinkIsNoUpdateAndOtherDownloadsAreIgnored() throws Exception {
        AboutActivity about = openAbout();
        // The link is passed as the empty JSON string: store code 2 is newer, yet the check still
        // reports up to date.
        putUpdate(2, "\"\"", 1);
        about.checkButton.performClick();
        StoreRobolectric.waitFor("the up-to-date toast", () -> "当前已是最新状态".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(about).getNextStartedActivity());
        // appId 1 belongs to another download, so its progress must leave About's progress layout
        // hidden.
        about.sendBroadcast(new Intent("com.dallera.wearstore.PROGRESS_UPDATE").putExtra("appId", 1L).putExtra("progress", 40));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, about.progressLayout.getVisibility());
        // For -100 the progress text appears and the check button is hidden while the download
        // runs.
        about.sendBroadcast(new Intent("com.dallera.wearstore.PROGRESS_UPDATE").putExtra("appId", -100L).putExtra("progress", 40));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("正在下载更新 40%", about.progressText.getText().toString());
        assertEquals(View.GONE, about.checkButton.getVisibility());
        // An error for -100 restores the page: progress hidden and the check button visible again.
        about.sendBroadcast(new Intent("com.dallera.wearstore.PROGRESS_UPDATE").putExtra("appId", -100L).putExtra("isError", true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, about.progressLayout.getVisibility());
        assertEquals(View.VISIBLE, about.checkButton.getVisibility());
    }

    /**
     * storeUrl is inserted raw, so callers pass it with its JSON quotes; putUpdate(2, url, 1), for
     * example, serves store versionCode 2 and versionName "2.0", with appsData versionCode 1 and
     * the APPS_URL link.
     */
    private void putUpdate(int storeCode, String storeUrl, int dataCode) {
        host.store.put("/MAIN/update.json", ("{\"store\":{\"versionCode\":" + storeCode + ",\"versionName\":\"" + storeCode + ".0\",\"downloadUrl\":"
                + storeUrl + "},\"appsData\":{\"versionCode\":" + dataCode + ",\"downloadUrl\":\"" + APPS_URL + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void startMain() throws Exception {
        // setup() takes the activity through create, start and resume; the pager becomes visible
        // only once the start page has loaded.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        StoreRobolectric.waitFor("the pager", () -> main.get().pager.getVisibility() == View.VISIBLE);
    }

    private app.ui2.HomeFragment home() throws Exception {
        // A tab counts as ready only once its fragment exists and has a view, so callers can
        // search that view.
        StoreRobolectric.waitFor("the Home tab", () -> page(0) != null && page(0).getView() != null);
        return (app.ui2.HomeFragment) page(0);
    }

    private Fragment page(int index) {
        // The tag is "f" plus the index, e.g. "f2" for the Mine tab that holds the settings
        // button.
        return main.get().getSupportFragmentManager().findFragmentByTag("f" + index);
    }

    private ActivityController<SettingsActivity> openSettings() throws Exception {
        startMain();
        // Switching without animation makes tab 2 current at once, so its fragment can be created
        // and searched.
        main.get().pager.setCurrentItem(2, false);
        StoreRobolectric.waitFor("the Mine tab", () -> page(2) != null && page(2).getView() != null);
        page(2).getView().findViewById(R.id.btn_to_settings).performClick();
        ActivityController<SettingsActivity> settings = next(main.get(), SettingsActivity.class);
        // Idling runs work the settings page posted, so the first read or click sees it in place.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return settings;
    }

    private AboutActivity openAbout() throws Exception {
        SettingsActivity settings = openSettings().get();
        settings.findViewById(R.id.btn_to_about).performClick();
        return next(settings, AboutActivity.class).get();
    }

    /** Clicks a view of the page, then runs the recreation it may ask for; the controller then holds the page shown. */
    private static void click(ActivityController<SettingsActivity> settings, int id) {
        settings.get().findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits until the images the pages behind load have landed: no request for half a second and no file being written. */
    private void waitForImageLoads(File cache) throws InterruptedException {
        // last[0] is the last request count seen (-1 so that the first look always counts as a
        // change) and last[1] is when something last changed; the array lets the lambda update
        // both.
        long[] last = {-1, System.currentTimeMillis()};
        StoreRobolectric.waitFor("the page images loaded", () -> {
            File[] files = cache.listFiles();
            // A .tmp file in the cache folder is an image that is still being written.
            boolean writing = files != null && Arrays.stream(files).anyMatch(f -> f.getName().endsWith(".tmp"));
            if (writing || host.store.requests.size() != last[0]) {
                last[0] = host.store.requests.size();
                last[1] = System.currentTimeMillis();
            }
            // Quiet means more than 500 ms with no new request and no file being written.
            return System.currentTimeMillis() - last[1] > 500;
        });
    }

    private static float titleSize(Activity activity) {
        // getTextSize gives pixels, so the scale checks compare pixel sizes.
        return ((TextView) activity.findViewById(R.id.tv_settings_title)).getTextSize();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next intent started from the given activity, checks that it targets the
     * expected class, and builds and sets up that activity.
     */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Records the text after every change of a TextView, in order, into the list it was given.
     */
    private static final class Recorder implements TextWatcher {
        private final List<String> shown;

        Recorder(List<String> shown) {
            this.shown = shown;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            shown.add(s.toString());
        }
    }
}

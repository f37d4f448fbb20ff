/*
 * Exercises DownloadService and the screens that show its state. Each test opens detail screens
 * straight from the synced app list, clicks the action button, and hands the resulting service
 * intent to a single ServiceController by hand, because Robolectric only records started services.
 * An optional local HTTP gate in front of the store holds one path at half its body until the
 * release latch opens, which keeps a download at 50% while the detail, the Mine tab and the
 * manager are read. tearDown opens the latch and waits for the service loop to end before stopping
 * the servers.
 */
package com.dallera.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ui2.MineFragment;
import stubs.host.Host;
import stubs.host.Routing;

/** Downloads: DownloadService from the detail button, progress and cancel, the Mine tab, manager, downloaded packages, updates. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The expected progress labels: one for a queued task and one for a task held by the gate at
     * half its body.
     */
    private static final String QUEUED = "等待中…";
    private static final String AT_HALF = "下载中 50% (点击取消)";

    private Host host;
    private HttpServer gate;
    /**
     * The gate waits on this latch before sending the second half. tearDown counts it down as
     * well, so a test that fails before releasing does not leave a gate thread blocked until its
     * timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests for the gated path only. It is volatile because gate handler threads
     * increment it and the test thread reads it.
     */
    private volatile int gateHits;
    /**
     * Created on the first delivered intent and reused afterwards. Null means no intent was
     * delivered, so tearDown has no loop to wait for.
     */
    private ServiceController<DownloadService> service;
    /**
     * Incremented for each delivered intent so every startCommand gets a distinct start id.
     */
    private int startId;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = StoreRobolectric.startHost();
    }

    @After
    public void tearDown() throws Exception {
        // Releasing the latch first lets a held download complete, so the wait for getRunning to
        // turn false can end before the host and the gate stop.
        release.countDown();
        try {
            if (service != null) StoreRobolectric.waitFor("the download loop to end", () -> !service.get().getRunning());
        } finally {
            host.stop();
            if (gate != null) gate.stop(0);
        }
    }

    @Test
    public void twoDownloadsShowOneRunningAndOneQueued() throws Exception {
        MainActivity main = start();
        MineFragment mine = mineTab(main);
        // /apk/tool.apk is gated, and apps 2 and 21 are started in that order. The first is held
        // at half, and the asserts expect the second to stay queued meanwhile.
        gate("/apk/tool.apk");
        DetailActivity first = download(main, 2);
        DetailActivity second = download(main, 21);
        StoreRobolectric.waitFor("the first download at 50%", () -> AT_HALF.equals(first.tvProgressText.getText().toString()));
        assertEquals(View.GONE, first.btnAction.getVisibility());
        assertEquals(QUEUED, second.tvProgressText.getText().toString());
        // While downloading, the foreground notification carries the store name as its title and
        // has the ongoing flag set.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("磨损市场", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        View preview = mine.requireView().findViewById(R.id.card_download_manager);
        // The Mine tab preview shows only the running task, as name, version, percent and cancel,
        // with the more icon visible.
        assertEquals(Arrays.asList("计算器", "1.0(1)", "50%", "取消"), texts(preview.findViewById(R.id.container_dm_item)));
        View more = preview.findViewById(R.id.tv_more_icon_dm);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        ActivityController<DownloadManagerActivity> manager = managerScreen(main);
        assertEquals(Arrays.asList("计算器", "1.0(1)", "50%", "取消", "心率监测", "1.0(1)", "排队中", "取消"), texts(manager.get().recyclerView));
        // The manager is closed before the latch is released.
        closeBeforeTheThreadChangesTheList(manager);

        release.countDown();
        // A finished download ends its detail. The service then stops itself and leaves the
        // foreground.
        StoreRobolectric.waitFor("both downloads to finish", () -> DownloadService.downloadTasks.isEmpty() && second.isFinishing());
        assertTrue(first.isFinishing());
        assertEquals(Arrays.asList("暂无下载任务"), texts(preview.findViewById(R.id.container_dm_item)));
        StoreRobolectric.waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void cancelRemovesTheTaskAndTheButtonComesBack() throws Exception {
        MainActivity main = start();
        MineFragment mine = mineTab(main);
        gate("/apk/tool.apk");
        DetailActivity first = download(main, 2);
        DetailActivity second = download(main, 21);
        StoreRobolectric.waitFor("the first download at 50%", () -> AT_HALF.equals(first.tvProgressText.getText().toString()));

        mine.requireView().findViewById(R.id.layout_dm_header).performClick();
        ActivityController<DownloadManagerActivity> managerScreen = managerScreen(main);
        DownloadManagerActivity manager = managerScreen.get();
        // Child 1 is the queued task's row. Its cancel intent only takes effect once
        // deliverToService hands it to the service.
        manager.recyclerView.getChildAt(1).findViewById(R.id.btn_dm_cancel_card).performClick();
        deliverToService();
        StoreRobolectric.waitFor("the queued detail's button", () -> second.btnAction.getVisibility() == View.VISIBLE);
        assertEquals("下载", second.btnAction.getText().toString());
        assertEquals(View.GONE, second.layoutProgress.getVisibility());
        assertEquals(Arrays.asList("计算器", "1.0(1)", "50%", "取消"), texts(manager.recyclerView));
        closeBeforeTheThreadChangesTheList(managerScreen);

        // Tapping the running detail's progress area cancels it. The cancel is delivered before
        // the gate is released, and the asserts expect no file left and the detail still open.
        first.layoutProgress.performClick();
        deliverToService();
        release.countDown();
        StoreRobolectric.waitFor("the running detail's button", () -> DownloadService.downloadTasks.isEmpty() && first.btnAction.getVisibility() == View.VISIBLE);
        assertEquals("下载", first.btnAction.getText().toString());
        assertFalse(first.isFinishing());
        assertEquals(Arrays.asList(), Arrays.asList(apkDir().list()));
        assertEquals(Arrays.asList("暂无下载任务"), texts(mine.requireView().findViewById(R.id.container_dm_item)));
        assertFalse(host.store.requests.contains("/apk/app.apk"));
    }

    @Test
    public void finishedFileIsListedInstalledOnTapAndClearedAll() throws Exception {
        MainActivity main = start();
        MineFragment mine = mineTab(main);
        DetailActivity detail = download(main, 2);
        // A successful download ends the detail and starts the installer for a file named
        // id+version+code, here 2+1.0+1.apk.
        StoreRobolectric.waitFor("the download to finish", detail::isFinishing);
        assertEquals(View.VISIBLE, detail.btnAction.getVisibility());
        File file = new File(apkDir(), "2+1.0+1.apk");
        assertTrue(file.isFile());
        assertInstallOf(file, shadowOf(app).getNextStartedActivity());

        View downloaded = mine.requireView().findViewById(R.id.card_downloaded_group);
        assertEquals(Arrays.asList("计算器", "1.0(1)"), texts(downloaded.findViewById(R.id.container_downloaded_item)));
        ((ViewGroup) downloaded.findViewById(R.id.container_downloaded_item)).getChildAt(0).performClick();
        assertInstallOf(file, shadowOf(app).getNextStartedActivity());
        downloaded.findViewById(R.id.layout_downloaded_header).performClick();
        DownloadedActivity list = next(main, DownloadedActivity.class);
        assertEquals(Arrays.asList("计算器", "1.0(1)"), texts(list.recyclerView));
        list.recyclerView.getChildAt(0).performClick();
        assertInstallOf(file, shadowOf(list).getNextStartedActivity());

        // Clear all deletes the file, hides its own button and shows the empty text.
        list.clearButton.performClick();
        assertFalse(file.exists());
        assertEquals(View.GONE, list.clearButton.getVisibility());
        assertTrue(texts(list.container).contains("暂无已下载的安装包"));
    }

    @Test
    public void notFoundUrlEndsAsFailed() throws Exception {
        MainActivity main = start();
        MineFragment mine = mineTab(main);
        DetailActivity detail = download(main, 23);
        // App 23 points at /apk/missing.apk. The request is made, and the failure leaves no task,
        // no progress entry, no file and no installer start, while the download button comes back.
        StoreRobolectric.waitFor("the failed download", () -> !service.get().getRunning() && detail.btnAction.getVisibility() == View.VISIBLE);
        assertTrue(host.store.requests.contains("/apk/missing.apk"));
        assertEquals("下载", detail.btnAction.getText().toString());
        assertEquals(View.GONE, detail.layoutProgress.getVisibility());
        assertFalse(detail.isFinishing());
        assertTrue(DownloadService.downloadTasks.isEmpty());
        assertNull(DownloadService.Companion.getProgressMap().get(23L));
        assertEquals(Arrays.asList(), Arrays.asList(apkDir().list()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("暂无下载任务"), texts(mine.requireView().findViewById(R.id.container_dm_item)));
    }

    @Test
    public void olderInstalledVersionIsListedInUpdates() throws Exception {
        // Installed code 3 is below the listed 5.0(5), so the app appears in the update card.
        install("com.example.files", 3);
        MainActivity main = start();
        MineFragment mine = mineTab(main);
        View card = mine.requireView().findViewById(R.id.card_update_group);
        assertEquals(Arrays.asList("文件管理", "可用新版本:", "5.0(5)"), texts(card.findViewById(R.id.container_update_item)));
        card.findViewById(R.id.layout_update_header).performClick();
        UpdatesActivity updates = next(main, UpdatesActivity.class);
        RecyclerView list = updates.findViewById(R.id.rv_updates_list);
        assertEquals(Arrays.asList("文件管理", "可用新版本:", "5.0(5)"), texts(list));
        list.getChildAt(0).performClick();
        DetailActivity detail = next(updates, DetailActivity.class);
        assertEquals("更新", detail.btnAction.getText().toString());
    }

    /** Rules: the newest version this SDK runs is offered (history when the main one needs SDK 36); same or newer installed, or nothing runnable, is no update. */
    @Test
    public void updatesOfferOnlyNewerRunnableVersions() throws Exception {
        // Notes at code 1 is the one expected update, offered at the fitting history version
        // 2.0(2). The other three installs fall under the no-update cases named in the comment
        // above.
        install("com.example.notes", 1);
        install("com.example.tool02", 1);
        install("com.example.files", 6);
        install("com.example.words", 0);
        MainActivity main = start();
        MineFragment mine = mineTab(main);
        assertEquals(1, mine.getUpdateList().size());
        View card = mine.requireView().findViewById(R.id.card_update_group);
        assertEquals(Arrays.asList("笔记", "可用新版本:", "2.0(2)"), texts(card.findViewById(R.id.container_update_item)));
        assertEquals(View.GONE, card.findViewById(R.id.tv_more_icon).getVisibility());
        // The offered URL is the fitting version's own download link.
        assertEquals("https://download.updates.example/apk/notes-2.apk", mine.getUpdateList().get(0).getDownloadUrl());
    }

    /** Rules of the downloaded list: only "<id>+<version>+<code>" apk/zip files of known ids (or -100, the store) and not still downloading. */
    @Test
    public void downloadedListSkipsUnknownMalformedAndRunningFiles() throws Exception {
        MainActivity main = start();
        gate("/apk/app.apk");
        DetailActivity running = download(main, 24);
        StoreRobolectric.waitFor("the download at 50%", () -> AT_HALF.equals(running.tvProgressText.getText().toString()));
        File dir = apkDir();
        // Each row shows a name and a version, so six texts are three rows: ids 27 and -100 as
        // apks and 20 as a zip. 999 is not a known id, 26+1.0 lacks a code, and the .txt has the
        // wrong extension.
        for (String name : new String[] {"27+1.0+1.apk", "-100+2.0+2.apk", "999+1.0+1.apk", "26+1.0.apk", "26+1.0+1.txt", "20+2.1+1.zip"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        // The running download's file already exists under its final name, so only the
        // still-downloading check keeps id 24 off the list.
        assertTrue(new File(dir, "24+1.0+1.apk").isFile());
        MineFragment mine = mineTab(main);
        mine.requireView().findViewById(R.id.tv_more_icon_downloaded).performClick();
        DownloadedActivity list = next(main, DownloadedActivity.class);
        List<String> shown = texts(list.recyclerView);
        assertEquals(6, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("2048", "磨损市场(更新包)", "2.0(2)", "待办清单", "2.1(1)分包")));
        assertFalse(shown.contains("音乐播放器"));
    }

    /**
     * Rules of the detail button: a .zip with the system installer goes to the install methods, not the service; the
     * same app started twice before the service runs is queued once; a detail opened meanwhile shows the progress, and
     * its button again when it comes back after the download ended.
     */
    @Test
    public void detailButtonSendsZipToInstallMethodsAndQueuesAnAppOnce() throws Exception {
        MainActivity main = start();
        // App 20 is a .zip. Its click starts InstallMethodActivity and no service.
        DetailActivity zip = detail(main, 20);
        zip.btnAction.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(InstallMethodActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        gate("/apk/tool.apk");
        // Two details of app 2 are both clicked before either intent is delivered. One task and a
        // single hit on the gated path show that the app was queued only once.
        DetailActivity first = detail(main, 2);
        DetailActivity second = detail(main, 2);
        first.btnAction.performClick();
        second.btnAction.performClick();
        deliverToService();
        deliverToService();
        StoreRobolectric.waitFor("the download at 50%", () -> AT_HALF.equals(second.tvProgressText.getText().toString()));
        assertEquals(1, DownloadService.downloadTasks.size());
        // A third detail built from the same intent while the download is held shows the progress
        // and no button.
        ActivityController<DetailActivity> later = Robolectric.buildActivity(DetailActivity.class, first.getIntent()).setup();
        assertEquals(View.GONE, later.get().btnAction.getVisibility());
        assertEquals(AT_HALF, later.get().tvProgressText.getText().toString());
        // The detail is paused while the download completes, so resume has to bring back the
        // button.
        later.pause();
        release.countDown();
        StoreRobolectric.waitFor("the download to finish", () -> !service.get().getRunning());
        assertEquals(1, gateHits);
        later.resume();
        assertEquals(View.VISIBLE, later.get().btnAction.getVisibility());
        assertEquals(View.GONE, later.get().layoutProgress.getVisibility());
    }

    private MainActivity start() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoreRobolectric.waitFor("the pager", () -> main.pager.getVisibility() == View.VISIBLE);
        return main;
    }

    private static MineFragment mineTab(MainActivity main) throws InterruptedException {
        // Page 2 is the Mine tab, tagged "f2". The wait requires it to be resumed, so its cards
        // show the current data.
        main.pager.setCurrentItem(2, false);
        StoreRobolectric.waitFor("the Mine tab", () -> main.getSupportFragmentManager().findFragmentByTag("f2") instanceof MineFragment
                && main.getSupportFragmentManager().findFragmentByTag("f2").isResumed());
        return (MineFragment) main.getSupportFragmentManager().findFragmentByTag("f2");
    }

    /** The detail screen as the app lists open it: the app from the synced list under "app_data". */
    private static DetailActivity detail(MainActivity main, long id) {
        // Finds the app with this id in the synced list and passes it as the app_data extra,
        // skipping the category screens.
        for (AppInfo info : JsonUtils.INSTANCE.loadAppsFromJson(main, false)) {
            if (info.getId() == id) {
                Intent intent = new Intent(main, DetailActivity.class).putExtra("app_data", info);
                return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
            }
        }
        throw new AssertionError("no app " + id);
    }

    private DetailActivity download(MainActivity main, long id) {
        DetailActivity detail = detail(main, id);
        detail.btnAction.performClick();
        deliverToService();
        return detail;
    }

    /** Hands the next intent the app sent to DownloadService to the one running service, as the system does. */
    private void deliverToService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // The first intent creates the service through buildService. Later intents are set on the
        // same controller, so a single instance receives every command, as a running service
        // would.
        if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create();
        else service.withIntent(intent);
        service.startCommand(0, ++startId);
    }

    private static ActivityController<DownloadManagerActivity> managerScreen(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadManagerActivity.class, intent).setup();
    }

    /** The manager's list is the service's own task list, which the download thread changes while a layout may run. */
    private static void closeBeforeTheThreadChangesTheList(ActivityController<DownloadManagerActivity> manager) {
        manager.pause().stop().destroy();
    }

    /**
     * Consumes one started-activity intent, checks its class and builds that activity through
     * setup.
     */
    private <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void install(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private File apkDir() {
        // Downloads land in an "apk" folder under the app's external files directory.
        return new File(app.getExternalFilesDir(null), "apk");
    }

    /**
     * The intent must view a package archive whose last path segment is the file's name.
     */
    private static void assertInstallOf(File file, Intent intent) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(file.getName(), intent.getData().getLastPathSegment());
    }

    private static List<String> texts(View view) {
        // Idling the main looper first lets posted UI updates land before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return StoreRobolectric.visibleTexts(view);
    }

    /**
     * Routes the app's URLs to a gate in front of the store: path gets half its body at once and the rest after
     * release, so a download stays at 50% meanwhile; every other path is the store's.
     */
    private void gate(String path) throws IOException {
        // The body is 65536 zero bytes. The gated path sends that as its length, then writes and
        // flushes 32768 bytes, so the client sees exactly 50%.
        byte[] body = new byte[64 * 1024];
        gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gate.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                if (exchange.getRequestURI().getPath().equals(path)) {
                    gateHits++;
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    // Waits at most 20 s. After that the rest is sent anyway, so an unreleased
                    // gate still ends its response.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    // Every other path is forwarded to the store over loopback with the same path
                    // and query. A non-200 status takes its body from the error stream and is
                    // passed on with that code.
                    HttpURLConnection store = (HttpURLConnection) new URL("http://127.0.0.1:" + host.store.getPort() + exchange.getRequestURI()).openConnection();
                    int code = store.getResponseCode();
                    byte[] bytes;
                    try (InputStream in = code == 200 ? store.getInputStream() : store.getErrorStream()) {
                        bytes = in.readAllBytes();
                    }
                    exchange.sendResponseHeaders(code, bytes.length);
                    out.write(bytes);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        // HttpServer runs handlers on its dispatcher thread unless an executor is set. The cached
        // pool keeps a held request from blocking the forwarded ones.
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.start();
        // Points the app's URL routing at the gate's port, so the app's requests pass through the
        // gate.
        Routing.install(gate.getAddress().getPort());
    }
}

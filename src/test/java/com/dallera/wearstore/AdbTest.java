/*
 * Drives the ADB flows end to end under Robolectric against a Host started fresh for each test.
 * The flows are connecting from the local-connect screen, pairing by dialog code or by
 * notification reply, and installing APKs and split packages over the connection. Each test walks
 * the app's real screens from MainActivity: next reads the intent the current screen started and
 * builds that activity from it. The Host's adbd records pairings, shell commands and installed or
 * rejected byte counts, and the Host's store records QR requests. The static
 * AdbHelper.adbConnection is cleared before and after every test so that no connection carries
 * over into the next test.
 */
package com.dallera.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui2.AdbHelper;
import stubs.host.Host;

/** Issue #8, ADB: the local-connect screen, the console modes, pairing by code and by notification, install over ADB. */
@RunWith(RobolectricTestRunner.class)
public class AdbTest {
    /**
     * The tests read broadcasts, notifications, started activities and permissions through this
     * application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every pairing screen opened is tracked here so tearDown can destroy it, including screens a
     * test leaves open.
     */
    private final List<ActivityController<AdbPairingMethodActivity>> pairingScreens = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The connection is static and shared by the whole process, so each test starts without
        // one.
        AdbHelper.adbConnection = null;
        host = StoreRobolectric.startHost();
    }

    @After
    public void tearDown() {
        // The pairing screens are destroyed before the Host stops, so no screen is still alive
        // when its services go away.
        for (ActivityController<AdbPairingMethodActivity> screen : pairingScreens) screen.pause().stop().destroy();
        host.stop();
        AdbHelper.adbConnection = null;
    }

    @Test
    public void autoConnectLogsEachStepAndShowsConnected() throws Exception {
        ActivityController<AdbLocalConnectActivity> local = openLocalConnect(startMain());
        // The status line before any connection attempt.
        assertEquals("状态：未连接", local.get().statusView.getText().toString());
        AdbConsoleActivity console = autoConnect(local.get());
        String log = console.outputView.getText().toString();
        assertTrue(log, log.contains("> AUTO_CONNECT: [1/3]") && log.contains("> CONNECT: 正在建立隧道 -> 127.0.0.1:5555")
                && log.contains("> SUCCESS: 127.0.0.1:5555"));
        // The direct connect succeeds at step 1, so steps 2 and 3 never run.
        assertFalse(log, log.contains("[2/3]") || log.contains("[3/3]"));
        // After 1.9 s the console is still open, and after 2.0 s it is finishing, so its close
        // delay falls between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(console.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(console.isFinishing());
        // Pausing and resuming makes the local screen re-read the connection state and show the
        // connected status.
        local.pause().resume();
        assertEquals("状态：已连接", local.get().statusView.getText().toString());
    }

    @Test
    public void autoConnectWithAdbdDownShowsTheErrorQr() throws Exception {
        ActivityController<AdbLocalConnectActivity> local = openLocalConnect(startMain());
        // With adbd down, every step fails and the console ends on the error QR instead of a
        // success line.
        host.adbd.stop();
        local.get().findViewById(R.id.btn_wearos_2).performClick();
        AdbConsoleActivity console = next(local.get(), AdbConsoleActivity.class).get();
        StoreRobolectric.waitFor("the end of AUTO_CONNECT", () -> console.qrLayout.getVisibility() == View.VISIBLE
                || console.outputView.getText().toString().contains("[SUCCESS]"));
        String log = console.outputView.getText().toString();
        // All three steps are logged, and no success line appears.
        assertTrue(log, log.contains("[1/3]") && log.contains("> ERROR: 连接崩溃") && log.contains("[3/3]") && !log.contains("[SUCCESS]"));
        StoreRobolectric.waitFor("the QR image", () -> console.errorQrView.getDrawable() instanceof BitmapDrawable);
        String qr = qrData();
        // The QR data begins with the auto-connect mode line and ends with the last step's reason,
        // joined by " | ".
        assertTrue(qr, qr.startsWith("MODE: 自动连接\n直连5555失败: ") && qr.endsWith("| mDNS未搜寻到端口"));
        // 3 s is longer than the success close delay, yet the error console stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(console.isFinishing());
        local.pause().resume();
        assertEquals("状态：未连接", local.get().statusView.getText().toString());
    }

    @Test
    public void pairingCodeDialogRefusesFiveCharactersAndPairsWithTheRightCode() throws Exception {
        AdbPairingMethodActivity method = openPairingMethod(openLocalConnect(startMain()).get());
        method.findViewById(R.id.btn_method_manual).performClick();
        // With no pairing code set there is no pairing service yet, so the manual button only
        // shows a toast and opens no dialog.
        assertEquals("未搜寻到信号，请在手表设置中开启配对界面", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        host.adbd.setPairingCode("135790");
        Dialog dialog = openCodeDialog(method);
        ((EditText) dialog.findViewById(R.id.et_pairing_code)).setText("13579");
        dialog.findViewById(R.id.btn_confirm_pair).performClick();
        assertEquals("请输入6位配对码", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(method).peekNextStartedActivity());
        ((EditText) dialog.findViewById(R.id.et_pairing_code)).setText("135790");
        dialog.findViewById(R.id.btn_confirm_pair).performClick();
        assertFalse(dialog.isShowing());
        AdbConsoleActivity console = next(method, AdbConsoleActivity.class).get();
        assertEquals("PAIR", console.getIntent().getStringExtra("MODE"));
        // The console receives the pairing port the screen discovered from adbd.
        assertEquals(host.adbd.getPairingPort(), console.getIntent().getIntExtra("PORT", 0));
        StoreRobolectric.waitFor("the console's success line", () -> console.outputView.getText().toString().contains("[SUCCESS]"));
        String log = console.outputView.getText().toString();
        // Pairing, then pairing success, then connect must appear in that order in the log.
        assertTrue(log, log.indexOf("> PAIR: ") < log.indexOf("> SUCCESS: 配对完成") && log.indexOf("> SUCCESS: 配对完成") < log.indexOf("> CONNECT: "));
        // adbd records the device name that was sent in the pairing line, once.
        assertEquals(Arrays.asList("WearStore"), host.adbd.paired);
        assertTrue(AdbHelper.adbConnection.isConnectionEstablished());
    }

    @Test
    public void notificationReplyPairsAndConnects() throws Exception {
        // The pairing notification can only be posted with this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<AdbLocalConnectActivity> local = openLocalConnect(startMain());
        AdbPairingMethodActivity method = openPairingMethod(local.get());
        method.findViewById(R.id.btn_method_notification).performClick();
        host.adbd.setPairingCode("246810");
        Notification.Action action = pairingAction();
        reply(action, "246810");
        // 1003 is the success notification. The pairing notification 1002 must be gone once the
        // success notification is posted.
        StoreRobolectric.waitFor("the success notification", () -> notification(1003) != null);
        assertEquals("ADB 连接成功", notification(1003).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notification(1002));
        assertEquals(Arrays.asList("WearStore"), host.adbd.paired);
        // The status broadcast both closes the pairing screen and updates the local screen without
        // a pause and resume.
        StoreRobolectric.waitFor("the status broadcast", () -> method.isFinishing());
        assertEquals("状态：已连接", local.get().statusView.getText().toString());
    }

    @Test
    public void wrongPairingCodesShowTheErrorScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.adbd.setPairingCode("111111");
        AdbLocalConnectActivity local = openLocalConnect(startMain()).get();
        AdbPairingMethodActivity method = openPairingMethod(local);
        Dialog dialog = openCodeDialog(method);
        ((EditText) dialog.findViewById(R.id.et_pairing_code)).setText("222222");
        dialog.findViewById(R.id.btn_confirm_pair).performClick();
        AdbConsoleActivity console = next(method, AdbConsoleActivity.class).get();
        StoreRobolectric.waitFor("the error QR", () -> console.qrLayout.getVisibility() == View.VISIBLE);
        String log = console.outputView.getText().toString();
        // A refused pairing stops before any connect step.
        assertTrue(log, log.contains("> ERROR: 配对崩溃") && !log.contains("> CONNECT: "));
        StoreRobolectric.waitFor("the QR request", () -> qrData() != null);
        assertTrue(qrData(), qrData().startsWith("MODE: 配对模式\nException: IOException"));

        // Clearing the code stops the pairing service, so the next screen discovers it again once
        // the code is set.
        host.adbd.setPairingCode(null);
        AdbPairingMethodActivity again = openPairingMethod(local);
        again.findViewById(R.id.btn_method_notification).performClick();
        host.adbd.setPairingCode("111111");
        Notification.Action action = pairingAction();
        // A five-digit reply is refused in place, and the pairing notification stays posted.
        reply(action, "12345");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(notification(1002));
        reply(action, "333333");
        // A wrong code from a notification has no activity to start from, so the error console is
        // started from the application.
        StoreRobolectric.waitFor("the error screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(AdbConsoleActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("SHOW_ERROR", error.getStringExtra("MODE"));
        // The console is built from the exact intent that was started, so it runs in SHOW_ERROR
        // mode.
        AdbConsoleActivity shown = Robolectric.buildActivity(AdbConsoleActivity.class, error).setup().get();
        StoreRobolectric.waitFor("the error QR", () -> shown.qrLayout.getVisibility() == View.VISIBLE);
        StoreRobolectric.waitFor("the QR request", () -> qrData().startsWith("MODE: Pair Failed\nException: IOException"));
        assertTrue(host.adbd.paired.isEmpty());
        assertNull(notification(1003));
        // After a failed pairing nothing is paired, no success notification is posted and no
        // connection exists.
        assertNull(AdbHelper.adbConnection);
    }

    @Test
    public void installOverAdbTakesAnApkAndASplitPackage() throws Exception {
        // runInstall reads the app ids from these names: 1 for the APK and 20 for the zip.
        File apk = copyApk("files.apk", "1+5.0+5.apk");
        File zip = copyApk("todo.zip", "20+2.1+1.zip");
        // The Mine tab is expected to list the newer file first. Making the zip older puts the APK
        // at child 0, which installFromMineTab taps.
        zip.setLastModified(apk.lastModified() - 60000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StoreRobolectric.waitFor("the pager", () -> main.get().pager.getVisibility() == View.VISIBLE);
        autoConnect(openLocalConnect(main.get()).get());

        PackageInstallerActivity first = installFromMineTab(main.get());
        StoreRobolectric.waitFor("the APK install", () -> host.adbd.installed.size() == 1);
        // adbd records each install by the number of bytes it received.
        assertEquals(Long.valueOf(apk.length()), host.adbd.installed.get(0));
        // A single APK is streamed to pm with its size passed in -S.
        assertTrue(host.adbd.commands.contains("exec:pm install -r -t -S " + apk.length()));
        assertReport(first, true, "安装成功");

        // Making the zip newer moves it to child 0 for the second tap.
        zip.setLastModified(apk.lastModified() + 60000);
        // Pausing and resuming reloads the Mine tab list so the new order takes effect.
        main.pause().resume();
        PackageInstallerActivity second = installFromMineTab(main.get());
        StoreRobolectric.waitFor("the split install", () -> host.adbd.installed.size() == 2);
        // The split package carries two APKs of 177 and 196 bytes, which are installed together as
        // one entry.
        assertEquals(Long.valueOf(177 + 196), host.adbd.installed.get(1));
        assertTrue(host.adbd.commands.contains("exec:pm install-write -S 196 1001 split_config.xhdpi.apk"));
        assertReport(second, true, "安装成功");
    }

    @Test
    public void installOverAdbReportsAFileThatIsNoApk() throws Exception {
        File broken = copyApk("broken.apk", "28+1.0+1.apk");
        MainActivity main = startMain();
        autoConnect(openLocalConnect(main).get());
        PackageInstallerActivity screen = installFromMineTab(main);
        StoreRobolectric.waitFor("the refusal", () -> host.adbd.rejected.size() == 1);
        // pm receives the whole file and then rejects it. Its failure line becomes the report
        // reason unchanged.
        assertEquals(Long.valueOf(broken.length()), host.adbd.rejected.get(0));
        assertTrue(host.adbd.installed.isEmpty());
        assertReport(screen, false, "Failure [INSTALL_FAILED_INVALID_APK: Failed to parse the package]");
    }

    /** A watch without room cuts pm's stream short: neither the APK nor the split package is reported installed. */
    @Test
    public void installOverAdbReportsATransferCutShort() throws Exception {
        byte[] bytes = new byte[100_000];
        // The bytes begin with the ZIP local-file-header signature that APKs share, and the rest
        // is zeros.
        System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, bytes, 0, 4);
        File dir = new File(app.getExternalFilesDir(null), "apk");
        dir.mkdirs();
        File apk = Files.write(new File(dir, "1+5.0+5.apk").toPath(), bytes).toFile();
        File zip = new File(dir, "20+2.1+1.zip");
        // The split package wraps the same 100 000 bytes as a single base.apk entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("base.apk"));
            out.write(bytes);
        }
        zip.setLastModified(apk.lastModified() - 60000);
        // Only 50 000 bytes fit on the watch, so the 100 000-byte transfer is cut off partway.
        host.adbd.freeBytes = 50_000;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StoreRobolectric.waitFor("the pager", () -> main.get().pager.getVisibility() == View.VISIBLE);
        autoConnect(openLocalConnect(main.get()).get());
        // The reason is a stack trace, so only its first line is compared.
        assertFailure(installFromMineTab(main.get()), "java.io.IOException: Stream closed");
        zip.setLastModified(apk.lastModified() + 60000);
        main.pause().resume();
        assertFailure(installFromMineTab(main.get()), "java.io.IOException: Stream closed");
        assertTrue(host.adbd.installed.isEmpty());
    }

    /** pm that stays silent past the read budget (a slow install) is no success, for an APK nor a split package. */
    @Test
    public void installOverAdbCallsASilentPmNoSuccess() throws Exception {
        File apk = copyApk("files.apk", "1+5.0+5.apk");
        File zip = copyApk("todo.zip", "20+2.1+1.zip");
        zip.setLastModified(apk.lastModified() - 60000);
        // pm stays silent for 3.5 s before answering.
        host.adbd.pmMillis = 3500;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StoreRobolectric.waitFor("the pager", () -> main.get().pager.getVisibility() == View.VISIBLE);
        autoConnect(openLocalConnect(main.get()).get());
        assertReport(installFromMineTab(main.get()), false, "pm 无输出，安装结果未知");
        zip.setLastModified(apk.lastModified() + 60000);
        main.pause().resume();
        assertReport(installFromMineTab(main.get()), false, "pm 无输出，安装结果未知");
    }

    @Test
    public void installWithoutAConnectionReportsItAndLetsTheScreenClose() throws Exception {
        copyApk("files.apk", "1+5.0+5.apk");
        // Method 3 is stored directly without connecting, so the install finds no connection,
        // which setUp cleared.
        ViewUtils.setInstallMethod(app, 3);
        PackageInstallerActivity screen = installFromMineTab(startMain());
        assertReport(screen, false, "ADB 未连接");
        // After a failure the exit button is shown, and Back closes the screen.
        assertTrue(screen.btnExit.isShown());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tabs can only be used once the pager is visible.
        StoreRobolectric.waitFor("the pager", () -> main.pager.getVisibility() == View.VISIBLE);
        return main;
    }

    private static Fragment mineTab(MainActivity main) throws Exception {
        // The jump to tab 2 is not animated. The fragment is looked up by "f2", the tag the
        // pager's fragment adapter gives item 2.
        main.pager.setCurrentItem(2, false);
        StoreRobolectric.waitFor("the Mine tab", () -> {
            Fragment page = main.getSupportFragmentManager().findFragmentByTag("f2");
            // The tab's view is only safe to use once the fragment is resumed and has created its
            // view.
            return page != null && page.isResumed() && page.getView() != null;
        });
        return main.getSupportFragmentManager().findFragmentByTag("f2");
    }

    /** Mine tab -> settings -> install method -> ADB (method 3) -> the local-connect screen. */
    private static ActivityController<AdbLocalConnectActivity> openLocalConnect(MainActivity main) throws Exception {
        mineTab(main).requireView().findViewById(R.id.btn_to_settings).performClick();
        SettingsActivity settings = next(main, SettingsActivity.class).get();
        settings.findViewById(R.id.btn_to_install_method).performClick();
        InstallMethodActivity methods = next(settings, InstallMethodActivity.class).get();
        methods.findViewById(R.id.btn_method_adb).performClick();
        // Picking ADB must store install method 3 before the local-connect screen opens.
        assertEquals(3, ViewUtils.getInstallMethod(methods));
        return next(methods, AdbLocalConnectActivity.class);
    }

    private static AdbConsoleActivity autoConnect(AdbLocalConnectActivity local) throws Exception {
        // This button starts the console in AUTO_CONNECT mode.
        local.findViewById(R.id.btn_wearos_2).performClick();
        AdbConsoleActivity console = next(local, AdbConsoleActivity.class).get();
        assertEquals("AUTO_CONNECT", console.getIntent().getStringExtra("MODE"));
        StoreRobolectric.waitFor("the console's success line", () -> console.outputView.getText().toString().contains("[SUCCESS]"));
        return console;
    }

    private AdbPairingMethodActivity openPairingMethod(AdbLocalConnectActivity local) {
        local.findViewById(R.id.btn_wearos_3).performClick();
        ActivityController<AdbPairingMethodActivity> screen = next(local, AdbPairingMethodActivity.class);
        pairingScreens.add(screen);
        return screen.get();
    }

    private static Dialog openCodeDialog(AdbPairingMethodActivity method) throws InterruptedException {
        // The manual button only opens the code dialog after discovery has found the pairing port;
        // before that it only shows a toast.
        StoreRobolectric.waitFor("the pairing service", () -> method.discoveryHelper.pairingPort != -1);
        method.findViewById(R.id.btn_method_manual).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private File copyApk(String name, String as) throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "apk");
        dir.mkdirs();
        // The file lands in the downloads folder under the given name, and the part before the
        // first "+" becomes the app id.
        File file = new File(dir, as);
        Files.copy(new File(Host.dataDir(), "apk/" + name).toPath(), file.toPath());
        return file;
    }

    /** Taps the downloaded package on the Mine tab; the ADB install screen starts. */
    private static PackageInstallerActivity installFromMineTab(MainActivity main) throws Exception {
        ViewGroup container = mineTab(main).requireView().findViewById(R.id.container_downloaded_item);
        // Rows are added asynchronously, so the test waits until the first row holds its name
        // view.
        StoreRobolectric.waitFor("the downloaded package", () -> container.getChildCount() > 0 && container.getChildAt(0).findViewById(R.id.tv_dl_name) != null);
        container.getChildAt(0).performClick();
        PackageInstallerActivity screen = next(main, PackageInstallerActivity.class).get();
        // The install screen must be in ADB mode, as set by installApk for method 3.
        assertTrue(screen.getIntent().getBooleanExtra("IS_ADB", false));
        assertEquals("ADB 安装", screen.tvHeader.getText().toString());
        return screen;
    }

    /** The report the install sends, as the install screen shows it. */
    private void assertReport(PackageInstallerActivity screen, boolean success, String reason) throws Exception {
        // The report broadcast and the shown result title can arrive in either order, so the test
        // waits for both.
        StoreRobolectric.waitFor("the install report", () -> lastReport() != null && screen.tvResultTitle.isShown());
        // The default is the opposite of the expected value, so a report without the extra fails
        // the check.
        assertEquals(success, lastReport().getBooleanExtra("success", !success));
        assertEquals(reason, lastReport().getStringExtra("reason"));
        assertEquals(success ? "安装成功" : "安装失败", screen.tvResultTitle.getText().toString());
        if (!success) assertEquals(reason, screen.tvResultReason.getText().toString());
    }

    private void assertFailure(PackageInstallerActivity screen, String start) throws Exception {
        StoreRobolectric.waitFor("the install report", () -> lastReport() != null && screen.tvResultTitle.isShown());
        // A missing extra defaults to true, so a report without the extra fails the check.
        assertFalse(lastReport().getBooleanExtra("success", true));
        assertTrue(screen.tvResultReason.getText().toString(), screen.tvResultReason.getText().toString().startsWith(start));
    }

    private Intent lastReport() {
        Intent last = null;
        // Earlier installs in the same test also broadcast, so only the last matching report
        // counts.
        for (Intent b : shadowOf(app).getBroadcastIntents()) if ("com.dallera.wearstore.INSTALL_GUI_REPORT".equals(b.getAction())) last = b;
        return last;
    }

    /**
     * Asserts the type of the started activity, then builds and sets it up with that same intent
     * so its extras arrive.
     */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The reply action of the pairing notification, once the discovered pairing service posts it. */
    private Notification.Action pairingAction() throws InterruptedException {
        StoreRobolectric.waitFor("the pairing notification", () -> notification(1002) != null);
        // The first action of notification 1002 is the reply action.
        Notification.Action action = notification(1002).actions[0];
        // The reply key must match the key the pairing code is read from.
        assertEquals("extra_pairing_code", action.getRemoteInputs()[0].getResultKey());
        return action;
    }

    /** What the system does when the user replies: the typed text is added to the action's intent, which is sent. */
    private void reply(Notification.Action action, String code) throws Exception {
        Intent fillIn = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("extra_pairing_code", code);
        // The typed text is stored in the fill-in intent, which is merged into the action's
        // PendingIntent when sent.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        action.actionIntent.send(app, 0, fillIn);
    }

    /** The data of the latest QR image requested from the QR service. */
    private String qrData() {
        String data = null;
        for (String request : host.store.requests) {
            if (!request.startsWith("/v1/create-qr-code")) continue;
            // Without a '?', indexOf returns -1 and the whole request is scanned from its start.
            for (String param : request.substring(request.indexOf('?') + 1).split("&")) {
                // The value after "data=" is URL-decoded. A later request overwrites an earlier
                // one, so the newest QR wins.
                if (param.startsWith("data=")) data = URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
            }
        }
        return data;
    }
}

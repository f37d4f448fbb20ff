package com.dallera.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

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
    private Host host;

    @Before
    public void setUp() throws Exception {
        AdbHelper.adbConnection = null;
        host = StoreRobolectric.startHost();
    }

    @After
    public void tearDown() {
        host.stop();
        AdbHelper.adbConnection = null;
    }

    @Test
    public void autoConnectLogsEachStepAndShowsConnected() throws Exception {
        ActivityController<AdbLocalConnectActivity> local = openLocalConnect();
        assertEquals("状态：未连接", local.get().statusView.getText().toString());
        local.get().findViewById(R.id.btn_wearos_2).performClick();
        AdbConsoleActivity console = next(local.get(), AdbConsoleActivity.class).get();
        assertEquals("AUTO_CONNECT", console.getIntent().getStringExtra("MODE"));
        StoreRobolectric.waitFor("the console's success line", () -> console.outputView.getText().toString().contains("[SUCCESS]"));
        String log = console.outputView.getText().toString();
        assertTrue(log, log.contains("> AUTO_CONNECT: [1/3]") && log.contains("> CONNECT: ") && log.contains("> SUCCESS: 127.0.0.1:5555"));
        assertFalse(log, log.contains("[2/3]"));
        assertFalse(console.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(console.isFinishing());
        local.pause().resume();
        assertEquals("状态：已连接", local.get().statusView.getText().toString());
    }

    @Test
    public void autoConnectWithAdbdDownShowsTheErrorQr() throws Exception {
        ActivityController<AdbLocalConnectActivity> local = openLocalConnect();
        host.adbd.stop();
        local.get().findViewById(R.id.btn_wearos_2).performClick();
        AdbConsoleActivity console = next(local.get(), AdbConsoleActivity.class).get();
        StoreRobolectric.waitFor("the error QR", () -> console.errorQrView.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, console.qrLayout.getVisibility());
        assertTrue(console.outputView.getText().toString().contains("[3/3]"));
        String qr = qrData();
        assertTrue(qr, qr.startsWith("MODE: 自动连接\n直连5555失败: ") && qr.endsWith("mDNS未搜寻到端口"));
        assertFalse(console.isFinishing());
        local.pause().resume();
        assertEquals("状态：未连接", local.get().statusView.getText().toString());
    }

    @Test
    public void pairingCodeDialogRefusesFiveCharactersAndPairsWithTheRightCode() throws Exception {
        host.adbd.setPairingCode("135790");
        AdbPairingMethodActivity method = openPairingMethod(openLocalConnect().get());
        Dialog dialog = openCodeDialog(method);
        ((EditText) dialog.findViewById(R.id.et_pairing_code)).setText("13579");
        dialog.findViewById(R.id.btn_confirm_pair).performClick();
        assertEquals("请输入6位配对码", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_pairing_code)).setText("135790");
        dialog.findViewById(R.id.btn_confirm_pair).performClick();
        assertFalse(dialog.isShowing());
        AdbConsoleActivity console = next(method, AdbConsoleActivity.class).get();
        assertEquals("PAIR", console.getIntent().getStringExtra("MODE"));
        StoreRobolectric.waitFor("the console's success line", () -> console.outputView.getText().toString().contains("[SUCCESS]"));
        String log = console.outputView.getText().toString();
        assertTrue(log, log.contains("> PAIR: ") && log.contains("> CONNECT: "));
        assertEquals(1, host.adbd.paired.size());
        assertTrue(AdbHelper.adbConnection.isConnectionEstablished());
    }

    @Test
    public void notificationReplyPairsAndConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<AdbLocalConnectActivity> local = openLocalConnect();
        AdbPairingMethodActivity method = openPairingMethod(local.get());
        method.findViewById(R.id.btn_method_notification).performClick();
        System.out.println("DBG running=" + method.discoveryRunning + " toast=" + ShadowToast.getTextOfLatestToast());
        host.adbd.setPairingCode("246810");
        long t0 = System.currentTimeMillis();
        System.out.println("DBG port=" + method.discoveryHelper.pairingPort + " c=" + method.discoveryHelper.connectPort + " after " + (System.currentTimeMillis() - t0) + " n=" + notification(1002));
        Notification.Action action = pairingAction();
        reply(action, "246810");
        StoreRobolectric.waitFor("the success notification", () -> notification(1003) != null);
        assertEquals("ADB 连接成功", notification(1003).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, host.adbd.paired.size());
        assertTrue(method.isFinishing());
        assertEquals("状态：已连接", local.get().statusView.getText().toString());
    }

    @Test
    public void wrongPairingCodesShowTheErrorScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.adbd.setPairingCode("111111");
        AdbPairingMethodActivity method = openPairingMethod(openLocalConnect().get());
        Dialog dialog = openCodeDialog(method);
        ((EditText) dialog.findViewById(R.id.et_pairing_code)).setText("222222");
        dialog.findViewById(R.id.btn_confirm_pair).performClick();
        AdbConsoleActivity console = next(method, AdbConsoleActivity.class).get();
        StoreRobolectric.waitFor("the error QR", () -> console.qrLayout.getVisibility() == View.VISIBLE);
        assertTrue(console.outputView.getText().toString().contains("> ERROR: "));
        StoreRobolectric.waitFor("the QR request", () -> qrData() != null);
        assertTrue(qrData(), qrData().startsWith("MODE: 配对模式\nException: IOException"));

        host.adbd.setPairingCode(null);
        method.findViewById(R.id.btn_method_notification).performClick();
        host.adbd.setPairingCode("111111");
        reply(pairingAction(), "333333");
        StoreRobolectric.waitFor("the error screen", () -> peekStarted(app) != null);
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(AdbConsoleActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("SHOW_ERROR", error.getStringExtra("MODE"));
        AdbConsoleActivity shown = Robolectric.buildActivity(AdbConsoleActivity.class, error).setup().get();
        StoreRobolectric.waitFor("the error QR", () -> shown.qrLayout.getVisibility() == View.VISIBLE);
        StoreRobolectric.waitFor("the QR request", () -> qrData() != null && qrData().startsWith("MODE: Pair Failed"));
        assertTrue(host.adbd.paired.isEmpty());
        assertTrue(notification(1003) == null);
    }

    private ActivityController<AdbLocalConnectActivity> openLocalConnect() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        StoreRobolectric.waitFor("the pager", () -> activity.pager.getVisibility() == View.VISIBLE);
        activity.pager.setCurrentItem(2, false);
        StoreRobolectric.waitFor("the Mine tab", () -> mine(activity) != null && mine(activity).getView() != null);
        mine(activity).getView().findViewById(R.id.btn_to_settings).performClick();
        SettingsActivity settings = next(activity, SettingsActivity.class).get();
        settings.findViewById(R.id.btn_to_install_method).performClick();
        InstallMethodActivity methods = next(settings, InstallMethodActivity.class).get();
        methods.findViewById(R.id.btn_method_adb).performClick();
        assertEquals(3, ViewUtils.getInstallMethod(methods));
        return next(methods, AdbLocalConnectActivity.class);
    }

    private static AdbPairingMethodActivity openPairingMethod(AdbLocalConnectActivity local) {
        local.findViewById(R.id.btn_wearos_3).performClick();
        return next(local, AdbPairingMethodActivity.class).get();
    }

    private static Dialog openCodeDialog(AdbPairingMethodActivity method) throws InterruptedException {
        StoreRobolectric.waitFor("the pairing service", () -> method.discoveryHelper.pairingPort != -1);
        method.findViewById(R.id.btn_method_manual).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Fragment mine(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("f2");
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static Intent peekStarted(Application app) {
        return shadowOf(app).peekNextStartedActivity();
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** The reply action of the pairing notification, once the discovered pairing service posts it. */
    private static Notification.Action pairingAction() throws InterruptedException {
        StoreRobolectric.waitFor("the pairing notification", () -> notification(1002) != null);
        Notification.Action action = notification(1002).actions[0];
        assertEquals("extra_pairing_code", action.getRemoteInputs()[0].getResultKey());
        return action;
    }

    /** What the system does when the user replies: the typed text is added to the action's intent, which is sent. */
    private static void reply(Notification.Action action, String code) throws Exception {
        Intent fillIn = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("extra_pairing_code", code);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        action.actionIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
    }

    /** The data of the latest QR image requested from the QR service. */
    private String qrData() {
        String data = null;
        for (String request : host.store.requests) {
            if (!request.startsWith("/v1/create-qr-code")) continue;
            for (String param : request.substring(request.indexOf('?') + 1).split("&")) {
                if (param.startsWith("data=")) data = URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
            }
        }
        return data;
    }
}

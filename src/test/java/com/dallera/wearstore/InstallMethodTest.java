/*
 * Checks how a downloaded package is installed under each install method stored through ViewUtils.
 * The methods are the system installer intent, a file-manager intent and a PackageInstaller
 * session, plus the method picker that split packages (.zip) are sent back to. The SystemSession
 * shadow makes a session commit only record its part names and status receiver in static lists.
 * Tests then act as the system, either through deliverStatus or by broadcasting straight to
 * InstallResultReceiver. Helpers walk the real screens from startMain through the Mine tab to
 * settings or the downloaded list, waiting for each view before clicking. setUp clears the static
 * lists because they outlive each test.
 */
package com.dallera.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** Issue #7: install methods (system installer, file manager, PackageInstaller session, split packages). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallMethodTest.SystemSession.class)
public class InstallMethodTest {
    /**
     * GREEN and WHITE are the text colours of the chosen method row and of the other rows,
     * compared through getCurrentTextColor.
     */
    private static final int GREEN = 0xFF059669;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * This is the package the file-manager method addresses. installFileManager registers it so
     * that method can be chosen.
     */
    private static final String FILE_MANAGER = "dev.dworks.apps.anexplorer";

    /**
     * A session whose commit only hands the status receiver over, as the system does; the test then sends the
     * status the system would (Robolectric's own session reports success at once, with no status extra).
     */
    @Implements(PackageInstaller.Session.class)
    public static class SystemSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Holds the status receivers of committed sessions in commit order. Index i belongs to the
         * same session as written.get(i).
         */
        static final List<IntentSender> committed = new ArrayList<>();
        /**
         * Holds the part names of each committed session, one list per session, in the same order
         * as committed.
         */
        static final List<List<String>> written = new ArrayList<>();
        /**
         * Holds the names passed to openWrite on this session, in call order.
         */
        private final List<String> names = new ArrayList<>();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            names.add(name);
            // Still delegates to the parent, so the bytes are written through Robolectric's own
            // session.
            return super.openWrite(name, offsetBytes, lengthBytes);
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Both lists change under the committed lock, the same lock committedCount reads
            // under, so no reader sees one list longer than the other.
            synchronized (committed) {
                // The session's live names list is stored, not a copy.
                written.add(names);
                committed.add(statusReceiver);
            }
        }
    }

    private Host host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The lists are static, so entries from an earlier test would otherwise shift every index
        // used here.
        SystemSession.committed.clear();
        SystemSession.written.clear();
        host = StoreRobolectric.startHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void choosingEachMethodHighlightsItAndSurvivesRestart() throws Exception {
        installFileManager();
        ActivityController<InstallMethodActivity> controller = openInstallMethod(startMain());
        InstallMethodActivity screen = controller.get();
        // With nothing chosen yet, method 0, the system installer, is the one highlighted.
        assertHighlighted(screen, 0, screen.tvSystem);

        screen.findViewById(R.id.btn_method_anexplorer).performClick();
        // The method numbers are 1 for the file manager, 3 for ADB, 0 for system and 2 for
        // PackageInstaller. Choosing ADB also starts AdbLocalConnectActivity at once.
        assertHighlighted(screen, 1, screen.tvAnExplorer);
        screen.findViewById(R.id.btn_method_adb).performClick();
        assertHighlighted(screen, 3, screen.tvAdb);
        assertEquals(AdbLocalConnectActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.btn_method_system).performClick();
        assertHighlighted(screen, 0, screen.tvSystem);
        screen.findViewById(R.id.btn_method_package_installer).performClick();
        assertHighlighted(screen, 2, screen.tvPackageInstaller);
        assertFalse(screen.isFinishing());

        // The highlight still reads 2 after recreate, so the choice is kept outside the activity
        // instance.
        controller.recreate();
        screen = controller.get();
        assertHighlighted(screen, 2, screen.tvPackageInstaller);
    }

    @Test
    public void packageInstallerSessionShowsSuccessAndStorageFailure() throws Exception {
        copyApk("files.apk", "1+5.0+5.apk");
        ViewUtils.setInstallMethod(app, 2);
        MainActivity main = startMain();

        ActivityController<PackageInstallerActivity> first = installFromMineTab(main);
        assertEquals("PackageInstaller", first.get().tvHeader.getText().toString());
        // A single APK goes into the session as one part, named after the copied file.
        assertEquals(Arrays.asList("1+5.0+5.apk"), SystemSession.written.get(0));
        // Success carries no message. The title shows, the reason stays hidden, and the last
        // progress broadcast is for app 1 and marked done.
        deliverStatus(SystemSession.committed.get(0), PackageInstaller.STATUS_SUCCESS, null);
        StoreRobolectric.waitFor("the success", () -> first.get().tvResultTitle.isShown());
        assertEquals("安装成功", first.get().tvResultTitle.getText().toString());
        assertFalse(first.get().tvResultReason.isShown());
        assertTrue(first.get().btnExit.isShown());
        assertProgressDone(1L);
        first.get().btnExit.performClick();
        assertTrue(first.get().isFinishing());
        // The first screen is torn down so the second install starts a fresh one, whose commit
        // becomes index 1.
        first.pause().stop().destroy();

        ActivityController<PackageInstallerActivity> second = installFromMineTab(main);
        // A storage failure maps to the storage reason text, whatever detail the message carries.
        deliverStatus(SystemSession.committed.get(1), PackageInstaller.STATUS_FAILURE_STORAGE,
                "INSTALL_FAILED_INSUFFICIENT_STORAGE: Failed to allocate 20480 bytes");
        StoreRobolectric.waitFor("the failure", () -> second.get().tvResultTitle.isShown());
        assertEquals("安装失败", second.get().tvResultTitle.getText().toString());
        assertEquals("手表存储空间不足", second.get().tvResultReason.getText().toString());
        assertTrue(second.get().tvResultReason.isShown());
    }

    @Test
    public void systemMethodHandsTheApkToTheSystemInstaller() throws Exception {
        File apk = copyApk("files.apk", "1+5.0+5.apk");
        DownloadedActivity downloaded = openDownloaded(startMain());
        // The default method 0 applies, so tapping the row hands the APK to the system installer.
        clickFirstRow(downloaded);

        Intent intent = shadowOf(downloaded).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // No package is set, so the system chooses which app handles the intent.
        assertNull(intent.getPackage());
        // The read grant lets the receiving app open the content URI. Without it the file could
        // not be read.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.dallera.wearstore.fileprovider", uri.getAuthority());
        // Reading the URI back through the content resolver must yield the file's exact bytes.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertTrue(Arrays.equals(Files.readAllBytes(apk.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void fileManagerMissingShowsHintAndKeepsTheOldMethod() throws Exception {
        ViewUtils.setInstallMethod(app, 2);
        InstallMethodActivity screen = openInstallMethod(startMain()).get();
        screen.findViewById(R.id.btn_method_anexplorer).performClick();
        // The hint is shown in a separate window, so the wait ends once the top window is no
        // longer the activity's own decor view.
        StoreRobolectric.waitFor("the hint dialog", () -> StoreRobolectric.topWindow(screen) != screen.getWindow().getDecorView());

        assertTrue(StoreRobolectric.visibleTexts(StoreRobolectric.topWindow(screen)).contains("未安装文件管理器"));
        // The refused choice leaves method 2 stored and highlighted, and the file-manager row
        // stays white.
        assertHighlighted(screen, 2, screen.tvPackageInstaller);
        assertEquals(WHITE, screen.tvAnExplorer.getCurrentTextColor());
    }

    @Test
    public void splitPackageWithSystemMethodAsksForAnotherMethod() throws Exception {
        // A .zip is handled as a split package, which the default system method cannot install.
        File zip = copyApk("todo.zip", "20+2.1+1.zip");
        MainActivity main = startMain();
        clickFirstDownloadedOnMineTab(main);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InstallMethodActivity.class.getName(), intent.getComponent().getClassName());
        // The zip's path travels as PENDING_FILE_PATH, so the picker can carry the install on once
        // a method is chosen.
        assertEquals(zip.getAbsolutePath(), intent.getStringExtra("PENDING_FILE_PATH"));
        // Only the picker starts, with no installer screen alongside it.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("分包应用需指定安装方式", ShadowToast.getTextOfLatestToast());

        InstallMethodActivity screen = Robolectric.buildActivity(InstallMethodActivity.class, intent).setup().get();
        screen.findViewById(R.id.btn_method_package_installer).performClick();
        // Choosing PackageInstaller while a file is pending closes the picker and starts the
        // installer for that file.
        assertTrue(screen.isFinishing());
        Intent installer = shadowOf(screen).getNextStartedActivity();
        assertEquals(PackageInstallerActivity.class.getName(), installer.getComponent().getClassName());
        Robolectric.buildActivity(PackageInstallerActivity.class, installer).setup();
        StoreRobolectric.waitFor("the split session", () -> committedCount() == 1);
        // The split session receives two parts, base.apk and split_config.xhdpi.apk, rather than
        // the zip file itself.
        assertEquals(Arrays.asList("base.apk", "split_config.xhdpi.apk"), SystemSession.written.get(0));
    }

    /** Each failure code shows its own reason; a pending user action opens the system's confirm screen. */
    @Test
    public void statusCodesGiveTheirReasons() throws Exception {
        // Each row holds the status code, the status message or null, the legacy status and the
        // expected reason text. The last row's reason echoes the legacy status 0.
        Object[][] cases = {
            {PackageInstaller.STATUS_FAILURE_ABORTED, null, 0, "用户取消了安装"},
            {PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "INSTALL_FAILED_NO_MATCHING_ABIS: x86", -113, "设备处理器架构不匹配\n(请检查ZIP包内是否包含适合手表的ABI)"},
            {PackageInstaller.STATUS_FAILURE_INVALID, null, -2, "安装包已损坏或格式不正确"},
            {PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures", -7, "签名冲突\n(请先卸载旧版本应用)"},
            {PackageInstaller.STATUS_FAILURE_BLOCKED, "INSTALL_FAILED_PERMISSION_DENIED", 0, "安装权限被拒绝"},
            {PackageInstaller.STATUS_FAILURE, null, 0, "安装失败\n原因: 未知错误(0)"},
        };
        for (Object[] c : cases) {
            ActivityController<PackageInstallerActivity> controller =
                    Robolectric.buildActivity(PackageInstallerActivity.class, new Intent(app, PackageInstallerActivity.class)).setup();
            // The status is broadcast straight to InstallResultReceiver with appId 28 and no
            // session, which is why the progress check below expects 28.
            Intent status = new Intent(app, InstallResultReceiver.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, (int) c[0])
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, (String) c[1])
                    .putExtra("android.content.pm.extra.LEGACY_STATUS", (int) c[2])
                    .putExtra("appId", 28L);
            app.sendBroadcast(status);
            PackageInstallerActivity screen = controller.get();
            StoreRobolectric.waitFor("the result of " + c[0], () -> screen.tvResultTitle.isShown());
            assertEquals("安装失败", screen.tvResultTitle.getText().toString());
            assertEquals(c[3], screen.tvResultReason.getText().toString());
            assertProgressDone(28L);
            // Every case gets its own screen, destroyed before the next broadcast.
            controller.pause().stop().destroy();
        }

        ActivityController<PackageInstallerActivity> controller =
                Robolectric.buildActivity(PackageInstallerActivity.class, new Intent(app, PackageInstallerActivity.class)).setup();
        // A pending user action carries the system's confirm intent. The receiver starts it from
        // outside any activity, so it must carry FLAG_ACTIVITY_NEW_TASK.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.sendBroadcast(new Intent(app, InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        StoreRobolectric.waitFor("the confirm screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // While confirmation is pending, the status layout stays up and no result is shown.
        assertFalse(controller.get().tvResultTitle.isShown());
        assertTrue(controller.get().layoutStatus.isShown());
    }

    /** The file manager method names AnExplorer as the receiver of an APK, but a split package still asks again. */
    @Test
    public void fileManagerMethodTakesApksButNotSplits() throws Exception {
        installFileManager();
        ViewUtils.setInstallMethod(app, 1);
        File apk = copyApk("tool.apk", "2+1.0+1.apk");
        File zip = copyApk("todo.zip", "20+2.1+1.zip");
        // The zip is dated one minute earlier, so the APK is the first row. Once the APK is
        // deleted and the list refreshed, the zip becomes first.
        zip.setLastModified(apk.lastModified() - 60000);
        DownloadedActivity downloaded = openDownloaded(startMain());
        clickFirstRow(downloaded);
        Intent intent = shadowOf(downloaded).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Method 1 addresses the intent to the file manager's package instead of letting the
        // system choose.
        assertEquals(FILE_MANAGER, intent.getPackage());
        assertTrue(intent.getData().getPath().endsWith("2+1.0+1.apk"));

        apk.delete();
        downloaded.refreshList();
        clickFirstRow(downloaded);
        intent = shadowOf(downloaded).getNextStartedActivity();
        // Even with method 1 set, a zip is sent back to the picker.
        assertEquals(InstallMethodActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(zip.getAbsolutePath(), intent.getStringExtra("PENDING_FILE_PATH"));
    }

    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoreRobolectric.waitFor("the pager", () -> main.pager.getVisibility() == View.VISIBLE);
        return main;
    }

    private View mineTab(MainActivity main) throws Exception {
        // Jumps to page 2 without animation. Its fragment, tagged f2, must be resumed and have a
        // view before its buttons are clicked.
        main.pager.setCurrentItem(2, false);
        StoreRobolectric.waitFor("the mine tab", () -> {
            Fragment page = main.getSupportFragmentManager().findFragmentByTag("f2");
            return page != null && page.isResumed() && page.getView() != null;
        });
        return main.getSupportFragmentManager().findFragmentByTag("f2").requireView();
    }

    private ActivityController<InstallMethodActivity> openInstallMethod(MainActivity main) throws Exception {
        // Walks from the Mine tab through the settings button to the install-method button,
        // building each screen from the intent its click queued.
        mineTab(main).findViewById(R.id.btn_to_settings).performClick();
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        settings.findViewById(R.id.btn_to_install_method).performClick();
        return Robolectric.buildActivity(InstallMethodActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
    }

    private DownloadedActivity openDownloaded(MainActivity main) throws Exception {
        mineTab(main).findViewById(R.id.layout_downloaded_header).performClick();
        return Robolectric.buildActivity(DownloadedActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void clickFirstDownloadedOnMineTab(MainActivity main) throws Exception {
        ViewGroup container = mineTab(main).findViewById(R.id.container_downloaded_item);
        // Downloaded entries reach the container later, so the wait lasts until the first entry
        // has its name view.
        StoreRobolectric.waitFor("the downloaded package", () -> container.getChildCount() > 0 && container.getChildAt(0).findViewById(R.id.tv_dl_name) != null);
        container.getChildAt(0).performClick();
    }

    private void clickFirstRow(DownloadedActivity downloaded) throws Exception {
        RecyclerView list = downloaded.recyclerView;
        // Rows exist only once the list has data. Each poll measures and lays out a fixed square
        // again, so newly bound rows get views.
        StoreRobolectric.waitFor("the first row", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 454, 454);
            return list.getChildCount() > 0;
        });
        list.getChildAt(0).performClick();
    }

    /** Taps the package on the Mine tab; the PackageInstaller screen starts and the session is committed. */
    private ActivityController<PackageInstallerActivity> installFromMineTab(MainActivity main) throws Exception {
        // Counting commits before the tap lets the wait tell this session apart from earlier ones
        // in the same test.
        int before = committedCount();
        clickFirstDownloadedOnMineTab(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageInstallerActivity.class.getName(), intent.getComponent().getClassName());
        // The default passed here is true, so the assert passes only if the intent carries IS_ADB
        // explicitly set to false.
        assertFalse(intent.getBooleanExtra("IS_ADB", true));
        ActivityController<PackageInstallerActivity> controller = Robolectric.buildActivity(PackageInstallerActivity.class, intent).setup();
        StoreRobolectric.waitFor("the session commit", () -> committedCount() == before + 1);
        return controller;
    }

    /** What the system does when a session ends: fills the status into the PendingIntent's intent and sends it. */
    private void deliverStatus(IntentSender receiver, int status, String message) throws Exception {
        // The fill-in holds the extras the system adds at session end. The status message is
        // included only when given.
        Intent fillIn = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.files");
        if (message != null) fillIn.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        // sendIntent merges the fill-in extras into the sender's own intent and delivers it to the
        // receiver.
        receiver.sendIntent(app, 0, fillIn, null, null);
    }

    private void assertProgressDone(long appId) {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent last = null;
        // Only the last PROGRESS_UPDATE broadcast is kept, so the checks apply to the final state
        // reported.
        for (Intent b : broadcasts) if ("com.dallera.wearstore.PROGRESS_UPDATE".equals(b.getAction())) last = b;
        assertNotNull(last);
        assertEquals(appId, last.getLongExtra("appId", 0));
        assertTrue(last.getBooleanExtra("isDone", false));
    }

    private static int committedCount() {
        synchronized (SystemSession.committed) {
            return SystemSession.committed.size();
        }
    }

    private void assertHighlighted(InstallMethodActivity screen, int method, TextView chosen) {
        assertEquals(method, ViewUtils.getInstallMethod(screen));
        // Exactly one of the four rows, the chosen one, is green, and every other row is white.
        for (TextView t : new TextView[] {screen.tvSystem, screen.tvPackageInstaller, screen.tvAdb, screen.tvAnExplorer}) {
            assertEquals(t == chosen ? GREEN : WHITE, t.getCurrentTextColor());
        }
    }

    private void installFileManager() {
        PackageInfo info = new PackageInfo();
        info.packageName = FILE_MANAGER;
        // Registering the package lets the app find the file manager. Without it, choosing that
        // method shows the not-installed hint instead.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private File copyApk(String source, String name) throws IOException {
        File dir = new File(app.getExternalFilesDir(null), "apk");
        dir.mkdirs();
        File out = new File(dir, name);
        // Copies from the host's data directory into the external apk folder the app lists.
        // Files.copy without options throws if the target already exists.
        Files.copy(new File(Host.dataDir(), "apk/" + source).toPath(), out.toPath());
        return out;
    }
}

/*
 * Drives the detail, developer, viewer and history screens end to end under Robolectric. Each test
 * starts MainActivity against a host that is started before the test and stopped after it. Screens
 * are reached by finding a visible text, clicking its nearest clickable ancestor, and building the
 * next activity from the intent that Robolectric's shadow recorded. Touch, double-tap and rotary
 * events are built by hand and dispatched straight to views, and the zoomed image's matrix is read
 * back to check panning.
 */
package com.dallera.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ui2.ZoomImageView;
import stubs.host.Host;

/** Issue 5: the detail screen, the developer page, the image viewer and the version history, reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * A fresh host is started in up for every test.
     */
    private Host host;

    @Before
    public void up() throws Exception {
        host = StoreRobolectric.startHost();
    }

    @After
    public void down() {
        // Null when startHost threw in up, in which case there is nothing to stop.
        if (host != null) host.stop();
    }

    /** Job: the detail of an app opened from a category list shows its data, and 下载 when it is not installed. */
    @Test
    public void detailShowsTheApp() throws Exception {
        DetailActivity detail = openDetail(startMain(), "系统工具", "文件管理");
        View root = detail.getWindow().getDecorView();
        assertEquals("文件管理", text(detail, R.id.det_name));
        assertEquals("Dallera", text(detail, R.id.det_developer));
        assertEquals("文件管理：一个适合手表的小应用。", text(detail, R.id.det_description));
        assertEquals("5.0(5)", text(detail, R.id.info_version));
        assertEquals("20 KB", text(detail, R.id.info_size));
        assertEquals("系统工具", text(detail, R.id.info_category));
        assertEquals("com.example.files", text(detail, R.id.info_package));
        assertEquals("Android 8.0 及以上", text(detail, R.id.info_sdk));
        assertEquals("wear-fan", text(detail, R.id.det_contributor));
        List<String> texts = StoreRobolectric.visibleTexts(root);
        // The recommended apps appear as visible texts on the same detail screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("计算器", "笔记", "2048")));
        // The icon and the screenshots load asynchronously. Each screenshot is a group whose
        // second child is the image, so the wait needs three groups and a drawable on the first
        // group's image.
        StoreRobolectric.waitFor("the icon and the screenshots", () -> ((ImageView) detail.findViewById(R.id.det_icon)).getDrawable() != null
                && screenshots(detail).getChildCount() == 3 && ((ImageView) ((ViewGroup) screenshots(detail).getChildAt(0)).getChildAt(1)).getDrawable() != null);
        assertEquals("下载", detail.btnAction.getText().toString());
        assertTrue(detail.btnAction.isEnabled());
        assertEquals(View.GONE, detail.layoutWarning.getVisibility());
        // A recommended app's row opens another DetailActivity, reached through the same
        // text-and-click path as the category list.
        DetailActivity recommended = clickRow(detail, "笔记", DetailActivity.class).get();
        assertEquals("笔记", text(recommended, R.id.det_name));
    }

    /** Job: the action button follows the device: an older install -> 更新, the same -> 打开, no link, no fitting version. */
    @Test
    public void actionButtonFollowsTheDevice() throws Exception {
        MainActivity main = startMain();
        // The shadow package manager now reports version code 4, below the listed code 5, so the
        // button offers an update.
        install("com.example.files", 4);
        ActivityController<DetailActivity> files = openDetailController(main, "系统工具", "文件管理");
        assertEquals("更新", files.get().btnAction.getText().toString());
        install("com.example.files", 5);
        // After code 5 is installed, the same controller is paused and resumed, so the assertion
        // that follows expects the button to be worked out again on resume, not only on create.
        files.pause().resume();
        assertEquals("打开", files.get().btnAction.getText().toString());

        DetailActivity steps = openDetail(main, "健康运动", "计步器");
        // This app has no download link, so its button carries the no-link label and stays
        // disabled.
        assertEquals("暂无下载链接", steps.btnAction.getText().toString());
        assertFalse(steps.btnAction.isEnabled());

        // Span 0 of the developer text opens that developer's page. The word app listed there
        // needs a newer Android than the device runs, which gives the disabled incompatible button
        // and the visible warning.
        DeveloperActivity studio = clickDeveloper(steps, 0);
        DetailActivity words = clickRow(studio, "背单词", DetailActivity.class).get();
        assertEquals("不兼容", words.btnAction.getText().toString());
        assertFalse(words.btnAction.isEnabled());
        assertEquals(View.VISIBLE, words.layoutWarning.getVisibility());
        assertEquals("需要 Android 16，当前设备为 Android 15", words.tvWarningReason.getText().toString());
    }

    /** Job: the developer link opens DeveloperActivity with that author's apps. */
    @Test
    public void developerLinkListsTheAuthorsApps() throws Exception {
        DetailActivity detail = openDetail(startMain(), "系统工具", "文件管理");
        DeveloperActivity developer = clickDeveloper(detail, 0);
        assertEquals("Dallera", text(developer, R.id.tv_dev_name_on_card));
        assertEquals(Arrays.asList("文件管理", "笔记", "2048"), rowNames(developer, R.id.rv_dev_list, R.id.tv_grid_name));
    }

    /** Job: a screenshot opens the viewer at that page with one dot per image; rotary input pages, double tap zooms, back closes it. */
    @Test
    public void viewerPagesScreenshotsWithDots() throws Exception {
        DetailActivity detail = openDetail(startMain(), "系统工具", "文件管理");
        StoreRobolectric.waitFor("the screenshots", () -> screenshots(detail).getChildCount() == 3);
        ((ViewGroup) screenshots(detail).getChildAt(0)).getChildAt(1).performClick();
        ImageViewerActivity viewer = next(detail, ImageViewerActivity.class).get();
        assertEquals(0, viewer.pager.getCurrentItem());
        assertEquals(3, viewer.dotsContainer.getChildCount());
        assertEquals(View.VISIBLE, viewer.dotsContainer.getVisibility());
        // The current page's dot is fully opaque and every other dot is at half alpha, so alpha
        // tells which page is selected.
        assertEquals(1.0f, viewer.dotsContainer.getChildAt(0).getAlpha(), 0f);
        assertEquals(0.5f, viewer.dotsContainer.getChildAt(1).getAlpha(), 0f);

        // A negative rotary scroll means one page forward. Idling the main looper lets the page
        // change and the dot update run before the asserts.
        assertTrue(viewer.onGenericMotionEvent(rotary(-1f)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, viewer.pager.getCurrentItem());
        assertEquals(0.5f, viewer.dotsContainer.getChildAt(0).getAlpha(), 0f);
        assertEquals(1.0f, viewer.dotsContainer.getChildAt(1).getAlpha(), 0f);

        // page reads position 1 from the pager's inner RecyclerView, which only works once that
        // page has been laid out.
        View image = page(viewer, 1).findViewById(R.id.zoom_iv);
        // While the image is zoomed, the dots are hidden, swiping is off and a rotary step is
        // refused, so the page stays at 1.
        doubleTap(image);
        assertEquals(View.GONE, viewer.dotsContainer.getVisibility());
        assertFalse(viewer.pager.isUserInputEnabled());
        assertFalse(viewer.onGenericMotionEvent(rotary(-1f)));
        assertEquals(1, viewer.pager.getCurrentItem());
        // before is the image matrix's X translation before the two-finger sequence begins.
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f, before = translateX(image);
        touch(image, MotionEvent.ACTION_DOWN, x - 50, y);
        // The pointer index 1 is packed into the action's index bits, so this is the second finger
        // landing at x+50 while the first is at x-50.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
        // The index bits are zero here, so pointer index 0 lifts, which is the finger at x-50; the
        // finger left down is the one at x+50.
        touch(image, MotionEvent.ACTION_POINTER_UP, x - 50, y, x + 50, y);
        touch(image, MotionEvent.ACTION_MOVE, x + 52, y);
        // The expected +2 is the move of the remaining finger from x+50 to x+52. Measuring from
        // the lifted finger's x-50 would have given 102.
        assertEquals("the finger left down pans by its own move", before + 2, translateX(image), 0.01f);
        touch(image, MotionEvent.ACTION_UP, x + 52, y);
        // A second double tap zooms back out, and the dots return.
        doubleTap(image);
        assertEquals(View.VISIBLE, viewer.dotsContainer.getVisibility());

        // pressBack sends the back key down and up and then idles the looper, so the finish it
        // triggers has been processed.
        pressBack(viewer);
        assertTrue(viewer.isFinishing());
    }

    /** Job: the phone-link button shows the QR dialog for the app's phone link. */
    @Test
    public void phoneLinkShowsTheQrDialog() throws Exception {
        DetailActivity detail = openDetail(startMain(), "系统工具", "文件管理");
        View button = detail.findViewById(R.id.btn_phone_link);
        // The phone-link button is expected to be visible for this app, whose data has a phone
        // link.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once the dialog is showing, topWindow returns the dialog's decor view rather than the
        // activity's.
        View dialog = StoreRobolectric.topWindow(detail);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StoreRobolectric.visibleTexts(dialog).contains("扫码下载手机配套应用"));
        ImageView qr = dialog.findViewById(R.id.iv_qrcode);
        // The QR image is filled in asynchronously, so the test waits for its drawable.
        StoreRobolectric.waitFor("the QR image", () -> qr.getDrawable() != null);
    }

    /** Job: history lists one row per version code, newest first; a row opens that version's detail. */
    @Test
    public void historyOpensThatVersion() throws Exception {
        DetailActivity detail = openDetail(startMain(), "系统工具", "文件管理");
        detail.findViewById(R.id.btn_history).performClick();
        HistoryActivity history = next(detail, HistoryActivity.class).get();
        // One row per version code, with the highest code first.
        assertEquals(Arrays.asList("5.0(5)", "4.0(4)", "3.0(3)"), rowNames(history, R.id.rv_history_list, R.id.tv_history_version_code));
        // The row for 4.0(4) opens a detail for that older version. Nothing is installed, so its
        // button still reads download.
        DetailActivity old = clickRow(history, "4.0(4)", DetailActivity.class).get();
        assertEquals("4.0(4)", text(old, R.id.info_version));
        assertEquals("文件管理", text(old, R.id.det_name));
        assertEquals("下载", old.btnAction.getText().toString());
    }

    /** Rule: a main version the device can't run gives way to the newest fitting history version; from the history it stays as chosen. */
    @Test
    public void versionChoiceFollowsTheDevice() throws Exception {
        DetailActivity notes = openDetail(startMain(), "效率办公", "笔记");
        // The main version 3.0(3) needs more than this device offers, so the detail opened from
        // the list falls back to 2.0(2), with the download button and no warning.
        assertEquals("2.0(2)", text(notes, R.id.info_version));
        assertEquals("下载", notes.btnAction.getText().toString());
        assertEquals(View.GONE, notes.layoutWarning.getVisibility());
        notes.findViewById(R.id.btn_history).performClick();
        HistoryActivity history = next(notes, HistoryActivity.class).get();
        assertEquals(Arrays.asList("3.0(3)", "2.0(2)"), rowNames(history, R.id.rv_history_list, R.id.tv_history_version_code));
        // Picking 3.0(3) from the history keeps that version even though it does not fit, hence
        // the incompatible button and the warning.
        DetailActivity main = clickRow(history, "3.0(3)", DetailActivity.class).get();
        assertEquals("3.0(3)", text(main, R.id.info_version));
        assertEquals("不兼容", main.btnAction.getText().toString());
        assertEquals(View.VISIBLE, main.layoutWarning.getVisibility());
    }

    /** Rule: a modified app is listed under its mod author only; both names of its detail link to their pages. */
    @Test
    public void modifiedAppBelongsToItsModAuthor() throws Exception {
        DetailActivity music = openDetail(startMain(), "影音娱乐", "音乐播放器");
        assertEquals("Example Studio (由 mod-maker 修改)", text(music, R.id.det_developer));
        // The developer text holds two clickable spans: index 0 opens the original author's page
        // and index 1 the mod author's.
        DeveloperActivity modder = clickDeveloper(music, 1);
        assertEquals("mod-maker", text(modder, R.id.tv_dev_name_on_card));
        assertEquals(Arrays.asList("音乐播放器"), rowNames(modder, R.id.rv_dev_list, R.id.tv_grid_name));
        DeveloperActivity studio = clickDeveloper(music, 0);
        List<String> apps = rowNames(studio, R.id.rv_dev_list, R.id.tv_grid_name);
        // The modified app is missing from the original author's list, while that author's other
        // apps remain.
        assertFalse(apps.toString(), apps.contains("音乐播放器"));
        assertTrue(apps.toString(), apps.containsAll(Arrays.asList("计算器", "计步器", "背单词")));
    }

    /** Rule: the viewer hides the dots for one image and stops at the last page. */
    @Test
    public void viewerHidesDotsForOneImageAndStopsAtTheLastPage() throws Exception {
        DetailActivity detail = openDetail(startMain(), "系统工具", "文件管理");
        // The icon opens a viewer with a single image, where the dots are hidden.
        detail.findViewById(R.id.det_icon).performClick();
        ImageViewerActivity icon = next(detail, ImageViewerActivity.class).get();
        assertEquals(View.GONE, icon.dotsContainer.getVisibility());

        StoreRobolectric.waitFor("the screenshots", () -> screenshots(detail).getChildCount() == 3);
        ((ViewGroup) screenshots(detail).getChildAt(2)).getChildAt(1).performClick();
        ImageViewerActivity viewer = next(detail, ImageViewerActivity.class).get();
        assertEquals(2, viewer.pager.getCurrentItem());
        assertFalse(viewer.onGenericMotionEvent(rotary(-1f)));
        assertEquals(2, viewer.pager.getCurrentItem());
    }

    /** Rule: uneven saved data: history keeps the first row of each version code, newest first; empty fields show placeholders. */
    @Test
    public void historyKeepsOneRowPerCode() throws Exception {
        // Reads the host's saved app list and edits entry 0, which is the file manager app opened
        // further down.
        JSONArray apps = new JSONArray(new String(Files.readAllBytes(new File(Host.dataDir(), "MAIN/apps.json").toPath()), StandardCharsets.UTF_8));
        JSONObject files = apps.getJSONObject(0);
        // A blank description, an empty developer and contributor, and a recommendation list
        // holding only id 99 are expected to give placeholders and hidden sections.
        files.put("description", " ").put("developer", "").put("contributor", "").put("recommendIds", new JSONArray("[99]"));
        // The history is out of order and repeats code 5, which the main version 5.0(5) already
        // has. The expected rows 5.0(5), 4.0(4), 3.0(3) show that the 5.0-rc row is dropped and
        // the rest sorted by descending code.
        files.put("historyVersion", new JSONArray("[{\"version\":\"5.0-rc\",\"code\":5,\"minSdk\":26,\"size\":\"1 KB\",\"downloadUrl\":\"x.apk\"},"
                + "{\"version\":\"3.0\",\"code\":3,\"minSdk\":25,\"size\":\"1 KB\",\"downloadUrl\":\"x.apk\"},"
                + "{\"version\":\"4.0\",\"code\":4,\"minSdk\":26,\"size\":\"1 KB\",\"downloadUrl\":\"x.apk\"}]"));
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The edited list is written into the app's local data. The preference is written with
        // commit, which is synchronous, so it is stored before MainActivity starts.
        JsonUtils.INSTANCE.updateLocalJson(app, apps.toString());
        app.getSharedPreferences("store_prefs", 0).edit().putLong("apps_version_code", 1).commit();

        DetailActivity detail = openDetail(startMain(), "系统工具", "文件管理");
        assertEquals("暂无描述", text(detail, R.id.det_description));
        TextView developer = detail.findViewById(R.id.det_developer);
        assertEquals("未知开发者", developer.getText().toString());
        // With no developer name, the developer line has no clickable spans, so clickDeveloper
        // would have nothing to click.
        assertEquals(0, ((Spanned) developer.getText()).getSpans(0, developer.length(), ClickableSpan.class).length);
        assertEquals(View.GONE, detail.findViewById(R.id.layout_contributor).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.layout_recommend_section).getVisibility());
        detail.findViewById(R.id.btn_history).performClick();
        HistoryActivity history = next(detail, HistoryActivity.class).get();
        assertEquals(Arrays.asList("5.0(5)", "4.0(4)", "3.0(3)"), rowNames(history, R.id.rv_history_list, R.id.tv_history_version_code));
    }

    // --- helpers ---

    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu tab lives inside the pager, so every navigation helper needs the pager to be
        // visible first.
        StoreRobolectric.waitFor("the pager", () -> main.pager.getVisibility() == View.VISIBLE);
        return main;
    }

    private DetailActivity openDetail(MainActivity main, String category, String app) throws Exception {
        return openDetailController(main, category, app).get();
    }

    /** Menu tab -> category card -> CategoryActivity -> the app's row -> DetailActivity. */
    private ActivityController<DetailActivity> openDetailController(MainActivity main, String category, String app) throws Exception {
        // Page 1 is the menu tab. FragmentStateAdapter tags its fragments "f" plus the item id, so
        // "f1" finds that page once it has been created and its category text is visible.
        main.pager.setCurrentItem(1, false);
        StoreRobolectric.waitFor("the menu tab", () -> {
            Fragment page = main.getSupportFragmentManager().findFragmentByTag("f1");
            return page != null && page.getView() != null && find(page.getView(), category) != null;
        });
        View menu = main.getSupportFragmentManager().findFragmentByTag("f1").getView();
        // The matching label is usually not clickable itself, so clickable walks up from it to the
        // first ancestor with a click listener.
        clickable(find(menu, category)).performClick();
        CategoryActivity list = next(main, CategoryActivity.class).get();
        return clickRow(list, app, DetailActivity.class);
    }

    /**
     * Waits until the named text is visible anywhere in the window, clicks its clickable ancestor
     * and builds the activity started by that click. The controller is returned so callers can
     * pause and resume it.
     */
    private <T extends Activity> ActivityController<T> clickRow(Activity list, String name, Class<T> target) throws Exception {
        StoreRobolectric.waitFor("the row " + name, () -> find(list.getWindow().getDecorView(), name) != null);
        clickable(find(list.getWindow().getDecorView(), name)).performClick();
        return next(list, target);
    }

    private DeveloperActivity clickDeveloper(DetailActivity detail, int link) {
        TextView developer = detail.findViewById(R.id.det_developer);
        // The spans come back in text order, and link picks one of them. An index past the last
        // span throws.
        ClickableSpan[] spans = ((Spanned) developer.getText()).getSpans(0, developer.length(), ClickableSpan.class);
        spans[link].onClick(developer);
        return next(detail, DeveloperActivity.class).get();
    }

    /**
     * Each call consumes one intent from the activity's started-activity queue, so activities
     * started in a row must be read in that order. setup runs create, start and resume, and the
     * idle then runs any work posted during them.
     */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> target) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(target.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(target, intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Registers the package at the given long version code, which is what the detail compares with
     * the listed code.
     */
    private static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Four events at the view's centre. The first pair shares down time t, and the second pair has
     * a down time of t+100. The event times are t, t+50, t+150 and t+200, leaving 100 ms between
     * the first up and the second down.
     */
    private static void doubleTap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            long down = i < 2 ? t : t + 100;
            view.dispatchTouchEvent(MotionEvent.obtain(down, t + 50 * i + (i >= 2 ? 50 : 0), actions[i], x, y, 0));
        }
    }

    /** One touch event with a pointer per (x, y) pair, pointer ids 0, 1, ... */
    private static void touch(View view, int action, float... xy) {
        // An odd number of values leaves the last one unused, because the division rounds down.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[props.length];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now. The coordinates are used as given, relative to
        // the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, props.length, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static float translateX(View view) {
        float[] values = new float[9];
        ((ZoomImageView) view).matrix.getValues(values);
        // MTRANS_X selects the horizontal translation among the matrix's nine values.
        return values[android.graphics.Matrix.MTRANS_X];
    }

    /**
     * Builds a single-pointer ACTION_SCROLL on the scroll axis from the rotary-encoder source, the
     * kind of event onGenericMotionEvent receives from a watch crown.
     */
    private static MotionEvent rotary(float scroll) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, scroll);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {props},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
    }

    private static View page(ImageViewerActivity viewer, int position) {
        // Child 0 of the pager is its internal RecyclerView. The view holder is null for a page
        // that has not been laid out, and the call then throws.
        return ((RecyclerView) viewer.pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static LinearLayout screenshots(DetailActivity detail) {
        return detail.findViewById(R.id.screenshot_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only rows currently attached to the RecyclerView are read, so rows outside the laid-out area
     * are missing from the result.
     */
    private static List<String> rowNames(Activity activity, int list, int label) {
        RecyclerView rv = activity.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(label)).getText().toString());
        }
        return out;
    }

    /**
     * Depth-first in child order. It skips subtrees that are not shown and returns the first
     * TextView whose whole text equals text.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Precondition: some ancestor has a click listener; the walk goes up until one is found.
     */
    private static View clickable(View view) {
        View v = view;
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }
}

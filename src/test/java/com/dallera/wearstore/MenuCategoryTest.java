/*
 * Drives the menu page of `MainActivity` and the screens its cards open. `startMain` waits for the
 * sync, switches the pager to page 1 and waits for that page's `MenuFragment` view.
 * `clickMenuCard` then finds a card by its visible text and clicks it, and `open` builds the
 * activity from the intent that click started. Lists are read from laid-out child views after
 * idling the main looper, and `scrollToEnd` scrolls to the bottom to fetch the next page. Some
 * tests write their own apps list into `JsonUtils.INSTANCE` from `app()` instead of syncing, and
 * `decode` reads the QR bitmap with ZXing.
 */
package com.dallera.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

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
import org.robolectric.shadows.ShadowDialog;

import app.ui2.MenuFragment;
import stubs.host.Host;

/** Issue #4: the menu tab, its lists (latest, recent, categories with paging), the watch-face zone and the service QR. */
@RunWith(RobolectricTestRunner.class)
public class MenuCategoryTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A fresh Host per test, so the request log and responses start clean.
        host = StoreRobolectric.startHost();
    }

    /** JsonUtils keeps the parsed list across tests; writing this test's file again drops it. */
    @After
    public void tearDown() throws Exception {
        host.stop();
        JsonUtils.INSTANCE.updateLocalJson(RuntimeEnvironment.getApplication(), "[]");
    }

    @Test
    public void latestAndRecentCardsOpenTheTop15() throws Exception {
        MainActivity main = startMain();
        CategoryActivity latest = open(main, clickMenuCard(main, "最新上架"), CategoryActivity.class);
        assertEquals("最新上架", text(latest, R.id.tv_title));
        // Newest addedTime first; 背单词 (25) needs SDK 36 with no older version, so it is not listed.
        assertEquals(Arrays.asList("航海指针", "经典指针", "霓虹数字", "极简数字", "贪吃蛇", "2048", "公交查询", "音乐播放器",
                "消息", "计步器", "心率监测", "待办清单", "笔记", "震动测试", "亮度调节"), listNames(latest));

        // Only the cap of 15 and the first five names are fixed here, unlike the full list checked
        // for latest.
        CategoryActivity recent = open(main, clickMenuCard(main, "最近更新"), CategoryActivity.class);
        assertEquals("最近更新", text(recent, R.id.tv_title));
        List<String> names = listNames(recent);
        assertEquals(15, names.size());
        assertEquals(Arrays.asList("消息", "电量助手", "计步器", "计时器", "心率监测"), names.subList(0, 5));
    }

    @Test
    public void categoryCardsOpenTheirAppsAndLoad15MoreAtTheEnd() throws Exception {
        MainActivity main = startMain();
        // Two apps are fewer than one page, so the whole category shows at once.
        CategoryActivity health = open(main, clickMenuCard(main, "健康运动"), CategoryActivity.class);
        assertEquals("健康运动", text(health, R.id.tv_title));
        assertEquals(Arrays.asList("心率监测", "计步器"), listNames(health));

        CategoryActivity tools = open(main, clickMenuCard(main, "系统工具"), CategoryActivity.class);
        assertEquals("系统工具", text(tools, R.id.tv_title));
        // This category has 18 compatible apps: the first page shows 15, and the second page adds
        // the remaining 3, so the last one is at index 17.
        assertEquals(15, listNames(tools).size());
        assertTrue(scrollToEnd(tools.scrollView));
        // The next page arrives after the scroll returns, so the count is polled rather than read
        // at once.
        StoreRobolectric.waitFor("the next page", () -> listNames(tools).size() == 18);
        assertEquals("震动测试", listNames(tools).get(17));
        assertFalse(tools.isLoading);
        assertEquals(View.GONE, tools.loadingView.getVisibility());
        // Everything is shown: another scroll to the end loads nothing more.
        tools.scrollView.scrollTo(0, 0);
        assertTrue(scrollToEnd(tools.scrollView));
        assertEquals(18, listNames(tools).size());
        assertFalse(tools.isLoading);
    }

    @Test
    public void aCategoryWithNoCompatibleAppShowsAnEmptyList() throws Exception {
        MainActivity main = startMain();
        // 学习充电 holds only 背单词, which needs SDK 36.
        CategoryActivity study = open(main, clickMenuCard(main, "学习充电"), CategoryActivity.class);
        assertEquals("学习充电", text(study, R.id.tv_title));
        assertTrue(listNames(study).isEmpty());
        assertEquals(0, study.visibleCount);
        // The result is not asserted, as an empty list may leave nothing to scroll.
        scrollToEnd(study.scrollView);
        assertTrue(listNames(study).isEmpty());
        assertFalse(study.isLoading);
    }

    @Test
    public void watchfaceZoneListsWfCategoriesThenTheGridThenTheDetail() throws Exception {
        MainActivity main = startMain();
        WatchfaceActivity zone = open(main, clickMenuCard(main, "表盘专区"), WatchfaceActivity.class);
        ViewGroup categories = zone.findViewById(R.id.wf_category_container);
        // Only watch-face categories that hold faces are listed, in this order.
        assertEquals(Arrays.asList("数字表盘", "指针表盘"), StoreRobolectric.visibleTexts(categories));
        assertEquals(View.GONE, zone.findViewById(R.id.tv_watchface_empty).getVisibility());

        findByText(categories, "指针表盘").performClick();
        // The click started the grid, and `open` takes that intent from the zone's shadow.
        WfCategoryListActivity grid = open(zone, null, WfCategoryListActivity.class);
        assertEquals("指针表盘", grid.titleText.getText().toString());
        assertEquals(Arrays.asList("经典指针", "航海指针"), StoreRobolectric.visibleTexts(grid.recyclerView));
        assertTrue(grid.allLoaded);

        findByText(grid.recyclerView, "航海指针").performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail intent carries the clicked app as a serialized AppInfo under `app_data`, and
        // id 32 identifies that face.
        assertEquals(32L, ((AppInfo) intent.getSerializableExtra("app_data")).getId());
        // Building the detail from the same intent confirms the screen can show the app it was
        // handed.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertTrue(StoreRobolectric.visibleTexts(detail.getWindow().getDecorView()).contains("航海指针"));
    }

    @Test
    public void serviceCardShowsTheFeedbackQr() throws Exception {
        MainActivity main = startMain();
        clickMenuCard(main, "综合服务");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(StoreRobolectric.visibleTexts(dialog.getWindow().getDecorView()).contains("WearStore综合服务"));
        ImageView qr = dialog.findViewById(R.id.iv_qrcode);
        // The QR image is set after the dialog shows, so the test waits until the drawable is a
        // bitmap.
        StoreRobolectric.waitFor("the QR image", () -> qr.getDrawable() instanceof BitmapDrawable);
        assertEquals("https://survey.example/s2/feedback/", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        // Once the image is in place, the loading animation must be hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.qr_loading_anim).getVisibility());
    }

    @Test
    public void watchfaceGridPagesBy16AndKeepsOnlyFacesOfThatCategory() throws Exception {
        // Faces 1 to 40 match the requested wf category. 41 is a face of another wf category, and
        // 42 carries the right wf category but a different app category, so neither may appear.
        JSONArray apps = new JSONArray();
        for (int i = 1; i <= 40; i++) apps.put(app(i, "表盘美化", "数字表盘"));
        apps.put(app(41, "表盘美化", "指针表盘"));
        apps.put(app(42, "系统工具", "数字表盘"));
        // The list is written straight into `JsonUtils`, with no sync, and the grid activity is
        // built on its own.
        JsonUtils.INSTANCE.updateLocalJson(RuntimeEnvironment.getApplication(), apps.toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WfCategoryListActivity.class).putExtra("WF_CATEGORY", "数字表盘");
        WfCategoryListActivity grid = Robolectric.buildActivity(WfCategoryListActivity.class, intent).setup().get();
        // Pages hold 16: the first scroll gives 32, the second adds the last 8 for 40, and only
        // then is `allLoaded` true.
        assertEquals(16, grid.pageItems.size());
        assertFalse(grid.allLoaded);
        assertTrue(scrollToEnd(grid.scrollView));
        StoreRobolectric.waitFor("the second page", () -> grid.pageItems.size() == 32);
        assertEquals(32, grid.recyclerView.getAdapter().getItemCount());
        assertFalse(grid.allLoaded);
        assertTrue(scrollToEnd(grid.scrollView));
        StoreRobolectric.waitFor("the last page", () -> grid.pageItems.size() == 40);
        assertTrue(grid.allLoaded);
        assertEquals(View.GONE, grid.loadMoreLayout.getVisibility());
        // Every id is at most 40, so apps 41 and 42 never reached the grid.
        for (Object o : grid.pageItems) assertTrue(((AppInfo) o).getId() <= 40);
        List<String> shown = StoreRobolectric.visibleTexts(grid.recyclerView);
        assertEquals(40, shown.size());
        // The 40th visible text is face40, so the last face of the last page is drawn.
        assertEquals("face40", shown.get(39));
    }

    @Test
    public void watchfaceZoneListsUncategorisedFacesAndSaysWhenThereIsNone() throws Exception {
        JSONArray apps = new JSONArray();
        // App 1 is a categorised face and app 2 a face with an empty wf category, which goes to
        // the face container instead of a category row. App 3 is not in the watch-face category,
        // so its wf category is ignored.
        apps.put(app(1, "表盘美化", "数字表盘")).put(app(2, "表盘美化", "")).put(app(3, "系统工具", "指针表盘"));
        JsonUtils.INSTANCE.updateLocalJson(RuntimeEnvironment.getApplication(), apps.toString());
        WatchfaceActivity zone = Robolectric.buildActivity(WatchfaceActivity.class).setup().get();
        assertEquals(Arrays.asList("数字表盘"), StoreRobolectric.visibleTexts(zone.findViewById(R.id.wf_category_container)));
        ViewGroup faces = zone.findViewById(R.id.wf_face_container);
        assertEquals(1, faces.getChildCount());
        assertTrue(StoreRobolectric.visibleTexts(faces).contains("face2"));
        assertEquals(View.GONE, zone.findViewById(R.id.tv_watchface_empty).getVisibility());
        faces.getChildAt(0).performClick();
        Intent intent = shadowOf(zone).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2L, ((AppInfo) intent.getSerializableExtra("app_data")).getId());

        // With only a non-face app left, both containers stay empty and the empty-state text
        // shows.
        JsonUtils.INSTANCE.updateLocalJson(RuntimeEnvironment.getApplication(), new JSONArray().put(app(3, "系统工具", "指针表盘")).toString());
        WatchfaceActivity none = Robolectric.buildActivity(WatchfaceActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) none.findViewById(R.id.wf_category_container)).getChildCount());
        assertEquals(0, ((ViewGroup) none.findViewById(R.id.wf_face_container)).getChildCount());
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_watchface_empty).getVisibility());
    }

    /**
     * Builds one app entry with `minSdk` 26, so the app counts as compatible; `addedTime` equals
     * the id.
     */
    private static JSONObject app(int id, String category, String wfCategory) throws Exception {
        return new JSONObject().put("id", id).put("name", "face" + id).put("package", "com.example.face" + id)
                .put("version", "1.0").put("code", 1).put("minSdk", 26).put("icon", "").put("category", category)
                .put("wfCategory", wfCategory).put("addedTime", id).put("updateTime", "2025-01-01");
    }

    /**
     * Page 1 is selected without smooth scrolling, and the wait covers the time until its fragment
     * exists and has a view.
     */
    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoreRobolectric.waitFor("the pager", () -> main.pager.getVisibility() == View.VISIBLE);
        main.pager.setCurrentItem(1, false);
        StoreRobolectric.waitFor("the menu tab", () -> menu(main) != null && menu(main).getView() != null);
        return main;
    }

    /**
     * Returns null while the page-1 fragment (tag `f1`) is missing or of another type, which keeps
     * `startMain` polling.
     */
    private static MenuFragment menu(MainActivity main) {
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("f1");
        return page instanceof MenuFragment ? (MenuFragment) page : null;
    }

    /**
     * The top container is searched before the categories container. `performClick` must return
     * true, so the card has a click listener, and idling the looper runs posted work before the
     * caller reads the started intent or dialog.
     */
    private static View clickMenuCard(MainActivity main, String name) {
        View root = menu(main).requireView();
        View card = findByText(root.findViewById(R.id.container_top), name);
        if (card == null) card = findByText(root.findViewById(R.id.container_categories), name);
        assertNotNull("menu card " + name, card);
        assertTrue(card.performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return card;
    }

    /** The clickable card (direct child of the container) whose texts include name. */
    private static View findByText(ViewGroup container, String name) {
        // Only direct children are tested, so the match is the whole card, not the inner TextView.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (StoreRobolectric.visibleTexts(child).contains(name)) return child;
        }
        return null;
    }

    /**
     * `getNextStartedActivity` removes the intent from the queue, so repeated calls on the same
     * activity see successive starts in order.
     */
    private static <T extends Activity> T open(Activity from, View clicked, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("started activity", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Only child views the list has laid out are read, each through its `tv_name` text.
     */
    private static List<String> listNames(CategoryActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> out = new java.util.ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.rv_category_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Scrolls to the end as a user would; false when there is nothing to scroll. */
    private static boolean scrollToEnd(NestedScrollView scroll) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // For example, content 1200 high in a 400-high view gives an end of 800; if `scrollY` is
        // already 800, nothing moves and the method returns false.
        int end = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        if (end <= scroll.getScrollY()) return false;
        scroll.scrollTo(0, end);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Pixels are copied row by row with the bitmap width as stride. ZXing's `decode` throws when
     * no code is found, which fails the test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}

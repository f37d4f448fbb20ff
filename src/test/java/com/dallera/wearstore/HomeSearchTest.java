/*
 * Drives the home list, the search screen, search results and the lottery through Robolectric, and
 * checks which apps appear, in what order and which screen opens next. Each test runs against a
 * host started in up() and stopped in down(). Most tests follow the same chain: a click queues an
 * intent, next() checks where it points and builds that activity, and rowNames() lays out a list
 * so its rows can be read. Tests that need exact data call seed() with entries built by app()
 * before any screen reads the catalogue. Steps that depend on time move the main looper forward in
 * fixed slices.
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
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import app.ui2.HomeFragment;
import stubs.host.Host;

/** Home tab, search, search results and lottery (issue #3). */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {
    private Host host;

    @Before
    public void up() throws Exception {
        host = StoreRobolectric.startHost();
    }

    @After
    public void down() {
        // Stopped after every test, so each test starts against a fresh host from up().
        host.stop();
    }

    @Test
    public void homeListsUpTo15CompatibleAppsAndOpensDetail() throws Exception {
        HomeFragment home = startHome();
        RecyclerView list = home.getView().findViewById(R.id.rv_app_list);
        List<String> names = rowNames(list);
        // Exactly 15 rows must be shown, and the set-size check on the next line rules out any app
        // filling two of them.
        assertEquals(15, names.size());
        assertEquals(15, new HashSet<>(names).size());
        assertFalse("背单词 needs SDK 36", names.contains("背单词"));
        View first = list.getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.tv_name)).getText().toString();
        // The first row's name is captured before the click, so the detail screen that opens can
        // be matched against it.
        first.performClick();
        assertEquals(name, detailName(next(home.requireActivity(), DetailActivity.class)));
    }

    @Test
    public void searchButtonListsMatchesBestFirst() throws Exception {
        SearchActivity search = openSearch();
        search.inputField.setText("时");
        search.findViewById(R.id.btn_search_go).performClick();
        SearchResultsActivity results = next(search, SearchResultsActivity.class);
        // Only names containing the query come back. The prefix match 时区换算 ranks ahead of 计时器,
        // where the query sits in the middle.
        assertEquals(List.of("时区换算", "计时器"), resultNames(results));
        // The incompatibility hint stays hidden whenever at least one app is listed.
        assertEquals(View.GONE, results.findViewById(R.id.layout_search_hint).getVisibility());
    }

    @Test
    public void imeSearchOfAnAppNeedingANewerSdkShowsTheHint() throws Exception {
        SearchActivity search = openSearch();
        search.inputField.setText("背单词");
        // The keyboard's search action must open the results screen just as the button does.
        search.inputField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultsActivity results = next(search, SearchResultsActivity.class);
        // 背单词 only runs on SDK 36, so nothing is listed. The hint names it and sets the required
        // SDK against the device's 35, both formatted by ViewUtils.sdkText.
        assertTrue(resultNames(results).isEmpty());
        assertEquals(View.VISIBLE, results.findViewById(R.id.layout_search_hint).getVisibility());
        assertEquals("「背单词」与此手表不兼容", ((TextView) results.findViewById(R.id.tv_hint_title)).getText().toString());
        assertEquals("需要 " + ViewUtils.sdkText(36) + "，当前设备为 " + ViewUtils.sdkText(35),
                ((TextView) results.findViewById(R.id.tv_hint_sub)).getText().toString());
    }

    @Test
    public void emptyQueryShowsNoResults() throws Exception {
        SearchActivity search = openSearch();
        search.inputField.setText("  ");
        // Text made only of spaces counts as empty, so no screen starts and a toast asks for
        // input.
        search.findViewById(R.id.btn_search_go).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        search.inputField.setText("");
        // Empty text sent through the keyboard action is refused in the same way.
        search.inputField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(search).getNextStartedActivity());
        // Opened directly with an empty query, the results screen still builds. It shows an empty
        // list and a title that quotes the empty query.
        SearchResultsActivity results = results("");
        assertTrue(resultNames(results).isEmpty());
        assertEquals("“”的搜索结果", ((TextView) results.findViewById(R.id.tv_results_title_new)).getText().toString());
    }

    @Test
    public void voiceInputFillsTheFieldAndSearches() throws Exception {
        SearchActivity search = openSearch();
        search.findViewById(R.id.btn_search_voice).performClick();
        // The voice button starts a speech recognizer for a result. The test answers it with a
        // single recognized phrase.
        Intent voice = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        ArrayList<String> spoken = new ArrayList<>(List.of("笔记"));
        shadowOf(search).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, spoken));
        // The recognized phrase replaces the field's text, and a search starts with no further
        // click.
        assertEquals("笔记", search.inputField.getText().toString());
        SearchResultsActivity results = next(search, SearchResultsActivity.class);
        assertEquals(List.of("笔记"), resultNames(results));
    }

    @Test
    public void lotteryRevealsACompatibleAppAndOpensItsDetail() throws Exception {
        SearchActivity search = openSearch();
        search.findViewById(R.id.btn_search_lottery).performClick();
        // frames only when the clock is moved here, so the loading animation cannot run the clock past the reveal
        ShadowChoreographer.setPaused(true);
        // shown is read just before the lottery screen is built. The loop then moves the clock in
        // 10 ms steps until the screen finishes or 5000 ms have passed.
        long shown = SystemClock.uptimeMillis();
        LotteryActivity lottery = next(search, LotteryActivity.class);
        while (!lottery.isFinishing() && SystemClock.uptimeMillis() - shown < 5000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        long revealed = SystemClock.uptimeMillis() - shown;
        // The reveal must land between 1250 and 1300 ms. With 10 ms steps this window spans
        // several loop passes, so finishing one step late still passes.
        assertTrue("revealed after " + revealed + " ms", revealed >= 1250 && revealed <= 1300);
        DetailActivity detail = next(lottery, DetailActivity.class);
        AppInfo app = (AppInfo) detail.getIntent().getSerializableExtra("app_data");
        // The drawn app must be one of those returned by loadAppsFromJson(lottery, true), which
        // limits it to apps in the catalogue.
        assertTrue(app.getName(), JsonUtils.INSTANCE.loadAppsFromJson(lottery, true).contains(app));
        assertEquals("抽中：" + app.getName(), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getName(), detailName(detail));
        assertTrue(lottery.isFinishing());
    }

    @Test
    public void resultsRankExactPrefixNameKeywordAndKeepOnlyRunnableApps() throws Exception {
        // Each app covers one rule. Map matches exactly, Maps by prefix, City Map inside its name,
        // Atlas only through its keyword MAPS, and Other not at all. Maps needs SDK 36 but has a
        // history version at 26, so it is kept. Mapper's only history version also needs 36 and
        // Mapx has none, so both are dropped on this SDK 35 device.
        seed(app(1, "City Map", 26), app(2, "Atlas", 26, "MAPS"), app(3, "Maps", 36, 26), app(4, "Map", 26),
                app(5, "Mapper", 36, 36), app(6, "Mapx", 36), app(7, "Other", 26, "x"));
        // The query is padded and upper-case, and the expected order shows that matching trims it
        // and ignores case.
        SearchResultsActivity results = results(" MAP ");
        assertEquals(List.of("Map", "Maps", "City Map", "Atlas"), resultNames(results));
        assertEquals(View.GONE, results.findViewById(R.id.layout_search_hint).getVisibility());
    }

    @Test
    public void hintOnlyForACloseNameWhoseEveryVersionNeedsANewerSdk() throws Exception {
        // The home page is started first. The searches below then run against the default
        // catalogue, not seeded data.
        startHome();
        // 背单词's keyword, but the name is too far from the query to be the hint
        SearchResultsActivity far = results("学习");
        assertTrue(resultNames(far).isEmpty());
        assertEquals(View.GONE, far.findViewById(R.id.layout_search_hint).getVisibility());
        // 笔记's current version needs SDK 36, its history runs here: listed, no hint
        SearchResultsActivity notes = results("笔记");
        assertEquals(List.of("笔记"), resultNames(notes));
        assertEquals(View.GONE, notes.findViewById(R.id.layout_search_hint).getVisibility());
    }

    @Test
    public void homeAndLotteryTakeOnlyRunnableApps() throws Exception {
        seed(app(1, "Alpha", 26), app(2, "Beta", 36, 26), app(3, "Gamma", 36, 36));
        // Gamma's current version and its only older version both need SDK 36, so only Alpha and
        // Beta are listed. Comparing sets ignores the row order.
        assertEquals(Set.of("Alpha", "Beta"), new HashSet<>(rowNames(startHome().getView().findViewById(R.id.rv_app_list))));
        seed(app(3, "Gamma", 36, 36), app(4, "Delta", 36));
        LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class).setup().get();
        // With no runnable app left, the lottery toasts during setup, finishes and starts nothing.
        assertEquals("暂无适合您手表的应用可抽奖", ShadowToast.getTextOfLatestToast());
        assertTrue(lottery.isFinishing());
        assertNull(shadowOf(lottery).getNextStartedActivity());
    }

    /** Saves the apps list as the synced one, at a data version the stand-in does not exceed. */
    private static void seed(String... apps) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        JsonUtils.INSTANCE.updateLocalJson(context, "[" + String.join(",", apps) + "]");
        JsonUtils.INSTANCE.saveLocalAppsVersion(context, 99);
    }

    /**
     * Builds one catalogue entry as JSON, with package p.a<id>, version 1.0 and code 2. Each
     * String in more becomes a keyword, and any other value becomes a history version 0.9, code 1,
     * with that value as its minSdk. For example, app(3, "Maps", 36, 26) gives no keywords and one
     * history entry with minSdk 26. Names and keywords are not escaped, so they must hold no
     * quotes or backslashes.
     */
    private static String app(long id, String name, int minSdk, Object... more) {
        StringBuilder keywords = new StringBuilder();
        StringBuilder history = new StringBuilder();
        for (Object m : more) {
            // A comma goes in only once the builder already holds an entry, so the JSON arrays
            // never start with a separator.
            if (m instanceof String) keywords.append(keywords.length() > 0 ? "," : "").append('"').append(m).append('"');
            else history.append(history.length() > 0 ? "," : "").append("{\"version\":\"0.9\",\"code\":1,\"minSdk\":").append(m).append('}');
        }
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"package\":\"p.a" + id + "\",\"version\":\"1.0\",\"code\":2,\"minSdk\":" + minSdk
                + ",\"keywords\":[" + keywords + "],\"historyVersion\":[" + history + "]}";
    }

    private static String detailName(DetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.det_name)).getText().toString();
    }

    private SearchResultsActivity results(String query) {
        // Builds the results screen straight from a query extra, skipping the search screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("query", query);
        return Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
    }

    private HomeFragment startHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the activity is not enough. The test waits until the pager is visible and the
        // fragment tagged f0 has a view before touching it.
        StoreRobolectric.waitFor("the home page", () -> main.pager.getVisibility() == View.VISIBLE
                && main.getSupportFragmentManager().findFragmentByTag("f0") != null
                && main.getSupportFragmentManager().findFragmentByTag("f0").getView() != null);
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("f0");
    }

    private SearchActivity openSearch() throws Exception {
        HomeFragment home = startHome();
        home.btnSearch.performClick();
        return next(home.requireActivity(), SearchActivity.class);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Pops the next queued start intent, so each started activity can be taken only once.
        // Fails if nothing was started or if the intent targets another class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent, so its extras reach the new screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> resultNames(SearchResultsActivity results) {
        return rowNames(results.findViewById(R.id.rv_search_results));
    }

    /** The names the list's rows show, all rows laid out at once. */
    private static List<String> rowNames(RecyclerView list) {
        // A fixed width and a very tall height let every row be laid out at once. The assert below
        // fails if any adapter item got no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 454, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        assertEquals(list.getAdapter().getItemCount(), out.size());
        return out;
    }
}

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
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.ui2.HomeFragment;
import stubs.host.Host;

/** Home tab, search, search results and lottery (issue #3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class HomeSearchTest {
    private Host host;

    @Before
    public void up() throws Exception {
        host = StoreRobolectric.startHost();
    }

    @After
    public void down() {
        host.stop();
    }

    @Test
    public void homeListsUpTo15CompatibleAppsAndOpensDetail() throws Exception {
        HomeFragment home = startHome();
        RecyclerView list = home.getView().findViewById(R.id.rv_app_list);
        List<String> names = rowNames(list);
        assertEquals(15, names.size());
        assertEquals(15, new HashSet<>(names).size());
        assertFalse("背单词 needs SDK 36", names.contains("背单词"));
        View first = list.getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.tv_name)).getText().toString();
        first.performClick();
        Intent detail = shadowOf(home.requireActivity()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(name, ((AppInfo) detail.getSerializableExtra("app_data")).getName());
    }

    @Test
    public void searchButtonListsMatchesBestFirst() throws Exception {
        SearchActivity search = openSearch();
        search.inputField.setText("时");
        search.findViewById(R.id.btn_search_go).performClick();
        SearchResultsActivity results = next(search, SearchResultsActivity.class);
        assertEquals(List.of("时区换算", "计时器"), resultNames(results));
        assertEquals(View.GONE, results.findViewById(R.id.layout_search_hint).getVisibility());
    }

    @Test
    public void imeSearchOfAnAppNeedingANewerSdkShowsTheHint() throws Exception {
        SearchActivity search = openSearch();
        search.inputField.setText("背单词");
        search.inputField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultsActivity results = next(search, SearchResultsActivity.class);
        assertTrue(resultNames(results).isEmpty());
        assertEquals(View.VISIBLE, results.findViewById(R.id.layout_search_hint).getVisibility());
        String title = ((TextView) results.findViewById(R.id.tv_hint_title)).getText().toString();
        assertTrue(title, title.contains("背单词"));
    }

    @Test
    public void emptyQueryShowsNoResults() throws Exception {
        SearchActivity search = openSearch();
        search.inputField.setText("  ");
        search.findViewById(R.id.btn_search_go).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        Intent intent = new Intent(search, SearchResultsActivity.class).putExtra("query", "");
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        assertTrue(resultNames(results).isEmpty());
    }

    @Test
    public void voiceInputFillsTheFieldAndSearches() throws Exception {
        SearchActivity search = openSearch();
        search.findViewById(R.id.btn_search_voice).performClick();
        Intent voice = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        ArrayList<String> spoken = new ArrayList<>(List.of("笔记"));
        shadowOf(search).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, spoken));
        assertEquals("笔记", search.inputField.getText().toString());
        SearchResultsActivity results = next(search, SearchResultsActivity.class);
        assertEquals(List.of("笔记"), resultNames(results));
    }

    @Test
    public void lotteryRevealsACompatibleAppAndOpensItsDetail() throws Exception {
        SearchActivity search = openSearch();
        search.findViewById(R.id.btn_search_lottery).performClick();
        LotteryActivity lottery = next(search, LotteryActivity.class);
        assertNull(shadowOf(lottery).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent detail = shadowOf(lottery).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        AppInfo app = (AppInfo) detail.getSerializableExtra("app_data");
        assertNotNull(app);
        assertTrue(app.getName(), JsonUtils.INSTANCE.loadAppsFromJson(lottery, true).contains(app));
        assertEquals("抽中：" + app.getName(), ShadowToast.getTextOfLatestToast());
        assertTrue(lottery.isFinishing());
        Robolectric.buildActivity(DetailActivity.class, detail).setup();
    }

    @Test
    public void searchRanksAndFiltersBySdk() throws Exception {
        startHome();
        // exact name before prefix before name-contains before keyword, incompatible apps left out
        assertEquals(List.of("2048"), search("2048"));
        List<String> tools = search("工具");
        assertEquals(18, tools.size());
        // an app whose current version needs SDK 36 but whose history fits is found, no hint
        SearchResultsActivity notes = results("NOTES");
        assertEquals(List.of("笔记"), resultNames(notes));
        assertEquals(View.GONE, notes.findViewById(R.id.layout_search_hint).getVisibility());
        // keyword only match of an app needing SDK 36: nothing listed, hint when the name is close enough
        SearchResultsActivity words = results("单词");
        assertTrue(resultNames(words).isEmpty());
        assertEquals(View.VISIBLE, words.findViewById(R.id.layout_search_hint).getVisibility());
        assertEquals(View.GONE, results("学习").findViewById(R.id.layout_search_hint).getVisibility());
    }

    private List<String> search(String query) {
        return resultNames(results(query));
    }

    private SearchResultsActivity results(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("query", query);
        return Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
    }

    private HomeFragment startHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoreRobolectric.waitFor("the home page", () -> main.pager.getVisibility() == View.VISIBLE
                && main.getSupportFragmentManager().findFragmentByTag("f0") != null
                && main.getSupportFragmentManager().findFragmentByTag("f0").getView() != null);
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("f0");
        return (HomeFragment) page;
    }

    private SearchActivity openSearch() throws Exception {
        HomeFragment home = startHome();
        home.btnSearch.performClick();
        return next(home.requireActivity(), SearchActivity.class);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> resultNames(SearchResultsActivity results) {
        return rowNames(results.findViewById(R.id.rv_search_results));
    }

    /** The names the list's rows show, all rows laid out at once. */
    private static List<String> rowNames(RecyclerView list) {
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

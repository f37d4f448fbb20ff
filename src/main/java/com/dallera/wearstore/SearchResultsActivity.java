/*
 * Searches the app list for the query extra and shows matches in a RecyclerView. The query is
 * lowercased and trimmed, and an empty result ends the work. Otherwise, apps that fit this
 * device's SDK through their current or a historic version are kept if their name or a keyword
 * contains the query. These are sorted with SortComparator. Separately, every loaded app name gets
 * a Levenshtein similarity score. If the best app scoring 0.6 or more cannot run on this device, a
 * hint names it. The shared results list is then refilled and the adapter notified.
 */
package com.dallera.wearstore;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.ui2.AppListAdapter;
import app.ui2.ScreenPaddingRunnable;
import app.ui2.ScalableActivity;
import app.ui2.SortComparator;
import app.ui2.ImageLoaderKt;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SearchResultsActivity extends ScalableActivity {
    /**
     * The same list instance is handed to the adapter, so it is only cleared and refilled, never
     * replaced.
     */
    public final ArrayList<AppInfo> results = new ArrayList<>();
    public AppListAdapter adapter;
    public NestedScrollView scroll;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_search_results);

        this.scroll = (NestedScrollView) findViewById(R.id.results_root_scroll);
        LinearLayout container = (LinearLayout) findViewById(R.id.results_container);
        TextView titleView = (TextView) findViewById(R.id.tv_results_title_new);

        Intrinsics.checkNotNull(container);
        container.post(new ScreenPaddingRunnable(container, 60, false));

        String rawQuery = getIntent().getStringExtra("query");
        // A missing query extra is treated as an empty string.
        if (rawQuery == null) rawQuery = "";

        // The title shows the raw query, before it is lowercased and trimmed.
        titleView.setText("“" + rawQuery + "”的搜索结果");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_search_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        AppListAdapter appListAdapter = new AppListAdapter(this.results, 0);
        this.adapter = appListAdapter;
        recyclerView.setAdapter(appListAdapter);

        // Locale.ROOT keeps case mapping independent of the device language.
        String lowerQuery = rawQuery.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerQuery, "toLowerCase(...)");
        String query = StringsKt.trim((CharSequence) lowerQuery).toString();

        // A blank query such as "  " trims to empty. The screen then keeps an empty list and the
        // search hint is left as laid out.
        if (query.length() == 0) {
            titleView.requestFocus();
            return;
        }

        List<AppInfo> apps = JsonUtils.INSTANCE.loadAppsFromJson(this, false);
        int sdkInt = Build.VERSION.SDK_INT;

        // Apps installable on this device (current or any historic version) whose name or keywords contain the query
        ArrayList<AppInfo> matches = new ArrayList<>();
        for (AppInfo appInfo : apps) {
            // An app whose current minSdk is above the device SDK is still kept if any historic
            // version fits. Example: on SDK 30, an app with minSdk 33 and a history version with
            // minSdk 28 passes.
            if (appInfo.getMinSdk() > sdkInt) {
                List<HistoryInfo> historyVersion = appInfo.getHistoryVersion();
                // An empty history list means no older version can fit, so the app is skipped.
                if (historyVersion != null && historyVersion.isEmpty()) {
                    continue;
                }
                boolean compatible = false;
                for (HistoryInfo history : historyVersion) {
                    if (history.getMinSdk() <= sdkInt) {
                        compatible = true;
                        break;
                    }
                }
                if (!compatible) {
                    continue;
                }
            }
            String lowerName = appInfo.getName().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");

            // Keywords are checked only when the name has no match. Matching is by substring, so
            // "wea" matches "WearStore".
            if (!lowerName.contains(query)) {
                List<String> keywords = appInfo.getKeywords();
                if (keywords != null && keywords.isEmpty()) {
                    continue;
                }
                boolean found = false;
                for (String keyword : keywords) {
                    String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerKeyword, "toLowerCase(...)");
                    if (lowerKeyword.contains(query)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
            }
            matches.add(appInfo);
        }

        // Only the filtered matches are sorted. The query is handed to the comparator along with
        // mode 0.
        SortComparator comparator = new SortComparator(0, query);
        List<AppInfo> sorted = CollectionsKt.sortedWith(matches, comparator);

        // Similarity of each app name to the query, from the Levenshtein distance
        Iterator<AppInfo> appIterator = apps.iterator();
        // Every loaded app is scored, including ones the compatibility and text filters dropped.
        List<Pair> scored = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(apps, 10));
        while (true) {
            while (appIterator.hasNext()) {
                AppInfo candidate = appIterator.next();
                // The query is already lowercase, so lowering it again does not change it.
                String lowerText = query.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerText, "toLowerCase(...)");
                String lowerName = candidate.getName().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");

                double score;
                int maxLen = Math.max(lowerText.length(), lowerName.length());
                // maxLen is 0 only when both strings are empty, which cannot happen after the
                // blank-query return above.
                if (maxLen == 0) {
                    score = 1.0;
                } else {
                    // dp[row][col] holds the edit distance between the first row characters of the
                    // query and the first col characters of the name. Row 0 and column 0 are
                    // initialised to pure insert and delete counts.
                    int[][] dp = new int[lowerText.length() + 1][lowerName.length() + 1];
                    for (int row = 0; row <= lowerText.length(); row++) dp[row][0] = row;
                    for (int col = 0; col <= lowerName.length(); col++) dp[0][col] = col;
                    for (int row = 1; row <= lowerText.length(); row++) {
                        for (int col = 1; col <= lowerName.length(); col++) {
                            int cost = (lowerText.charAt(row - 1) == lowerName.charAt(col - 1)) ? 0 : 1;
                            // The cell takes the cheapest of a deletion, an insertion, or a
                            // substitution that costs 0 when the characters match.
                            dp[row][col] = Math.min(dp[row - 1][col] + 1, Math.min(dp[row][col - 1] + 1, dp[row - 1][col - 1] + cost));
                        }
                    }
                    // The score is (maxLen - distance) / maxLen, which lies in 0..1. Example:
                    // "clok" against "clock" has distance 1 and maxLen 5, giving a score of 0.8.
                    score = (double) (maxLen - dp[lowerText.length()][lowerName.length()]) / maxLen;
                }

                scored.add(new Pair(candidate, score));
            }
            // The outer loop makes exactly one pass, ending here after the inner loop has consumed
            // every app.
            break;
        }

        ArrayList<Pair> closeMatches = new ArrayList<>();
        for (Pair candidate : scored) {
            // Names scoring below 0.6 are never proposed. For example, "abc" against "xyz" scores
            // 0.
            if (((Number) candidate.getSecond()).doubleValue() >= 0.6) {
                closeMatches.add(candidate);
            }
        }

        Iterator<Pair> candidates = closeMatches.iterator();
        Pair bestMatch = null;
        if (candidates.hasNext()) {
            Pair top = candidates.next();
            double topScore = ((Number) top.getSecond()).doubleValue();
            while (candidates.hasNext()) {
                Pair next = candidates.next();
                double nextScore = ((Number) next.getSecond()).doubleValue();
                // The strict comparison keeps the first app in list order when scores tie.
                if (Double.compare(topScore, nextScore) < 0) {
                    top = next;
                    topScore = nextScore;
                }
            }
            bestMatch = top;
        }

        Pair best = bestMatch;
        // The best fuzzy match can be an app the filter excluded, which is how the hint can name
        // an incompatible app.
        if (best != null) {
            AppInfo app = (AppInfo) best.getFirst();
            View layoutSearchHint = findViewById(R.id.layout_search_hint);

            // Lowest minSdk over the current and all historic versions
            ArrayList<Integer> sdkLevels = new ArrayList<>(CollectionsKt.listOf(app.getMinSdk()));
            List<HistoryInfo> historyVersion = app.getHistoryVersion();
            ArrayList<Integer> historySdkLevels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(historyVersion, 10));
            for (HistoryInfo history : historyVersion) {
                historySdkLevels.add(Integer.valueOf(history.getMinSdk()));
            }
            Integer lowestSdk = null;
            for (Object level : CollectionsKt.plus(sdkLevels, historySdkLevels)) {
                Integer value = (Integer) level;
                if (lowestSdk == null || lowestSdk.compareTo(value) > 0) {
                    lowestSdk = value;
                }
            }
            // sdkLevels always contains the current minSdk, so the loop always sets lowestSdk.
            int minV = lowestSdk != null ? lowestSdk : app.getMinSdk();

            // The hint is hidden when some version fits the device. Otherwise it shows the app's
            // icon and name, with the required and device SDK text in red.
            if (minV <= sdkInt) {
                layoutSearchHint.setVisibility(View.GONE);
            } else {
                layoutSearchHint.setVisibility(View.VISIBLE);
                ImageView ivHint = (ImageView) findViewById(R.id.iv_hint_icon);

                ImageLoaderKt.loadImage(ivHint, app.getIcon(), true, 0f, null, null);

                TextView tvHintTitle = (TextView) findViewById(R.id.tv_hint_title);
                tvHintTitle.setText(getString(R.string.label_search_hint_title, app.getName()));

                TextView tvHintSub = (TextView) findViewById(R.id.tv_hint_sub);
                tvHintSub.setText(getString(R.string.label_incompatible_full_msg, ViewUtils.sdkText(minV), ViewUtils.sdkText(sdkInt)));
                tvHintSub.setTextColor(Color.parseColor("#FF5252"));

                // The hint is informational only: its click listener is removed and clicks are
                // disabled.
                layoutSearchHint.setOnClickListener(null);
                layoutSearchHint.setClickable(false);
            }
        } else {
            findViewById(R.id.layout_search_hint).setVisibility(View.GONE);
        }

        // results was passed to the adapter at construction. It is refilled with the sorted
        // matches before notifyDataSetChanged() is called.
        this.results.clear();
        this.results.addAll(sorted);

        RecyclerView.Adapter listAdapter = this.adapter;
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
            // Focus goes to the title, as on the blank-query path.
            titleView.requestFocus();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
    }

    @Override
    public final NestedScrollView getRootScroll() {
        // Throws if called before onCreate has assigned scroll.
        NestedScrollView nestedScrollView = this.scroll;
        if (nestedScrollView != null) {
            return nestedScrollView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("scroll");
        throw null;
    }
}

/*
 * Picks one random app for a lottery and reveals it after a delay. It loads the app list and, if
 * the list is empty, shows a toast and closes. Otherwise it shuffles a copy of the list, takes its
 * first element and posts a LotteryRevealRunnable on the container 1250 ms later.
 */
package com.dallera.wearstore;

import app.tasks.LotteryRevealRunnable;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import app.ui2.ScalableActivity;
import app.ui2.ScreenPaddingRunnable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class LotteryActivity extends ScalableActivity {
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lottery);

        View container = (LinearLayout) findViewById(R.id.lottery_container);
        Intrinsics.checkNotNull(container);
        container.post(new ScreenPaddingRunnable(container, 0, false));

        List<AppInfo> apps = JsonUtils.INSTANCE.loadAppsFromJson(this, true);
        if (apps.isEmpty()) {
            Toast.makeText(this, "暂无适合您手表的应用可抽奖", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // toMutableList builds a new list, so the shuffle reorders the copy and leaves apps in its
        // loaded order.
        List shuffled = CollectionsKt.toMutableList(apps);
        Collections.shuffle(shuffled);
        // Collections.shuffle reorders in place. This cast throws ClassCastException unless the
        // list from toMutableList is an ArrayList.
        ArrayList candidates = (ArrayList) shuffled;
        // apps was checked non-empty above, so the copy holds at least one element when it gets
        // here.
        if (candidates.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        AppInfo appInfo = (AppInfo) candidates.get(0);

        // The 1250 ms delay puts the reveal after the screen has first been laid out and shown.
        container.postDelayed(new LotteryRevealRunnable(this, appInfo, 6), 1250L);
    }

    @Override
    public final NestedScrollView getRootScroll() {
        // Returns null, so this screen supplies no root scroll view.
        return null;
    }
}

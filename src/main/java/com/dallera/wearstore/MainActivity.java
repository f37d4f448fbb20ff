/*
 * Starts loading the store data as soon as it is created. loadMainStore runs in a coroutine on the
 * IO dispatcher, tied to this activity's lifecycle scope, so the load is cancelled with the
 * activity. A loading layer covers the pager until then, and showOfflineDialog replaces it with a
 * retry dialog. getRootScroll returns null until pagesBuilt is set, and highlightTab changes
 * nothing while tabViews is empty.
 */
package com.dallera.wearstore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import app.ui2.ClickHandler;
import app.ui2.ScalableActivity;
import app.ui2.ScalableFragment;
import app.ui2.ScrollMotionListener;
import app.ui2.StoreLoadCoroutineKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Launcher. Syncs the store data behind a loading layer, then shows the three pages with their
 * dots (MainActivityCoroutine builds them).
 */
public final class MainActivity extends ScalableActivity {
    public static final int ZERO = 0;

    public View loadingLayer;
    public ViewPager2 pager;
    /**
     * Stays false until the pages exist; getRootScroll checks it so it never looks up a page
     * fragment too early.
     */
    public boolean pagesBuilt;
    public final ArrayList<View> tabViews = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.loadingLayer = findViewById(R.id.main_loading_layer);
        this.pager = findViewById(R.id.main_pager);
        // Dropping the stored data version makes loadMainStore download the apps list again.
        if (savedInstanceState == null && getIntent().getBooleanExtra("FORCE_SYNC_DATA", false)) {
            getSharedPreferences("store_prefs", MODE_PRIVATE).edit().remove("apps_version_code").apply();
        }
        loadData();
    }

    public final void loadData() {
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (scope, continuation) -> StoreLoadCoroutineKt.loadMainStore(this, continuation));
    }

    public final void refreshApps() {
        // Broadcast only; whichever receivers are registered for REFRESH_LISTS at that moment
        // decide what is reloaded.
        sendBroadcast(new Intent("com.dallera.wearstore.REFRESH_LISTS"));
    }

    public final boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and the lack of an active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public final void showOfflineDialog() {
        if (isFinishing()) {
            return;
        }
        this.loadingLayer.setVisibility(View.GONE);
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding((int) (24 * density), 0, (int) (24 * density), 0);
        TextView message = new TextView(this);
        message.setText("网络连接失败，请检查网络后重试");
        message.setTextColor(0xFFFFFFFF);
        message.setTextSize(14);
        message.setGravity(Gravity.CENTER);
        box.addView(message);
        Button retry = new Button(this);
        retry.setText("重试");
        retry.setOnClickListener(new ClickHandler(this, dialog, 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (12 * density);
        box.addView(retry, params);
        NestedScrollView scroll = new NestedScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(box);
        dialog.setContentView(scroll);
        dialog.getWindow().getDecorView().setOnGenericMotionListener(new ScrollMotionListener(scroll, 2));
        // Cancelling the dialog, for example with back, closes the launcher as well.
        dialog.setOnCancelListener(d -> finish());
        dialog.show();
        // Focus goes to retry so it can be pressed without first moving focus.
        retry.requestFocus();
    }

    /**
     * The dot of the selected page turns green and opaque, the others grey at half alpha.
     */
    public final void highlightTab(int position) {
        for (int i = 0; i < this.tabViews.size(); i++) {
            View dot = this.tabViews.get(i);
            // mutate() keeps the tint on this dot's drawable instead of on every drawable sharing
            // its state. With three dots and position 1, the middle dot is highlighted and the
            // other two are dimmed; a position beyond the list leaves all dots dimmed.
            dot.getBackground().mutate().setTint(i == position ? 0xFF00E676 : 0xFF555555);
            dot.setAlpha(i == position ? 1.0f : 0.5f);
        }
    }

    /**
     * The root scroll of the page on screen, or null before the pages exist.
     */
    @Override
    public final NestedScrollView getRootScroll() {
        if (this.pager == null || !this.pagesBuilt) {
            return null;
        }
        // The lookup expects each page fragment to be tagged "f" plus its position, the tag
        // FragmentStateAdapter uses with default item ids; another tag, or a page whose view is
        // gone, gives null.
        Fragment page = getSupportFragmentManager().findFragmentByTag("f" + this.pager.getCurrentItem());
        if (page instanceof ScalableFragment && page.getView() != null) {
            return ((ScalableFragment) page).getRootScroll();
        }
        return null;
    }
}

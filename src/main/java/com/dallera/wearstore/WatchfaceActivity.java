/*
 * Builds the watch-face screen from the full app list loaded from JSON. Apps are kept only if
 * their category equals the fixed watch-face category string. Each kept app with a watch-face
 * category adds that category to an ordered, duplicate-free set and becomes one menu card, and
 * every other kept app becomes its own row. Rows are added while scanning, and cards are added
 * after the scan, so they appear in the order their categories were first seen. The empty notice
 * shows only when no app matched at all.
 */
package com.dallera.wearstore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.LinkedHashSet;

import app.ui2.ClickHandler;
import app.ui2.ImageLoaderKt;
import app.ui2.ScalableActivity;
import app.ui2.ScreenPaddingRunnable;

/**
 * The watch-face zone: one card per watch-face category (-> WfCategoryListActivity), then the
 * watch faces that belong to no category (-> DetailActivity).
 */
public final class WatchfaceActivity extends ScalableActivity {
    /**
     * Set in onCreate and returned by getRootScroll; it is null before onCreate runs.
     */
    public NestedScrollView scrollView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchface);
        this.scrollView = findViewById(R.id.watchface_root_scroll);
        View header = findViewById(R.id.watchface_header);
        LinearLayout container = findViewById(R.id.watchface_container);
        // Posted so the padding is computed once the container has been laid out.
        container.post(new ScreenPaddingRunnable(container, 60, false));
        LinearLayout categoryContainer = findViewById(R.id.wf_category_container);
        LinearLayout faceContainer = findViewById(R.id.wf_face_container);
        LayoutInflater inflater = getLayoutInflater();

        // The LinkedHashSet drops repeated categories and keeps them in first-seen order.
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        boolean empty = true;
        for (AppInfo app : JsonUtils.INSTANCE.loadAppsFromJson(this, true)) {
            if (!app.getCategory().equals("表盘美化")) {
                continue;
            }
            // Any matching app clears the empty flag, even one that only contributes a category.
            empty = false;
            if (!app.getWfCategory().isEmpty()) {
                categories.add(app.getWfCategory());
                continue;
            }
            View row = inflater.inflate(R.layout.item_app, faceContainer, false);
            ((TextView) row.findViewById(R.id.tv_name)).setText(app.getName());
            ((TextView) row.findViewById(R.id.tv_developer)).setText(app.getModAuthor().isEmpty() ? app.getDeveloper() : app.getModAuthor());
            ImageLoaderKt.loadImage((ImageView) row.findViewById(R.id.iv_icon), app.getIcon(), true, 0.0f, null, null);
            ViewUtils.scaleCardAsUnit(row, false);
            row.setOnClickListener(new ClickHandler(this, app, 7));
            faceContainer.addView(row);
        }
        for (String category : categories) {
            View card = inflater.inflate(R.layout.item_menu_card, categoryContainer, false);
            ((ImageView) card.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_watch);
            ((TextView) card.findViewById(R.id.tv_menu_name)).setText(category);
            ViewUtils.scaleCardAsUnit(card, false);
            card.setOnClickListener(new ClickHandler(this, category, 6));
            categoryContainer.addView(card);
        }
        if (empty) {
            findViewById(R.id.tv_watchface_empty).setVisibility(View.VISIBLE);
        }
        // Focus starts on the header, so rotary and focus navigation begin at the top of the page.
        header.requestFocus();
    }

    @Override
    public final NestedScrollView getRootScroll() {
        // Hands the scroll view to the base activity.
        return this.scrollView;
    }
}

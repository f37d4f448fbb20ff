/*
 * Static donation page. It formats the header, pads the container by 60, and then posts a
 * ScrollTopRunnable for the header to the scroll view.
 */
package com.dallera.wearstore;

import app.tasks.ScrollTopRunnable;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.ui2.ScalableActivity;

public final class DonateActivity extends ScalableActivity {
    public NestedScrollView scrollView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        this.scrollView = (NestedScrollView) findViewById(R.id.donate_root_scroll);
        View header = findViewById(R.id.donate_header);
        TextView titleView = findViewById(R.id.tv_donate_title);
        LinearLayout container = findViewById(R.id.donate_container);

        ViewUtils.formatGreenHeader(header, titleView);
        ViewUtils.applyRoundEdgePadding(container, 60);

        NestedScrollView scrollView = this.scrollView;
        // Posting defers the runnable until the scroll view has been laid out, after onCreate
        // returns.
        scrollView.post(new ScrollTopRunnable(this, header, 3));
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return this.scrollView;
    }
}

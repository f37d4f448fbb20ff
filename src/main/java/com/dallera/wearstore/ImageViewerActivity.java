/*
 * Shows the strings from the "images" extra in a full-screen pager, opening at the "pos" extra.
 * With more than one image, a row of dots is built and updateDots colors the one for the start
 * page. Rotary scroll events move one page forwards or back. tryExit finishes the activity unless
 * the current page holds a running animated image. In that case it shows that page's controls and
 * a toast instead.
 */
package com.dallera.wearstore;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import app.ui2.ActionCallback;
import app.ui2.AnimationRunnable;
import app.ui2.CallbackDispatcher;
import app.ui2.GifViewHolder;
import app.ui2.ImageSlideAdapter;
import app.ui2.PageIndicatorCallback;
import app.ui2.ScalableActivity;
import app.ui2.ViewerBackCallback;

public final class ImageViewerActivity extends ScalableActivity {
    public ViewPager2 pager;
    public LinearLayout dotsContainer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        this.pager = findViewById(R.id.image_view_pager);
        this.dotsContainer = findViewById(R.id.viewer_dots);

        ArrayList<String> images = getIntent().getStringArrayListExtra("images");
        final int startPosition = getIntent().getIntExtra("pos", 0);

        // A missing extra is treated as an empty list, and an empty list finishes the activity
        // before anything is attached.
        if (images == null) images = new ArrayList<>();
        if (images.isEmpty()) {
            finish();
            return;
        }

        getOnBackPressedDispatcher().addCallback(this, new ViewerBackCallback(this));

        final ImageSlideAdapter adapter =
        new ImageSlideAdapter(images, new ActionCallback(0, this), new CallbackDispatcher(1, this));
        this.pager.setAdapter(adapter);

        int count = images.size();
        // A single image needs no indicator, so the dot row is hidden.
        if (count <= 1) {
            this.dotsContainer.setVisibility(View.GONE);
        } else {
            this.dotsContainer.removeAllViews();
            final float density = getResources().getDisplayMetrics().density;
            for (int i = 0; i < count; i++) {
                View dot = new View(this);
                // Each dot is a 6dp square, for example 12 px at density 2.0. The 6 px side
                // margins are raw pixels and are not scaled by density.
                final int dotSize = (int) (6 * density);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
                lp.setMargins(6, 0, 6, 0);
                dot.setLayoutParams(lp);
                // Mutated, so each dot's tint is its own and not shared through the drawable state.
                dot.setBackground(getDrawable(R.drawable.dot_circle).mutate());
                this.dotsContainer.addView(dot);
            }
            // Colors the start dot now. A start position outside 0..count-1 leaves every dot
            // dimmed.
            updateDots(startPosition);
        }

        this.pager.registerOnPageChangeCallback(new PageIndicatorCallback(2, this));
        // Passing false jumps straight to the start page without a smooth scroll.
        this.pager.setCurrentItem(startPosition, false);
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            if (this.pager.isUserInputEnabled()) {
                // The value is negated so that a negative AXIS_SCROLL reading advances. For
                // example, -1.0 gives a delta of 1.0, which moves to the next page.
                final float delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL);
                final int currentItem = this.pager.getCurrentItem();
                final var adapter = this.pager.getAdapter();
                // With no adapter the count is 0, so neither branch below can page.
                final int itemCount = (adapter != null) ? adapter.getItemCount() : 0;

                // At the first or last page, or with a zero delta, the event is not consumed and
                // falls through to super.
                if (delta > 0f && currentItem < itemCount - 1) {
                    this.pager.setCurrentItem(currentItem + 1);
                    this.pager.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    return true;
                } else if (delta < 0f && currentItem > 0) {
                    this.pager.setCurrentItem(currentItem - 1);
                    this.pager.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    return true;
                }
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public final NestedScrollView getRootScroll() {
        // No NestedScrollView is exposed as the root scroll here, so null is returned.
        return null;
    }

    public final void tryExit() {
        // ViewPager2 hosts its pages in an internal RecyclerView as its first child. That child is
        // used to look up the view holder of the current page.
        int count = this.pager.getChildCount();
        RecyclerView rv = (count > 0 && this.pager.getChildAt(0) instanceof RecyclerView)
        ? (RecyclerView) this.pager.getChildAt(0)
        : null;
        var holder = (rv != null) ? rv.findViewHolderForAdapterPosition(this.pager.getCurrentItem()) : null;
        GifViewHolder current = (holder instanceof GifViewHolder) ? (GifViewHolder) holder : null;

        // Exit is blocked only by a GifViewHolder whose drawable is a running
        // AnimatedImageDrawable on API 28 or higher; every other case reaches finish().
        if (current != null) {
            android.graphics.drawable.Drawable d = current.zoomIv.getDrawable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && d instanceof android.graphics.drawable.AnimatedImageDrawable) {
                android.graphics.drawable.AnimatedImageDrawable anim = (android.graphics.drawable.AnimatedImageDrawable) d;
                if (anim.isRunning()) {
                    // Show the overlay again and restart its auto-hide timer
                    Handler handler = current.adapter.mainHandler;
                    AnimationRunnable hideRunnable = current.hideControlsTask;
                    // Removing the pending hide first leaves a single hide scheduled 1.5 s from
                    // now.
                    handler.removeCallbacks(hideRunnable);
                    View overlay = current.controlBox;
                    overlay.setVisibility(View.VISIBLE);
                    overlay.setAlpha(1.0f);
                    handler.postDelayed(hideRunnable, 1500L);
                    Toast.makeText(ImageViewerActivity.this, "请先暂停播放再退出", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        finish();
    }

    /**
     * The dot at the given position gets the highlight tint at full opacity, and the others get
     * grey at half. This relies on each dot having its own mutated background.
     */
    public final void updateDots(int position) {
        int count = this.dotsContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            var dot = this.dotsContainer.getChildAt(i);
            if (i == position) {
                dot.getBackground().setTint(0xFF00E676);
                dot.setAlpha(1.0f);
            } else {
                dot.getBackground().setTint(0xFF555555);
                dot.setAlpha(0.5f);
            }
        }
    }
}

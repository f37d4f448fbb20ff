/*
 * Builds the settings screen. The saved page scale is read from store_prefs, with 1.0 as the
 * default, and shown with one decimal place. The minus and plus buttons and four navigation rows
 * each get a SettingsClickListener holding this activity and a distinct code from 0 to 5. The
 * header gets the green styling and the container gets round-edge padding of 80. updateScaleText
 * depends on tvScaleValue, so it can only run after onCreate has assigned that view.
 */
package com.dallera.wearstore;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.Arrays;
import java.util.Locale;

import app.ui2.ScalableActivity;
import app.ui2.SettingsClickListener;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsActivity extends ScalableActivity {
    public static final int DEFAULT_FLAG = 0;

    public NestedScrollView scroll;
    public TextView tvScaleValue;
    /**
     * The initial 1.0 is replaced in onCreate by the stored user_page_scale.
     */
    public float pageScale = 1.0f;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        this.scroll = (NestedScrollView) findViewById(R.id.settings_root_scroll);

        View header = findViewById(R.id.settings_header);
        TextView tvTitle = (TextView) findViewById(R.id.tv_settings_title);
        LinearLayout container = (LinearLayout) findViewById(R.id.settings_container);

        this.tvScaleValue = (TextView) findViewById(R.id.tv_scale_value);
        View btnMinus = (ImageView) findViewById(R.id.btn_scale_minus);
        View btnPlus = (ImageView) findViewById(R.id.btn_scale_plus);

        SharedPreferences sharedPreferences = getSharedPreferences("store_prefs", MODE_PRIVATE);
        // Read before updateScaleText so the label shows the stored scale on first display.
        this.pageScale = sharedPreferences.getFloat("user_page_scale", 1.0f);
        updateScaleText();

        // Codes 0 and 1 go to minus and plus. Codes 2 to 5 are used by the navigation rows below.
        btnMinus.setOnClickListener(new SettingsClickListener(this, 0));
        btnPlus.setOnClickListener(new SettingsClickListener(this, 1));

        Intrinsics.checkNotNull(header);
        Intrinsics.checkNotNull(tvTitle);
        ViewUtils.formatGreenHeader(header, tvTitle);

        Intrinsics.checkNotNull(container);
        ViewUtils.applyRoundEdgePadding(container, 80);

        findViewById(R.id.btn_to_install_method).setOnClickListener(new SettingsClickListener(this, 2));
        findViewById(R.id.btn_clear_cache).setOnClickListener(new SettingsClickListener(this, 3));
        findViewById(R.id.btn_to_donate).setOnClickListener(new SettingsClickListener(this, 4));
        findViewById(R.id.btn_to_about).setOnClickListener(new SettingsClickListener(this, 5));

        // Initial focus goes to the header.
        header.requestFocus();
    }

    @Override
    public final NestedScrollView getRootScroll() {
        NestedScrollView nestedScrollView = this.scroll;
        if (nestedScrollView != null) {
            return nestedScrollView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("scroll");
        throw null;
    }

    /**
     * Throws UninitializedPropertyAccessException if called before onCreate assigns tvScaleValue.
     * Locale.US always gives a dot as the decimal separator, e.g. 1.5f is shown as "1.5".
     */
    public final void updateScaleText() {
        TextView textView = this.tvScaleValue;
        if (textView != null) {
            // Arrays.copyOf only builds the one-element varargs array, so the output is the same
            // as passing the Float directly.
            textView.setText(String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Float.valueOf(this.pageScale)}, 1)));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tvScaleValue");
            throw null;
        }
    }
}

/*
 * Shows four install-method rows and colors the title of the method that
 * ViewUtils.getInstallMethod returns. Each row has an InstallMethodClickListener carrying an index
 * from 0 to 3. onCreate must assign the title fields before updateMethodHighlight reads them.
 * installPendingFile hands the file named by the "PENDING_FILE_PATH" extra to ViewUtils.installApk
 * and then finishes.
 */
package com.dallera.wearstore;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.io.File;

import app.ui2.InstallMethodClickListener;
import app.ui2.ScalableActivity;

public final class InstallMethodActivity extends ScalableActivity {
    public NestedScrollView scrollView;
    public TextView tvSystem;
    public TextView tvPackageInstaller;
    public TextView tvAnExplorer;
    public TextView tvAdb;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_method);

        this.scrollView = findViewById(R.id.im_root_scroll);
        final View header = findViewById(R.id.im_header);
        final TextView title = findViewById(R.id.tv_im_title);
        LinearLayout innerContent = findViewById(R.id.im_inner_content);
        this.tvSystem = findViewById(R.id.tv_system_title);
        this.tvPackageInstaller = findViewById(R.id.tv_pi_title);
        this.tvAdb = findViewById(R.id.tv_adb_method_title);
        this.tvAnExplorer = findViewById(R.id.tv_an_title);

        ViewUtils.formatGreenHeader(header, title);
        ViewUtils.applyRoundEdgePadding(innerContent, 100);

        // Runs only after the four title views are found, because it sets their colors.
        updateMethodHighlight();

        findViewById(R.id.btn_method_system).setOnClickListener(new InstallMethodClickListener(this, 0));
        findViewById(R.id.btn_method_package_installer).setOnClickListener(new InstallMethodClickListener(this, 1));
        findViewById(R.id.btn_method_adb).setOnClickListener(new InstallMethodClickListener(this, 2));
        findViewById(R.id.btn_method_anexplorer).setOnClickListener(new InstallMethodClickListener(this, 3));

        header.requestFocus();
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return this.scrollView;
    }

    public final void installPendingFile() {
        final String path = getIntent().getStringExtra("PENDING_FILE_PATH");
        // With no path, the screen stays open. With a path, the activity finishes whether or not
        // the file exists, and installApk is called only when the file exists.
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                ViewUtils.installApk(this, f);
            }
            finish();
        }
    }

    /**
     * Recolors all four titles on each call, so at most one is highlighted and all stay white for
     * an unmatched value. Value 0 marks the system row, 1 AnExplorer, 2 the package installer and
     * 3 ADB.
     */
    public final void updateMethodHighlight() {
        final var method = ViewUtils.getInstallMethod(this);
        final int selectedColor = 0xFF059669;
        final int defaultColor  = 0xFFFFFFFF;
        this.tvSystem.setTextColor(method == 0 ? selectedColor : defaultColor);
        this.tvPackageInstaller.setTextColor(method == 2 ? selectedColor : defaultColor);
        this.tvAdb.setTextColor(method == 3 ? selectedColor : defaultColor);
        this.tvAnExplorer.setTextColor(method == 1 ? selectedColor : defaultColor);
    }
}

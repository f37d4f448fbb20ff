/*
 * Compares the server's version info with what is installed and fills the update screen. If no
 * server info is loaded, the screen closes at once. The store entry is compared with this
 * package's installed version code. The apps-data entry is compared with apps_version_code in
 * store_prefs. For each newer entry, the old version is shown struck through next to the new one.
 * The update button receives both JSON objects, either of which may be null. The cancel button is
 * given dispatch code 11.
 */
package com.dallera.wearstore;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.ui2.DialogActionListener;
import app.ui2.DispatchClickListener;
import app.ui2.ScalableActivity;
import app.ui2.ScreenPaddingRunnable;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows whether the store app and its apps data are newer in JsonUtils.serverUpdateInfo. A
 * section stays hidden unless its version is higher and its download URL is non-empty.
 */
public final class NewVersionActivity extends ScalableActivity {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Set in onCreate. getRootScroll throws if it is read before then.
     */
    public NestedScrollView scroll;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_new_version);

        this.scroll = (NestedScrollView) findViewById(R.id.nv_root_scroll);
        LinearLayout container = (LinearLayout) findViewById(R.id.nv_container);
        Intrinsics.checkNotNull(container);
        container.post(new ScreenPaddingRunnable(container, 100, false));

        JSONObject updateInfo = JsonUtils.INSTANCE.getServerUpdateInfo();
        if (updateInfo == null) {
            finish();
            return;
        }

        JSONObject storeInfo = updateInfo.optJSONObject("store");
        JSONObject appsDataInfo = updateInfo.optJSONObject("appsData");

        if (storeInfo != null) {
            // optLong gives 0 when versionCode is absent.
            long latestVersionCode = storeInfo.optLong("versionCode");
            PackageInfo packageInfo;
            try {
                // rethrow passes a NameNotFoundException on as it is, without a wrapping
                // RuntimeException.
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw NewVersionActivity.<RuntimeException>rethrow(e);
            }
            // API 28 and up has the long version code; older releases read the int field. Example:
            // installed 12 and server 15 means 15 > 12, so the section may show.
            long longVersionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            // optString gives an empty string when the key is absent, so the length check below
            // keeps the section hidden without a URL.
            String downloadUrl = storeInfo.optString("downloadUrl");
            if (latestVersionCode > longVersionCode) {
                Intrinsics.checkNotNull(downloadUrl);
                if (downloadUrl.length() > 0) {
                    findViewById(R.id.section_store_update).setVisibility(View.VISIBLE);

                    TextView oldVersionText = (TextView) findViewById(R.id.tv_nv_store_old);
                    // The old version text has the form versionName(code), e.g. "1.2(12)". The
                    // strike-through flag is added with OR so the existing paint flags are kept.
                    oldVersionText.setText(packageInfo.versionName + "(" + longVersionCode + ")");
                    oldVersionText.setPaintFlags(oldVersionText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    TextView newVersionText = (TextView) findViewById(R.id.tv_nv_store_new);
                    newVersionText.setText(storeInfo.optString("versionName") + "(" + latestVersionCode + ")");
                }
            }
        }

        if (appsDataInfo != null) {
            long latestDataVersion = appsDataInfo.optLong("versionCode");
            SharedPreferences sharedPreferences = getSharedPreferences("store_prefs", MODE_PRIVATE);
            // Defaults to 0 when nothing has been stored, so any server data version above 0, e.g.
            // 5, counts as newer.
            long currentDataVersion = sharedPreferences.getLong("apps_version_code", 0L);
            String dataDownloadUrl = appsDataInfo.optString("downloadUrl");

            if (latestDataVersion > currentDataVersion) {
                Intrinsics.checkNotNull(dataDownloadUrl);
                if (dataDownloadUrl.length() > 0) {
                    findViewById(R.id.section_data_update).setVisibility(View.VISIBLE);

                    TextView oldDataText = (TextView) findViewById(R.id.tv_nv_data_old);
                    // The data section shows bare version numbers, with no version name.
                    oldDataText.setText(String.valueOf(currentDataVersion));
                    oldDataText.setPaintFlags(oldDataText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    TextView newDataText = (TextView) findViewById(R.id.tv_nv_data_new);
                    newDataText.setText(String.valueOf(latestDataVersion));
                }
            }
        }

        ((Button) findViewById(R.id.btn_nv_update)).setOnClickListener(new DialogActionListener(this, storeInfo, appsDataInfo, 1));
        ((Button) findViewById(R.id.btn_nv_cancel)).setOnClickListener(new DispatchClickListener(11, this));
    }

    @Override
    public final NestedScrollView getRootScroll() {
        // Throws UninitializedPropertyAccessException if called before onCreate has assigned
        // scroll.
        NestedScrollView nestedScrollView = this.scroll;
        if (nestedScrollView != null) {
            return nestedScrollView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("scroll");
        throw null;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op at runtime, so thrown leaves unchanged. The
        // RuntimeException return type exists only so a caller can write throw rethrow(e).
        throw (T) thrown;
    }
}

package app.ui2;

import android.content.Intent;
import android.widget.Toast;

import com.dallera.wearstore.AboutActivity;
import com.dallera.wearstore.NewVersionActivity;

import org.json.JSONObject;

/**
 * Runs once both version lookups are done. It opens the new-version screen if either the store or
 * the app has a usable update.
 */
public final class UpdateCheckTask implements Runnable {
    public final AboutActivity activity;
    public final long storeVersionCode;
    public final JSONObject storeVersionInfo;
    public final long appVersionCode;
    public final JSONObject appVersionInfo;

    public UpdateCheckTask(AboutActivity activity, long storeVersionCode, JSONObject storeVersionInfo, long appVersionCode, JSONObject appVersionInfo) {
        this.activity = activity;
        this.storeVersionCode = storeVersionCode;
        this.storeVersionInfo = storeVersionInfo;
        this.appVersionCode = appVersionCode;
        this.appVersionInfo = appVersionInfo;
    }

    @Override
    public final void run() {
        AboutActivity aboutActivity = this.activity;
        aboutActivity.hideLoading();
        // Defaults to 0 when no store version was ever saved, so any positive remote store code
        // counts as newer.
        long savedVersionCode = aboutActivity.getSharedPreferences("store_prefs", 0).getLong("apps_version_code", 0L);

        // An update only counts when it is newer and comes with a download link
        JSONObject storeInfo = this.storeVersionInfo;
        String storeUrl;
        boolean hasStoreUpdate = this.storeVersionCode > savedVersionCode && storeInfo != null
                && (storeUrl = storeInfo.optString("downloadUrl")) != null && storeUrl.length() > 0;

        JSONObject appInfo = this.appVersionInfo;
        String appUrl;
        // The app check compares against the running build's version code, not a saved value.
        boolean hasAppUpdate = this.appVersionCode > aboutActivity.currentVersionCode && appInfo != null
                && (appUrl = appInfo.optString("downloadUrl")) != null && appUrl.length() > 0;

        // A toast appears only when neither update applies. Otherwise a single screen covers both.
        if (!hasStoreUpdate && !hasAppUpdate) {
            Toast.makeText(aboutActivity, "当前已是最新状态", Toast.LENGTH_SHORT).show();
            return;
        }
        aboutActivity.startActivity(new Intent(aboutActivity, NewVersionActivity.class));
    }
}

package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dallera.wearstore.AboutActivity;
import com.dallera.wearstore.NewVersionActivity;

import org.json.JSONObject;

/**
 * Runs once both version lookups are done. It opens the new-version screen if either the store or
 * the apps data has a usable update.
 */
public final class UpdateCheckTask implements Runnable {
    public final AboutActivity activity;
    public final long appsVersionCode;
    public final JSONObject appsVersionInfo;
    public final long storeVersionCode;
    public final JSONObject storeVersionInfo;

    public UpdateCheckTask(AboutActivity activity, long appsVersionCode, JSONObject appsVersionInfo, long storeVersionCode, JSONObject storeVersionInfo) {
        this.activity = activity;
        this.appsVersionCode = appsVersionCode;
        this.appsVersionInfo = appsVersionInfo;
        this.storeVersionCode = storeVersionCode;
        this.storeVersionInfo = storeVersionInfo;
    }

    @Override
    public final void run() {
        AboutActivity aboutActivity = this.activity;
        aboutActivity.hideLoading();
        // Defaults to 0 when no apps data version was ever saved, so any positive remote apps code
        // counts as newer.
        long savedVersionCode = aboutActivity.getSharedPreferences("store_prefs", Context.MODE_PRIVATE).getLong("apps_version_code", 0L);

        // An update only counts when it is newer and comes with a download link
        JSONObject appsInfo = this.appsVersionInfo;
        String appsUrl;
        boolean hasAppsUpdate = this.appsVersionCode > savedVersionCode && appsInfo != null
                && (appsUrl = appsInfo.optString("downloadUrl")) != null && appsUrl.length() > 0;

        JSONObject storeInfo = this.storeVersionInfo;
        String storeUrl;
        // The store check compares against the running build's version code, not a saved value.
        boolean hasStoreUpdate = this.storeVersionCode > aboutActivity.currentVersionCode && storeInfo != null
                && (storeUrl = storeInfo.optString("downloadUrl")) != null && storeUrl.length() > 0;

        // A toast appears only when neither update applies. Otherwise a single screen covers both.
        if (!hasAppsUpdate && !hasStoreUpdate) {
            Toast.makeText(aboutActivity, "当前已是最新状态", Toast.LENGTH_SHORT).show();
            return;
        }
        aboutActivity.startActivity(new Intent(aboutActivity, NewVersionActivity.class));
    }
}

/*
 * Shared click handler for two dialog buttons; the mode decides the path and what the three stored
 * references are cast to. Mode 0 reads a pairing code from the pairing dialog and, with the host
 * and ports from the pairing activity's discovery state, starts the ADB console in pair mode. Any
 * other mode compares remote version info for the store app and for its app catalogue against the
 * installed or stored values. It then starts a download, a catalogue sync or simply closes the
 * screen.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dallera.wearstore.AboutActivity;
import com.dallera.wearstore.AdbConsoleActivity;
import com.dallera.wearstore.AdbPairingMethodActivity;
import com.dallera.wearstore.DownloadService;
import com.dallera.wearstore.MainActivity;
import com.dallera.wearstore.NewVersionActivity;
import com.dallera.wearstore.R;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class DialogActionListener implements View.OnClickListener {
    public final int mode;
    /**
     * Typed as KeyEvent.Callback so one field can carry the dialog's view in mode 0 and the
     * NewVersionActivity in other modes.
     */
    public final KeyEvent.Callback view;
    /**
     * Mode 0: the Dialog to dismiss. Other modes: the store's remote version JSON, which may be
     * null.
     */
    public final Object primary;
    /**
     * Mode 0: the AdbPairingMethodActivity. Other modes: the app catalogue's remote version JSON,
     * which may be null.
     */
    public final Object secondary;

    public DialogActionListener(KeyEvent.Callback view, Object obj, Object obj2, int mode) {
        this.mode = mode;
        this.view = view;
        this.primary = obj;
        this.secondary = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View clicked) {
        try {
            int mode = this.mode;
            boolean hasAppsUpdate = false;
            Object secondary = this.secondary;
            Object primary = this.primary;
            KeyEvent.Callback callback = this.view;
            switch (mode) {
                case 0: {
                    View dialogView = (View) callback;
                    Dialog dialog = (Dialog) primary;
                    AdbPairingMethodActivity activity = (AdbPairingMethodActivity) secondary;
                    String pairingCode = ((EditText) dialogView.findViewById(R.id.et_pairing_code)).getText().toString();
                    // Only the length is checked, not the characters. Six characters pass, while
                    // five keep the dialog open and show a toast asking for a six-digit code.
                    if (pairingCode.length() == 6) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, AdbConsoleActivity.class);
                        intent.putExtra("MODE", "PAIR");
                        // discoveryHelper is a late-initialised property, and each of the three
                        // reads below throws if it has not been set yet.
                        AdbDiscoveryState helper = activity.discoveryHelper;
                        if (helper == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("discoveryHelper");
                            throw null;
                        }
                        intent.putExtra("IP", helper.host);
                        AdbDiscoveryState portHelper = activity.discoveryHelper;
                        if (portHelper == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("discoveryHelper");
                            throw null;
                        }
                        intent.putExtra("PORT", portHelper.pairingPort);
                        AdbDiscoveryState connectHelper = activity.discoveryHelper;
                        if (connectHelper == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("discoveryHelper");
                            throw null;
                        }
                        intent.putExtra("CONN_PORT", connectHelper.connectPort);
                        // The console receives everything for pairing in this one intent: host,
                        // pairing port, connect port and the typed code.
                        intent.putExtra("CODE", pairingCode);
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, "请输入6位配对码", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                default: {
                    NewVersionActivity activity = (NewVersionActivity) callback;
                    JSONObject storeInfo = (JSONObject) primary;
                    JSONObject appsInfo = (JSONObject) secondary;
                    int defaultFlag = NewVersionActivity.DEFAULT_FLAG;
                    boolean hasStoreUpdate;
                    if (storeInfo != null) {
                        long remoteVersionCode = storeInfo.optLong("versionCode");
                        PackageInfo packageInfo = activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), 0);
                        // On API 28 and later the full long version code is compared; earlier
                        // releases only offer the int versionCode field. Example: remote 42
                        // against installed 41 counts as newer, while 41 against 41 does not.
                        if (remoteVersionCode > (Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode()
                                : packageInfo.versionCode)) {
                            String downloadUrl = storeInfo.optString("downloadUrl");
                            Intrinsics.checkNotNullExpressionValue(downloadUrl, "optString(...)");
                            // A newer version only counts as an update if it also has a non-empty
                            // downloadUrl.
                            hasStoreUpdate = downloadUrl.length() > 0;
                        } else {
                            hasStoreUpdate = false;
                        }
                    } else {
                        hasStoreUpdate = false;
                    }
                    // The app catalogue counts as updated when its remote version is newer than the stored one
                    if (appsInfo != null && appsInfo.optLong("versionCode")
                            > activity.getSharedPreferences("store_prefs", Context.MODE_PRIVATE).getLong("apps_version_code", 0L)) {
                        // A missing apps_version_code preference reads as 0, so when nothing has
                        // been stored yet, any positive remote versionCode with a URL counts as a
                        // catalogue update.
                        String appsUrl = appsInfo.optString("downloadUrl");
                        Intrinsics.checkNotNullExpressionValue(appsUrl, "optString(...)");
                        if (appsUrl.length() > 0) {
                            hasAppsUpdate = true;
                        }
                    }
                    // A store update takes priority. The APK download starts and, if the catalogue
                    // also changed, the catalogue fetch runs alongside it. A catalogue-only update
                    // instead hands off to MainActivity.
                    if (hasStoreUpdate) {
                        Intrinsics.checkNotNull(storeInfo);
                        String downloadUrl = storeInfo.optString("downloadUrl");
                        String versionName = storeInfo.optString("versionName");
                        long newVersionCode = storeInfo.optLong("versionCode");
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.putExtra("url", downloadUrl);
                        // The file name embeds the version code; for example, code 57 gives
                        // WearStore_V57.apk. The appId and display name are fixed values for this
                        // download.
                        intent.putExtra("fileName", "WearStore_V" + newVersionCode + ".apk");
                        intent.putExtra("pkgName", activity.getPackageName());
                        intent.putExtra("appId", -100L);
                        intent.putExtra("name", "磨损市场");
                        intent.putExtra("version", versionName);
                        // Narrowed to int for the extra, so a version code above Integer.MAX_VALUE
                        // would wrap.
                        intent.putExtra("code", (int) newVersionCode);
                        activity.startForegroundService(intent);
                        if (hasAppsUpdate) {
                            Intrinsics.checkNotNull(appsInfo);
                            String appsUrl = appsInfo.optString("downloadUrl");
                            long appsVersionCode = appsInfo.optLong("versionCode");
                            // The catalogue download runs on a plain background thread that
                            // receives its URL, the activity and the new version code. The screen
                            // switch below does not wait for it.
                            new Thread(new StoreUpdateFetcher(appsUrl, activity, appsVersionCode)).start();
                        }
                        Intent aboutIntent = new Intent(activity, AboutActivity.class);
                        // CLEAR_TOP brings an existing AboutActivity forward and removes the
                        // activities above it. This screen is then finished so Back does not
                        // return to it.
                        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(aboutIntent);
                        activity.finish();
                    } else if (hasAppsUpdate) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        // The catalogue-only path sends FORCE_SYNC_DATA=true to MainActivity
                        // instead of downloading anything here.
                        intent.putExtra("FORCE_SYNC_DATA", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        activity.finish();
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // getPackageInfo can throw the checked PackageManager.NameNotFoundException, which
            // onClick cannot declare. rethrow lets it escape unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}

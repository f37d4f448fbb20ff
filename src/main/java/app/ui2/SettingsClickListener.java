/*
 * One click handler for the settings screen, where kind chooses the action. Kinds 0 and 1 step the
 * page scale down or up; kind 3 clears the image cache; kinds 2 and 4 and any other value open the
 * install-method, donate and about screens. A scale change is saved to the same preference that
 * the scalable activities and fragments compare on resume, and the settings screen then recreates
 * itself.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dallera.wearstore.AboutActivity;
import com.dallera.wearstore.DonateActivity;
import com.dallera.wearstore.InstallMethodActivity;
import com.dallera.wearstore.SettingsActivity;

import java.io.File;

import kotlin.io.FilesKt;

public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                SettingsActivity settingsActivity = this.activity;
                float currentScale = settingsActivity.pageScale;
                // Steps by 0.1 and rounds to one decimal so stored values stay on tenths: 0.6
                // gives round(5.0)/10 = 0.5. That is below the 0.55 bound, so 0.5 is the lowest
                // reachable value and a further click only shows the minimum-limit toast.
                if (currentScale > 0.55f) {
                    float newScale = Math.round((currentScale - 0.1f) * 10.0f) / 10.0f;
                    settingsActivity.pageScale = newScale;
                    // apply saves without blocking the click, and the new value is visible to
                    // later reads in this process right away.
                    settingsActivity.getSharedPreferences("store_prefs", Context.MODE_PRIVATE).edit().putFloat("user_page_scale", newScale).apply();
                    settingsActivity.updateScaleText();
                    settingsActivity.recreate();
                } else {
                    Toast.makeText(settingsActivity, "已达到最小缩放限制", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                SettingsActivity settingsActivity2 = this.activity;
                float currentScale2 = settingsActivity2.pageScale;
                // Mirrors the decrease: 1.4 rounds to 1.5, which fails the 1.45 bound, so 1.5 is
                // the highest reachable scale.
                if (currentScale2 < 1.45f) {
                    float newScale2 = Math.round((currentScale2 + 0.1f) * 10.0f) / 10.0f;
                    settingsActivity2.pageScale = newScale2;
                    settingsActivity2.getSharedPreferences("store_prefs", Context.MODE_PRIVATE).edit().putFloat("user_page_scale", newScale2).apply();
                    settingsActivity2.updateScaleText();
                    settingsActivity2.recreate();
                } else {
                    Toast.makeText(settingsActivity2, "已达到最大缩放限制", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                int flag = SettingsActivity.DEFAULT_FLAG;

                settingsActivity = this.activity;
                settingsActivity.startActivity(new Intent(settingsActivity, InstallMethodActivity.class));
                break;
            case 3:
                int flag2 = SettingsActivity.DEFAULT_FLAG;

                settingsActivity = this.activity;
                try {
                    // The cache is the "cache" folder under the app's external files directory. If
                    // it is missing, is not a folder, or is empty, the no-cache toast is shown and
                    // nothing is deleted.
                    File dir = new File(settingsActivity.getExternalFilesDir(null), "cache");
                    if (!dir.exists() || !dir.isDirectory()) {
                        Toast.makeText(settingsActivity, "暂无缓存数据", Toast.LENGTH_SHORT).show();
                    } else {
                        File[] filelist = dir.listFiles();
                        if (filelist == null || filelist.length == 0) {
                            Toast.makeText(settingsActivity, "暂无缓存数据", Toast.LENGTH_SHORT).show();
                        } else if (FilesKt.deleteRecursively(dir)) {
                            dir.mkdirs();
                            Toast.makeText(settingsActivity, "图片缓存清理完成", Toast.LENGTH_SHORT).show();
                            settingsActivity.sendBroadcast(new Intent("com.dallera.wearstore.REFRESH_LISTS"));
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(settingsActivity, "清理失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                int flag3 = SettingsActivity.DEFAULT_FLAG;

                settingsActivity = this.activity;
                settingsActivity.startActivity(new Intent(settingsActivity, DonateActivity.class));
                break;
            default:
                int flag4 = SettingsActivity.DEFAULT_FLAG;

                settingsActivity = this.activity;
                settingsActivity.startActivity(new Intent(settingsActivity, AboutActivity.class));
                break;
        }
    }
}

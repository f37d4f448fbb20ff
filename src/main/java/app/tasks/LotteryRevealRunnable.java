/*
 * Posted after a lottery draw to show which app was picked and to replace the lottery screen with
 * that app's detail screen.
 */
package app.tasks;

import android.content.Intent;
import android.widget.Toast;

import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.LotteryActivity;

/**
 * Names the drawn app and opens its detail screen in place of the lottery screen.
 */
public final class LotteryRevealRunnable implements Runnable {
    public final LotteryActivity activity;
    public final AppInfo app;
    public final int kind;

    public LotteryRevealRunnable(LotteryActivity activity, AppInfo app, int kind) {
        this.activity = activity;
        this.app = app;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A lottery screen that is already finishing gets neither the toast nor a new screen.
        if (activity.isFinishing()) {
            return;
        }
        Toast.makeText(activity, "抽中：" + app.getName(), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra("app_data", app);
        activity.startActivity(intent);
        // Finishing after startActivity removes the lottery screen, so going back from the detail
        // screen skips it.
        activity.finish();
    }
}

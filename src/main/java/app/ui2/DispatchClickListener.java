/*
 * One click listener class serves several unrelated buttons: onClick switches on kind and casts
 * target to the activity, package, view holder or function that branch needs.
 */
package app.ui2;

import android.app.Activity;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.dallera.wearstore.DownloadedActivity;
import com.dallera.wearstore.DownloadedPackage;
import com.dallera.wearstore.FileScanner;
import com.dallera.wearstore.ViewUtils;

import kotlin.jvm.functions.Function0;

/**
 * kind 5, 11 and 12 close their activity, 6 deletes every downloaded package, 7 installs the
 * tapped package, 8 plays or pauses a GIF slide and 10 runs the card action.
 */
public final class DispatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DispatchClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 6: {
                DownloadedActivity activity = (DownloadedActivity) target;
                // Every package the scan reports is deleted before refreshList runs once, so the
                // list is rebuilt from what is left on disk.
                for (DownloadedPackage pkg : FileScanner.INSTANCE.getDownloadedApps(activity)) {
                    pkg.getFile().delete();
                }
                activity.refreshList();
                return;
            }
            case 7: {
                DownloadedPackage pkg = (DownloadedPackage) target;
                // The tapped view's context is used, so installing needs no activity reference.
                ViewUtils.installApk(view.getContext(), pkg.getFile());
                return;
            }
            case 8: {
                GifViewHolder holder = (GifViewHolder) target;
                Drawable drawable = holder.zoomIv.getDrawable();
                // AnimatedImageDrawable exists only from API 28; on older levels, or with any
                // other drawable, the tap has no effect.
                if (Build.VERSION.SDK_INT >= 28 && drawable instanceof AnimatedImageDrawable) {
                    AnimatedImageDrawable gif = (AnimatedImageDrawable) drawable;
                    if (gif.isRunning()) {
                        holder.stopGif();
                    } else {
                        gif.start();
                        holder.gifControl.setImageResource(android.R.drawable.ic_media_pause);
                        // Removing the pending hide first means the controls disappear 1.5 seconds
                        // after the latest start rather than after an earlier tap.
                        holder.adapter.mainHandler.removeCallbacks(holder.hideControlsTask);
                        holder.adapter.mainHandler.postDelayed(holder.hideControlsTask, 1500L);
                    }
                }
                return;
            }
            case 10:
                ((Function0) target).invoke();
                return;
            // Kinds 5, 11 and 12, and every other kind not matched above, end here, so target must
            // be an Activity.
            default:
                ((Activity) target).finish();
        }
    }
}

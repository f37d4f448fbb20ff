/*
 * Runs a submitted task inside the next draw pass of the activity's decor view. execute stores the
 * task and forces a frame, and onDraw runs it. Once the activity's fully-drawn reporter reports
 * drawing complete, or a 10 second deadline passes with nothing pending, run is posted to
 * unregister the draw listener.
 */
package app.tasks;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import app.checks.NullChecks;
import app.ui.BaseActivity;

public final class DrawSyncExecutor implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final BaseActivity activity;
    public final long deadline;
    public boolean inFrame;
    public Runnable pending;

    public DrawSyncExecutor(BaseActivity activity) {
        this.activity = activity;
        // uptimeMillis counts milliseconds, so built at uptime 5000 the deadline is 15000.
        this.deadline = SystemClock.uptimeMillis() + 10000;
    }

    @Override
    public final void execute(Runnable runnable) {
        NullChecks.checkParameterNotNull(runnable, "runnable");
        // A task not yet run by a draw is replaced, not queued.
        pending = runnable;
        View decor = activity.getWindow().getDecorView();
        NullChecks.checkExpressionNotNull(decor, "getDecorView(...)");
        if (inFrame) {
            // invalidate may only be called on the UI thread, so other threads use postInvalidate.
            if (NullChecks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                decor.invalidate();
            } else {
                decor.postInvalidate();
            }
        } else {
            decor.postOnAnimation(new DispatchTask(0, this));
        }
    }

    @Override
    public final void onDraw() {
        Runnable task = pending;
        if (task != null) {
            task.run();
            pending = null;
            DrawReporter result = (DrawReporter) activity.fullyDrawnReporter.get();
            boolean fullyDrawn;
            // fullyDrawn is read under the reporter's lock.
            synchronized (result.lock) {
                fullyDrawn = result.fullyDrawn;
            }
            if (fullyDrawn) {
                inFrame = false;
                // Removal is posted rather than done here because ViewTreeObserver rejects
                // removing an OnDrawListener from inside onDraw.
                activity.getWindow().getDecorView().post(this);
            }
        } else if (SystemClock.uptimeMillis() > deadline) {
            inFrame = false;
            activity.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}

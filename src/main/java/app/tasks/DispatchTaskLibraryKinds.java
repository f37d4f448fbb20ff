/*
 * Bundles unrelated deferred actions into one Runnable type so each can be posted to a handler or
 * view and run later. The constructor stores a kind and a target. run() switches on kind, casts
 * target to the type that branch needs, and then either makes one delegating call or runs a short
 * sequence. Those sequences finish a pending runnable, recreate an activity with a reflective
 * relaunch on older API levels, load an emoji font and report the result, dispatch pause and stop
 * lifecycle events, continue a side-sheet settle, or update input icons. Every branch returns, so
 * exactly one action runs per call, and the branches share nothing but the target.
 */
package app.tasks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.emoji2.text.x_2;
import androidx.lifecycle.c0_2;

import app.adapters.DownloadListAdapter;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.dallera.wearstore.CategoryActivity;
import com.dallera.wearstore.DownloadManagerActivity;
import com.dallera.wearstore.DownloadService;
import com.dallera.wearstore.UpdatesActivity;
import com.dallera.wearstore.WfCategoryListActivity;

import app.ui.ActivityHelper;
import app.ui2.DownloadTask;
import app.ui2.HomeFragment;
import app.ui2.MineFragment;

import io.github.muntashirakon.adb.AdbConnection;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import app.checks.NullChecks;
import app.compat.CompatBridge;
import app.compat.RecreateHelper;
import app.compat.RecreateTask;
import app.compat.RecreationCallbacks;
import app.drag.DragHelper;
import app.emoji.FontFetcher;
import app.fonts.FontEntry;
import app.inputs.DropdownMenuDelegate;
import app.inputs.IconAnimationDelegate;
import app.lists.EmptyItems;
import app.lists.ListIndices;
import app.lists.ListOps;
import app.sheets.SettleTracker;
import app.tracing.TraceSupport;
import app.typeface.TypefaceSupport;
import app.util.SingletonLists;

/**
 * Runs one of several deferred actions chosen by kind; target must be the type that kind casts it
 * to, otherwise run() throws ClassCastException.
 */
public final class DispatchTask implements Runnable {
    /**
     * Chosen once at construction, so the same task object performs the same branch every time it
     * runs and can be posted repeatedly.
     */
    public final int kind;
    /**
     * Held as a strong reference for the task's lifetime, so a queued task keeps its activity,
     * view or helper reachable until it has run and been dropped.
     */
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DrawSyncExecutor executor = (DrawSyncExecutor) target;
                // Read into a local once, so the null check and the call use the same runnable
                // even if pending is reassigned meanwhile.
                Runnable runnable = executor.pending;
                // pending is cleared only after it runs, so if it throws, pending keeps the
                // runnable.
                if (runnable != null) {
                    runnable.run();
                    executor.pending = null;
                }
                return;
            }
            case 1: {
                ActivityHelper.runDeferred((ActivityHelper) target);
                return;
            }
            case 2: {
                Activity activity = (Activity) target;
                // A finishing activity is left alone; recreating it would bring back a screen that
                // is closing.
                if (!activity.isFinishing()) {
                    // Static state from RecreateHelper is read once; relaunchMethod may be null,
                    // which the API 26 and 27 check below allows for.
                    Handler handler = RecreateHelper.mainHandler;
                    Method method = RecreateHelper.relaunchMethod;
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 28 the platform recreate is used directly; the reflective path
                    // below is only tried on older levels.
                    if (sdk >= 28) {
                        activity.recreate();
                        return;
                    }
                    // On 26 and 27 the reflective path needs relaunchMethod, so without it only a
                    // plain recreate is possible.
                    if ((sdk == 26 || sdk == 27) && method == null) {
                        activity.recreate();
                        return;
                    }
                    // With neither stop method available, the reflective path is skipped on every
                    // level still possible here; for example, API 24 with both fields null gets a
                    // plain recreate.
                    if (RecreateHelper.performStopMethod == null && RecreateHelper.legacyPerformStopMethod == null) {
                        activity.recreate();
                        return;
                    }
                    try {
                        // The token and the activity thread are read reflectively from the
                        // activity. If either is null, control falls through to the plain recreate
                        // at the end, and an exception from get is caught the same way.
                        Object token = RecreateHelper.tokenField.get(activity);
                        if (token != null) {
                            Object activityThread = RecreateHelper.mainThreadField.get(activity);
                            if (activityThread != null) {
                                Application application = activity.getApplication();
                                RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                // The callbacks are registered before the relaunch so they see the
                                // new instance's lifecycle events.
                                application.registerActivityLifecycleCallbacks(callbacks);
                                // The mode 0 RecreateTask is queued before the relaunch call, so
                                // on the handler's queue it always sits ahead of the task posted
                                // in finally.
                                handler.post(new RecreateTask(callbacks, token, 0));
                                try {
                                    // API 26 and 27 relaunch the activity through the reflected method
                                    if (sdk == 26 || sdk == 27) {
                                        // Arguments are passed by position, so their number and
                                        // order must match the reflected method's parameters;
                                        // otherwise invoke throws and the fallback recreate runs.
                                        method.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                    } else {
                                        // Below API 26 the relaunch is a plain recreate, still
                                        // bracketed by the registered callbacks and the two posted
                                        // tasks.
                                        activity.recreate();
                                    }
                                } finally {
                                    // Posted in finally so this second task is queued even when
                                    // invoke throws; the catch below then also calls recreate().
                                    handler.post(new RecreateTask(application, callbacks, 1, false));
                                }
                                // Returning here skips the final recreate, so a successful
                                // relaunch does not recreate the activity a second time.
                                return;
                            }
                        }
                    } catch (Throwable ignored) {
                        // Falls back to a plain recreate below
                    }
                    // Reached when the token or the activity thread was null, or when any
                    // reflective step threw.
                    activity.recreate();
                    return;
                }
                return;
            }
            case 3: {
                androidx.emoji2.text.u_2 loader = (androidx.emoji2.text.u_2) target;
                // Nothing is loaded when loader.h is already null.
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    // The font is fetched before any typeface work; a fetch that throws goes
                    // straight to onFailed below.
                    FontEntry fontInfo = loader.b();
                    int resultCode = fontInfo.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // Any result code other than 0 is reported as a failure through the catch
                    // below.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    x_2 metadata;
                    try {
                        int traceCat = TraceSupport.sdkLevel;
                        // The Trace.endSection calls sit in finally blocks, so they run even when
                        // createTypeface, mapFile or readMetadata throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontFetcher provider = loader.c;
                        Context context = loader.a_3;
                        // getClass() is called only for its null check: a null provider throws
                        // NullPointerException here, which the outer catch reports through
                        // onFailed.
                        provider.getClass();
                        CompatBridge.beginTrace("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        try {
                            typeface = TypefaceSupport.impl.createTypeface(context, new FontEntry[]{fontInfo}, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer font = CompatBridge.mapFile(loader.a_3, fontInfo.uri);
                        // Both the mapped file and the typeface are required to build the
                        // metadata; either one missing counts as a failure.
                        if (font == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadata = new x_2(typeface, CompatBridge.readMetadata(font));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // loader.h is read again under the lock because it may have become null while
                    // the font was loading.
                    synchronized (loader.d) {
                        CompatBridge init = loader.h;
                        if (init != null) {
                            init.onLoaded(metadata);
                        }
                    }
                    // loader.a() runs on both the success and failure paths.
                    loader.a();
                } catch (Throwable t) {
                    // A throw from any step above lands here, including one from onLoaded itself,
                    // in which case onFailed follows onLoaded.
                    synchronized (loader.d) {
                        CompatBridge init = loader.h;
                        if (init != null) {
                            init.onFailed(t);
                        }
                    }
                    loader.a();
                }
                return;
            }
            case 4: {
                c0_2 lifecycleOwner = (c0_2) target;
                androidx.lifecycle.u_2 registry = lifecycleOwner.f;
                // ON_PAUSE is dispatched only when b is 0, and ON_STOP only when a is 0 and c has
                // been set, so a stop here always follows a pause.
                if (lifecycleOwner.b == 0) {
                    lifecycleOwner.c = true;
                    registry.d(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (lifecycleOwner.a == 0 && lifecycleOwner.c) {
                    registry.d(androidx.lifecycle.l_2.ON_STOP);
                    lifecycleOwner.d = true;
                }
                return;
            }
            case 5: {
                ((com.google.android.material.timepicker.e_2) target).m();
                return;
            }
            case 6: {
                SettleTracker helper = (SettleTracker) target;
                // Cleared first so that settleTo can schedule this task again.
                helper.posted = false;
                DragHelper dragHelper = ((SideSheetBehavior) helper.behavior).i_2;
                // Repeats while settleStep() reports more movement; after that, targetState is
                // passed to r only when h is 2.
                if (dragHelper != null && dragHelper.settleStep()) {
                    // The same targetState is passed on, so a continuing settle keeps aiming at
                    // the target it started with.
                    helper.settleTo(helper.targetState);
                    return;
                }
                if (((SideSheetBehavior) helper.behavior).h == 2) {
                    ((SideSheetBehavior) helper.behavior).r(helper.targetState);
                }
                return;
            }
            case 7: {
                ((IconAnimationDelegate) target).animateIcon(true);
                return;
            }
            case 8: {
                DropdownMenuDelegate dropdown = (DropdownMenuDelegate) target;
                // The popup state is read once, so the icon update and the stored flag are based
                // on the same value.
                boolean showing = dropdown.autoComplete.isPopupShowing();
                dropdown.updateEndIcon(showing);
                // Recorded after the icon update, so it always matches the popup state the icon
                // was drawn for.
                dropdown.popupWasShowing = showing;
                return;
            }
            case 9: {
                AdbConnection.a((AdbConnection) target);
                return;
            }
        }
    }
}

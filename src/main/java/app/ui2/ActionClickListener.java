/*
 * Handles clicks for several controls of DetailActivity, with the mode given at construction
 * choosing the behaviour. Each branch reads the app on the detail screen from the activity's
 * currentApp (originalApp for the history branch) and throws an uninitialized-property exception
 * when that field is null. The main action branch uses the activity's status either to launch the
 * installed app or to start DownloadService with the app's details. Before a download it checks
 * the install method against the download type and, for method 3, checks the live ADB connection.
 * The other branches cancel a running download, show a full-screen QR code for the phone link,
 * open the icon in the image viewer, or open HistoryActivity.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.AdbLocalConnectActivity;
import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.DownloadService;
import com.dallera.wearstore.HistoryActivity;
import com.dallera.wearstore.InstallMethodActivity;
import com.dallera.wearstore.R;

import io.github.muntashirakon.adb.AdbConnection;

import java.util.ArrayList;
import java.util.Locale;

import com.dallera.wearstore.ViewUtils;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 opens the icon, 1 is the main action, 2 cancels a download,
     * 3 shows the QR dialog, and any other value opens history.
     */
    public final int mode;
    public final DetailActivity activity;

    public ActionClickListener(DetailActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                DetailActivity detailActivity = this.activity;
                AppInfo appInfo = detailActivity.currentApp;
                if (appInfo != null) {
                    // The single icon URL is wrapped in a one-element list, so index 0 is the only
                    // valid start position.
                    detailActivity.openImageViewer(
                            new ArrayList<>(java.util.Arrays.asList(appInfo.getIcon())),
                            0, true);
                    return;
                } else {
                    // A click before currentApp is set ends here with an exception instead of a
                    // silent no-op; the same guard repeats before every later read of currentApp.
                    Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                    throw null;
                }
            case 1:
                AppStatus status = this.activity.getStatus();
                // For an installed app the click launches it; if the package manager has no launch
                // intent for the package, the click does nothing.
                if (status == AppStatus.OPEN) {
                    PackageManager packageManager = this.activity.getPackageManager();
                    AppInfo appInfo2 = this.activity.currentApp;
                    if (appInfo2 != null) {
                        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(appInfo2.getPackageName());
                        if (launchIntentForPackage != null) {
                            this.activity.startActivity(launchIntentForPackage);
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                        throw null;
                    }
                } else if (status != AppStatus.INCOMPATIBLE && status != AppStatus.NO_LINK) {
                    AppInfo appInfo3 = this.activity.currentApp;
                    if (appInfo3 != null) {
                        // Locale.ROOT keeps the lowercasing independent of the device language, so
                        // "App.ZIP" becomes "app.zip" and matches the ".zip" test.
                        String lowerCase = appInfo3.getDownloadUrl().toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        boolean endsWith = lowerCase.endsWith(".zip");
                        ArrayList arrayList = DownloadService.downloadTasks;
                        int installMethod = ViewUtils.getInstallMethod(this.activity);
                        // A non-zip link continues with any install method, and a zip link
                        // continues only with method 2 or 3. For example, a ".zip" URL with method
                        // 1 skips to the else branch, which shows a toast and opens
                        // InstallMethodActivity.
                        if (!endsWith || installMethod == 2 || installMethod == 3) {
                            if (installMethod == 3) {
                                AdbConnection adbConnection = AdbHelper.adbConnection;
                                // Method 3 needs AdbHelper.adbConnection to be non-null, connected
                                // and established. Otherwise the user is told ADB is not
                                // connected, AdbLocalConnectActivity opens, and no download
                                // starts.
                                if (adbConnection == null || !adbConnection.isConnected() || !adbConnection.isConnectionEstablished()) {
                                    Toast.makeText(this.activity, "ADB 未连接，请先连接当前手表", Toast.LENGTH_LONG).show();
                                    this.activity.startActivity(new Intent(this.activity, AdbLocalConnectActivity.class));
                                    return;
                                }
                            }
                            // The download request carries the URL, id, name, version, code, icon
                            // and package name of currentApp as string-keyed extras, each read
                            // after its own null check.
                            Intent intent = new Intent(this.activity, DownloadService.class);
                            AppInfo appInfo4 = this.activity.currentApp;
                            if (appInfo4 != null) {
                                intent.putExtra("url", appInfo4.getDownloadUrl());
                                AppInfo appInfo5 = this.activity.currentApp;
                                if (appInfo5 != null) {
                                    intent.putExtra("appId", appInfo5.getId());
                                    AppInfo appInfo6 = this.activity.currentApp;
                                    if (appInfo6 != null) {
                                        intent.putExtra("name", appInfo6.getName());
                                        AppInfo appInfo7 = this.activity.currentApp;
                                        if (appInfo7 != null) {
                                            intent.putExtra("version", appInfo7.getVersion());
                                            AppInfo appInfo8 = this.activity.currentApp;
                                            if (appInfo8 != null) {
                                                intent.putExtra("code", appInfo8.getCode());
                                                AppInfo appInfo9 = this.activity.currentApp;
                                                if (appInfo9 != null) {
                                                    intent.putExtra("icon", appInfo9.getIcon());
                                                    AppInfo appInfo10 = this.activity.currentApp;
                                                    if (appInfo10 != null) {
                                                        intent.putExtra("pkgName", appInfo10.getPackageName());
                                                        // The progress view is shown at 0 right after the
                                                        // service is started, before the service reports any
                                                        // progress.
                                                        this.activity.startForegroundService(intent);
                                                        this.activity.showProgress(0, true);
                                                        return;
                                                    } else {
                                                        Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                                                        throw null;
                                                    }
                                                } else {
                                                    Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                                                    throw null;
                                                }
                                            } else {
                                                Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                                                throw null;
                                            }
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                                            throw null;
                                        }
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                                throw null;
                            }
                        } else {
                            // The toast says split-package apps need PackageInstaller or ADB
                            // installation, and the settings screen for the install method opens
                            // instead of a download.
                            Toast.makeText(this.activity, "分包应用需使用 PackageInstaller 或 ADB 安装", Toast.LENGTH_LONG).show();
                            this.activity.startActivity(new Intent(this.activity, InstallMethodActivity.class));
                            return;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                        throw null;
                    }
                }
                return;
            case 2:
                // Cancelling only applies while the status is DOWNLOADING; in any other state the
                // click is ignored.
                if (this.activity.getStatus() == AppStatus.DOWNLOADING) {
                    Intent intent2 = new Intent(this.activity, DownloadService.class);
                    // The cancel request reaches the same DownloadService through a custom action
                    // plus the app id, using startService rather than startForegroundService.
                    intent2.setAction("com.dallera.wearstore.ACTION_CANCEL");
                    AppInfo appInfo11 = this.activity.currentApp;
                    if (appInfo11 != null) {
                        intent2.putExtra("appId", appInfo11.getId());
                        this.activity.startService(intent2);
                        // The UI switches from progress back to the action button at once, without
                        // waiting for the service to confirm the cancel; refreshButtonState then
                        // refreshes the button.
                        View view2 = this.activity.layoutProgress;
                        // The cancel intent is already sent by this point, so a null
                        // layoutProgress or btnAction throws after the service was asked to
                        // cancel.
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                            View view3 = this.activity.btnAction;
                            if (view3 != null) {
                                view3.setVisibility(View.VISIBLE);
                                this.activity.refreshButtonState();
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("btnAction");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("layoutProgress");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                        throw null;
                    }
                }
                return;
            case 3:
                AppInfo appInfo12 = this.activity.currentApp;
                if (appInfo12 != null) {
                    // A phone link that is null or empty is still encoded into the QR request
                    // below.
                    String phoneLink = appInfo12.getPhoneLink();
                    // The dialog uses a full-screen, title-less theme, and its window is also
                    // forced to match the parent with a black background further down.
                    Dialog dialog = new Dialog(this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    View inflate = this.activity.getLayoutInflater().inflate(R.layout.dialog_qrcode, null);
                    dialog.setContentView(inflate);
                    NestedScrollView nestedScrollView = (NestedScrollView) inflate.findViewById(R.id.qr_scroll_root);
                    LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.qr_container);
                    View findViewById = inflate.findViewById(R.id.layout_qr_white_box);
                    ImageView imageView = (ImageView) inflate.findViewById(R.id.iv_qrcode);
                    ((TextView) inflate.findViewById(R.id.tv_qr_hint_top)).setText("扫码下载手机配套应用");
                    Intrinsics.checkNotNull(findViewById);
                    // Posted rather than run at once, so it runs after the dialog view is laid out
                    // and the white box has a size.
                    findViewById.post(new ViewSizeRunnable(findViewById, 0));
                    // Uri.encode keeps reserved characters of the link inside the data parameter;
                    // for example, "a?b=c&d" becomes "a%3Fb%3Dc%26d". The QR image itself comes
                    // from a public QR-code image service at 400 by 400 pixels.
                    String c = "https://api.qrserver.com/v1/create-qr-code/?size=400x400&data=".concat(
                            Uri.encode(phoneLink));
                    // The image fills its parent frame, so the white box sized above decides how
                    // large the QR code appears.
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // The view found by qr_loading_anim is passed along to show while the QR image
                    // loads.
                    ImageLoaderKt.loadImageSimple(imageView, c, false,
                            inflate.findViewById(R.id.qr_loading_anim), 16);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        window.setBackgroundDrawableResource(android.R.color.black);
                        // Generic motion events, which are not touches, reaching the dialog window
                        // go to ScrollMotionListener together with the dialog's scroll view.
                        window.getDecorView().setOnGenericMotionListener(
                                new ScrollMotionListener(nestedScrollView, 0));
                    }
                    // The click handler is attached to the container that holds the QR content.
                    inflate.findViewById(R.id.qr_container)
                            .setOnClickListener(new DismissClickListener(dialog, 0));
                    dialog.show();
                    // Posted after show() so it runs once the dialog's views are attached to a
                    // window.
                    nestedScrollView.post(new FocusRunnable(nestedScrollView, 0));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                throw null;
            default:
                // History is opened with originalApp, not currentApp, under the "app_base_data"
                // extra; a null originalApp throws instead of opening the screen.
                DetailActivity detailActivity2 = this.activity;
                Intent intent3 = new Intent(this.activity, HistoryActivity.class);
                AppInfo appInfo13 = this.activity.originalApp;
                if (appInfo13 != null) {
                    intent3.putExtra("app_base_data", appInfo13);
                    this.activity.startActivity(intent3);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("originalApp");
                    throw null;
                }
        }
    }
}

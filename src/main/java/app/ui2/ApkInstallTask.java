/*
 * Runnable that installs a downloaded APK file, or hands the file on when it cannot be installed
 * directly. Kind 0 shows a notice and opens the install-method screen with the file's path. Any
 * other kind copies the file into a package-manager install command over the shared ADB
 * connection. It turns the outcome into a success flag and message for InstallResultReceiver, then
 * broadcasts a final progress update keyed by the app id parsed from the file name.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dallera.wearstore.DownloadService;
import com.dallera.wearstore.InstallMethodActivity;
import com.dallera.wearstore.InstallResultReceiver;

import io.github.muntashirakon.adb.AdbConnection;
import io.github.muntashirakon.adb.AdbStream;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class ApkInstallTask implements Runnable {
    public final int kind;
    public final Context context;
    public final File file;

    public ApkInstallTask(Context context, File file, int kind) {
        this.kind = kind;
        this.context = context;
        this.file = file;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        File file = this.file;
        Context context = this.context;
        switch (kind) {
            case 0:
                Toast.makeText(context, "分包应用需指定安装方式", Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(context, InstallMethodActivity.class);
                // The context need not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra("PENDING_FILE_PATH", file.getAbsolutePath());
                context.startActivity(intent2);
                break;
            default:
                // Streams the APK into "pm install" over the ADB connection
                Intrinsics.checkNotNullParameter(file, "file");
                AdbConnection adbConnection = AdbHelper.adbConnection;
                // Holds the failure message. It stays null only on success, and the report call
                // below derives its success flag from that.
                String strReadStream = null;
                AdbStream adbStreamOpen = null;
                if (adbConnection == null || !adbConnection.isConnectionEstablished()) {
                    strReadStream = "ADB 未连接";
                } else {
                    try {
                        // -S passes the exact byte count so pm reads the APK from the stream's
                        // standard input. -r allows replacing an installed package, and -t allows
                        // test-only packages.
                        String str = "exec:pm install -r -t -S " + file.length();
                        AdbHelper.log("INSTALL: 正在推送 APK...");
                        adbStreamOpen = adbConnection.open(str);
                        Intrinsics.checkNotNullExpressionValue(adbStreamOpen, "open(...)");
                        FileInputStream fileInputStream = new FileInputStream(file);
                        try {
                            byte[] buffer = new byte[65536];
                            // Copies the file in 64 KiB chunks until read returns -1 at end of
                            // file. For example, a 150,000-byte file goes out as 65,536 + 65,536 +
                            // 18,928 bytes.
                            while (true) {
                                int count = fileInputStream.read(buffer);
                                if (count == -1) {
                                    break;
                                } else {
                                    adbStreamOpen.write(buffer, 0, count);
                                }
                            }
                        } catch (Throwable error) {
                            // Closes the file while keeping the original error, then rethrows it
                            // so that an Exception lands in the outer catch.
                            CloseableKt.closeFinally(fileInputStream, error);
                            throw error;
                        }
                        fileInputStream.close();
                        // Flushing before reading ensures pm has every byte before its output is
                        // awaited.
                        adbStreamOpen.flush();
                        String strReadStream2 = AdbHelper.readStream(adbStreamOpen);
                        adbStreamOpen.close();
                        String lowerCase = strReadStream2.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        // Output without "success" (case-insensitive) is reported as the error.
                        // Blank output means pm did not answer in time, so the result is unknown.
                        if (!lowerCase.contains("success")) {
                            strReadStream = StringsKt.isBlank(strReadStream2) ? "pm 无输出，安装结果未知" : strReadStream2;
                        }
                    } catch (Exception e) {
                        String stackTraceString = Log.getStackTraceString(e);
                        Intrinsics.checkNotNullExpressionValue(stackTraceString, "getStackTraceString(...)");
                        // A stream closed or cut off during the transfer is a failure too.
                        strReadStream = stackTraceString;
                        try {
                            if (adbStreamOpen != null) adbStreamOpen.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                InstallResultReceiver.sendInstallReport(context, strReadStream == null, strReadStream == null ? "安装成功" : strReadStream);
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                // Takes the text before the first '+' as the id, or the whole name if there is no
                // '+'. "42+demo.apk" gives 42, while "demo.apk" fails to parse and gives -1.
                Long parsedId = StringsKt.toLongOrNull(StringsKt.substringBefore(name, "+", name));
                long appId = parsedId != null ? parsedId.longValue() : -1L;
                Intent intent3 = new Intent("com.dallera.wearstore.PROGRESS_UPDATE");
                intent3.putExtra("appId", appId);
                // This is sent after both success and failure, so listeners learn the task is over
                // whatever the outcome.
                intent3.putExtra("isDone", true);
                context.sendBroadcast(intent3);
                return;
        }
    }
}

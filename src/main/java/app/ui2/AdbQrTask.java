/*
 * Updates the ADB console screen for a worker, in one of two forms picked by constructor. The
 * (activity, output) constructor sets kind 0, which appends one line to the terminal text and
 * scrolls. The (output, activity) constructor sets kind 1, which handles a finished task. Null
 * output there means success and schedules a delayed follow-up. Non-null output is condensed into
 * a QR code and shown in the QR area.
 */
package app.ui2;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallera.wearstore.AdbConsoleActivity;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import kotlin.text.StringsKt;

public final class AdbQrTask implements Runnable {

    /**
     * 0 means a terminal line and any other value a final result; it is fixed by which constructor
     * ran.
     */
    public final int kind;
    public final AdbConsoleActivity activity;
    public final String output;

    public AdbQrTask(AdbConsoleActivity activity, String output) {
        this.kind = 0;
        this.activity = activity;
        this.output = output;
    }


    public AdbQrTask(String output, AdbConsoleActivity activity) {
        this.kind = 1;
        this.output = output;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdbConsoleActivity context = this.activity;

                TextView textView = context.outputView;
                if (textView == null) {
                    // This is a Kotlin lateinit check: the call throws, so the throw null after it
                    // never runs.
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("tvTerminal");
                    throw null;
                }
                textView.append("\n> " + this.output);

                View view = context.scrollView;
                if (view != null) {
                    // Scrolling is posted to the view's queue rather than run now, so it happens
                    // after the append has been processed.
                    view.post(new AdbConsoleTask(context, 2));
                    break;
                } else {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
            default:
                String data = this.output;
                context = this.activity;
                // Null output is the success signal, and the follow-up task of kind 0 is posted
                // 2000 ms later.
                if (data == null) {
                    TextView errorText = context.outputView;
                    if (errorText == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("tvTerminal");
                        throw null;
                    }
                    errorText.append("\n\n[SUCCESS] 任务完成。");

                    View errorView = context.outputView;
                    if (errorView == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("tvTerminal");
                        throw null;
                    }
                    errorView.postDelayed(new AdbConsoleTask(context, 0), 2000L);
                } else {
                    View qrView = context.qrLayout;
                    if (qrView == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("qrArea");
                        throw null;
                    }
                    qrView.setVisibility(View.VISIBLE);

                    // The split is on newline only and keeps empty pieces; a stack trace gives its
                    // exception line first, then one frame per line.
                    List lines = StringsKt.split(data, new String[]{"\n"}, false, 0);
                    StringBuilder qrString = new StringBuilder();

                    if (!lines.isEmpty()) {

                        String firstLine = (String) lines.get(0);
                        qrString.append(firstLine);
                        qrString.append("\n");

                        // First later line that points into the app's own code, skipping the logging helpers
                        String lastLine = null;
                        // Only the lines after the first are searched; if none matches, the
                        // fallback below uses the second line.
                        Iterator it = lines.subList(1, lines.size()).iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Object obj = it.next();
                            String line = (String) obj;
                            if (line.contains("com.dallera.wearstore") && !line.contains("AdbHelper.log") && !line.contains("AdbBridge")) {
                                lastLine = line;
                                break;
                            }
                        }

                        // Example: the lines "E: boom", "\tat x.Y.z", "\tat
                        // com.dallera.wearstore.A.b" give "E: boom\n" plus the trimmed "at
                        // com.dallera.wearstore.A.b". With a single line the text stays "E:
                        // boom\n".
                        if (lastLine != null) {
                            String resultLine = StringsKt.trim((CharSequence) lastLine).toString();
                            qrString.append(resultLine);
                        } else if (lines.size() > 1) {

                            String resultLine = StringsKt.trim((CharSequence) lines.get(1)).toString();
                            qrString.append(resultLine);
                        }
                    }

                    // The payload is "MODE: ", then the activity title, a newline, and then the
                    // condensed text.
                    String finalData = "MODE: " + context.title + "\n" + qrString;

                    try {
                        // The payload is URL-encoded as UTF-8 and passed as the data parameter of
                        // a public QR-code image service, at 400x400 pixels with low error
                        // correction.
                        String url = "https://api.qrserver.com/v1/create-qr-code/?size=400x400&ecc=L&margin=1&data=" +

                                URLEncoder.encode(finalData, "UTF-8");

                        ImageView qrImageView = context.errorQrView;
                        if (qrImageView == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("ivQr");
                            throw null;
                        }
                        ImageLoaderKt.loadImageSimple(qrImageView, url, false, null, 28);

                        View qrScroll = context.scrollView;
                        if (qrScroll == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("scroll");
                            throw null;
                        }
                        // The scroll task of kind 1 is posted only after the image load has been
                        // started.
                        qrScroll.post(new AdbConsoleTask(context, 1));

                        Log.d("ADB_QR_DATA", "二维码实际内容: " + finalData);

                    } catch (Exception e) {
                        // Any exception in the try ends here, including a missing view; the
                        // terminal gets a one-line notice while the QR area stays visible.
                        TextView errorText = context.outputView;
                        if (errorText == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("tvTerminal");
                            throw null;
                        }
                        errorText.append("\n> 二维码生成异常");
                    }

                }

                break;

        }
    }
}

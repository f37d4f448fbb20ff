/*
 * Clickable text span that opens DeveloperActivity for an author name and draws the link in a
 * fixed color with no underline. The kind value picks where the name comes from: the app's
 * developer, its mod author, or a plain string passed in directly.
 */
package app.ui2;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.DeveloperActivity;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class DeveloperLinkSpan extends ClickableSpan {
    public final int kind;
    public final DetailActivity activity;
    /**
     * Must be an AppInfo when kind is 0 or 1, and a String for any other kind; otherwise the casts
     * in onClick throw ClassCastException.
     */
    public final Serializable appInfo;
    public final int color;

    public DeveloperLinkSpan(DetailActivity detailActivity, Serializable serializable, int color, int kind) {
        this.kind = kind;
        this.activity = detailActivity;
        this.appInfo = serializable;
        this.color = color;
    }

    public final void onClick(View view) {
        Serializable serializable;
        DetailActivity detailActivity;
        // Every branch sends the chosen name under the "author_name" extra. Kind 0 uses
        // getDeveloper, kind 1 uses getModAuthor, and any other value uses the stored string
        // itself.
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "w");
                // The detail activity serves as the Context, so the developer screen starts in
                // that activity's task.
                Intent intent = new Intent(this.activity, DeveloperActivity.class);
                intent.putExtra("author_name", ((AppInfo) this.appInfo).getDeveloper());
                this.activity.startActivity(intent);
                break;
            case 1:
                Intrinsics.checkNotNullParameter(view, "w");
                Intent intent2 = new Intent(this.activity, DeveloperActivity.class);
                detailActivity = this.activity;
                serializable = this.appInfo;
                intent2.putExtra("author_name", ((AppInfo) serializable).getModAuthor());
                detailActivity.startActivity(intent2);
                break;
            default:
                Intrinsics.checkNotNullParameter(view, "w");
                Intent intent3 = new Intent(this.activity, DeveloperActivity.class);
                detailActivity = this.activity;
                serializable = this.appInfo;
                intent3.putExtra("author_name", (String) serializable);
                detailActivity.startActivity(intent3);
                break;
        }
    }

    public final void updateDrawState(TextPaint textPaint) {
        // Every kind draws the same way: the underline is off and the text uses the color given to
        // the constructor, in place of the default link styling.
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(textPaint, "ds");
                textPaint.setUnderlineText(false);
                textPaint.setColor(this.color);
                break;
            case 1:
                Intrinsics.checkNotNullParameter(textPaint, "ds");
                textPaint.setUnderlineText(false);
                textPaint.setColor(this.color);
                break;
            default:
                Intrinsics.checkNotNullParameter(textPaint, "ds");
                textPaint.setUnderlineText(false);
                textPaint.setColor(this.color);
                break;
        }
    }
}

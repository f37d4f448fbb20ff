/*
 * Action behind two MenuFragment cards, selected by kind. Kind 0 opens the watch-face screen. Any
 * other kind builds and shows a full-screen dialog holding a QR code plus fixed title and subtitle
 * texts. The QR image is fetched by URL through ImageLoaderKt, and the window, scroll view and
 * container are wired to helper listeners before and after the dialog is shown.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.R;
import com.dallera.wearstore.WatchfaceActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import com.dallera.wearstore.ViewUtils;
import kotlin.Unit;

public final class MenuAction implements Function0 {
    public final int kind;
    public final MenuFragment fragment;

    public MenuAction(MenuFragment menuFragment, int kind) {
        this.kind = kind;
        this.fragment = menuFragment;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MenuFragment fragment = this.fragment;
        switch (this.kind) {
            case 0:
                Context context = fragment.getContext();
                fragment.startActivity(new Intent(context, WatchfaceActivity.class));
                break;
            default:
                // Full-screen dialog showing a QR code for the feedback form
                Context dialogContext = fragment.requireContext();
                // Uses a full-screen black theme with no title bar, matching the black window
                // background set below.
                Dialog dialog = new Dialog(dialogContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                android.view.LayoutInflater inflater = fragment.getLayoutInflater();
                int i = R.layout.dialog_qrcode;
                View viewInflate = inflater.inflate(i, null);
                dialog.setContentView(viewInflate);
                androidx.core.widget.NestedScrollView nestedScrollView = (androidx.core.widget.NestedScrollView) viewInflate.findViewById(R.id.qr_scroll_root);
                LinearLayout linearLayout = (LinearLayout) viewInflate.findViewById(R.id.qr_container);
                View whiteBox = viewInflate.findViewById(R.id.layout_qr_white_box);
                ImageView imageView = (ImageView) viewInflate.findViewById(R.id.iv_qrcode);
                View loadingView = viewInflate.findViewById(R.id.qr_loading_anim);
                TextView textView = (TextView) viewInflate.findViewById(R.id.tv_qr_hint_top);
                textView.setText("在手机上继续");
                TextView textView2 = (TextView) viewInflate.findViewById(R.id.tv_qr_main_title);
                textView2.setVisibility(android.view.View.VISIBLE);
                textView2.setText("WearStore综合服务");
                TextView textView3 = (TextView) viewInflate.findViewById(R.id.tv_qr_sub_info);
                textView3.setVisibility(android.view.View.VISIBLE);
                textView3.setText("软件提交/举报侵权/意见反馈");
                // checkNotNull throws at once if the layout lacks this view, rather than letting
                // the helper fail later.
                Intrinsics.checkNotNull(linearLayout);
                ViewUtils.applyDialogScale(linearLayout, false);
                Intrinsics.checkNotNull(whiteBox);
                // Posting defers the work until the box is attached to a window, which happens
                // only once dialog.show() runs below.
                whiteBox.post(new ViewSizeRunnable(whiteBox, 0));
                // The target address is percent-encoded so its ':' and '/' characters stay inside
                // the single data query parameter of the QR-code generation service.
                String qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=400x400&data=" + Uri.encode("https://survey.example/s2/feedback/");
                Intrinsics.checkNotNull(imageView);
                ImageLoaderKt.loadImage(imageView, qrUrl, false, 0f, loadingView, null);
                Window window = dialog.getWindow();
                if (window != null) {
                    // Setting the window to match its parent in both directions makes the dialog
                    // cover the whole display.
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    window.setBackgroundDrawableResource(android.R.color.black);
                    // Generic motion events that reach the window's decor view, such as rotary
                    // input, are passed to a listener bound to the scroll view.
                    window.getDecorView().setOnGenericMotionListener(new ScrollMotionListener(nestedScrollView, 3));
                }
                viewInflate.findViewById(R.id.qr_container).setOnClickListener(new DismissClickListener(dialog, 2));
                dialog.show();
                // Posted after show, so the runnable acts on the scroll view once it is part of
                // the visible dialog.
                nestedScrollView.post(new FocusRunnable(nestedScrollView, 2));
                break;
        }
        return Unit.INSTANCE;
    }
}

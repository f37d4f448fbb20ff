/*
 * Coroutine body that finishes loading an image from a file into an ImageView, but only if the
 * view still expects that URL. The view's R.id.image_url_tag tag is compared with the stored URL,
 * so a view that has since been rebound to another URL, as when list rows are recycled, is left
 * untouched.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;

import com.dallera.wearstore.R;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class ImageLoadLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ImageView imageView;
    public final String url;
    public final File file;
    public final boolean animate;
    public final View placeholder;
    public final View loadingView;

    public ImageLoadLambda(View placeholder, View loadingView, ImageView imageView, File file, String url, Continuation completion, boolean animate) {
        super(2, completion);
        this.imageView = imageView;
        this.url = url;
        this.file = file;
        this.animate = animate;
        this.placeholder = placeholder;
        this.loadingView = loadingView;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // create builds a fresh instance bound to the given continuation, and that copy runs the
        // body with the same view, URL, file and flags.
        ImageLoadLambda imageLoadLambda = (ImageLoadLambda) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        imageLoadLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new ImageLoadLambda(this.placeholder, this.loadingView, this.imageView, this.file, this.url, completion, this.animate);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The body has no suspension point, so it runs to the end in one call. Because it touches
        // views, it needs a dispatcher on the main thread.
        ResultKt.throwOnFailure(obj);
        ImageView target = this.imageView;

        if (Intrinsics.areEqual(target.getTag(R.id.image_url_tag), this.url)) {
            ImageLoaderKt.loadFromFile(target, this.url, this.file, this.animate, this.placeholder);
            if (this.loadingView != null) {
                this.loadingView.setVisibility(View.GONE);
            }
        }
        return Unit.INSTANCE;
    }
}

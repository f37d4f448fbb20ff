package app.ui2;

import android.view.View;
import android.widget.ImageView;

import com.dallera.wearstore.R;

import java.io.File;

import continuation.ContinuationHandle;
import coroutines.Scope;
import functions.TwoArgFunction;
import intrinsics.NullChecks;
import lambdas.SuspendBlock;
import lang.KotlinUnit;
import util.ViewUtils;

/**
 * Coroutine step that puts a downloaded image file into its ImageView.
 */
public final class ImageLoadLambda extends SuspendBlock implements TwoArgFunction {
    public final ImageView imageView;
    public final String url;
    public final File file;
    public final boolean animate;
    public final View placeholder;
    public final View loadingView;

    public ImageLoadLambda(View placeholder, View loadingView, ImageView imageView, File file, String url, ContinuationHandle completion, boolean animate) {
        super(completion);
        this.imageView = imageView;
        this.url = url;
        this.file = file;
        this.animate = animate;
        this.placeholder = placeholder;
        this.loadingView = loadingView;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Runs a fresh copy made by create, so each call has its own completion.
        ImageLoadLambda imageLoadLambda = (ImageLoadLambda) create((Scope) obj, (ContinuationHandle) obj2);
        KotlinUnit unit = KotlinUnit.INSTANCE;
        imageLoadLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final ContinuationHandle create(Object obj, ContinuationHandle completion) {
        return new ImageLoadLambda(this.placeholder, this.loadingView, this.imageView, this.file, this.url, completion, this.animate);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed previous step is rethrown before the view is touched.
        ViewUtils.throwOnFailure(obj);
        ImageView target = this.imageView;

        // The view may have been rebound to another URL meanwhile. The file is applied, and the
        // loading view hidden, only while the tag still equals this url.
        if (NullChecks.areEqual(target.getTag(R.id.image_url_tag), this.url)) {
            ImageLoader.loadFromFile(target, this.url, this.file, this.animate, this.placeholder);
            if (this.loadingView != null) {
                this.loadingView.setVisibility(View.GONE);
            }
        }
        return KotlinUnit.INSTANCE;
    }
}

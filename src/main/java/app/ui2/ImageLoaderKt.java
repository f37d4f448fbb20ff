/*
 * Loads an image into an ImageView from one of three sources: a shared in-memory bitmap cache, a
 * disk cache file for http paths, or the app's assets. A background coroutine downloads the disk
 * file when it is absent. loadImage picks the source and sets clipping, placeholder visibility and
 * GIF-indicator visibility. loadFromFile and decodeSampled decode cached files, and animated
 * decoding happens only on API 28 and later. Static bitmaps are stored in memoryCache under their
 * path, while GIF paths skip that cache so they can be decoded as animations.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallera.wearstore.DiskCacheHelper;
import com.dallera.wearstore.R;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public abstract class ImageLoaderKt {
    /**
     * Process-wide cache shared by every loadImage call. Its keys are the final path, after any
     * bundled-image rewrite to a URL.
     */
    public static final BitmapLruCache memoryCache;
    public static final CoroutineScope imageScope;

    static {
        // Capacity is one eighth of the heap limit in kilobytes, with a floor of 1024. A 256 MB
        // limit gives 262144 / 8 = 32768, while a 4 MB limit gives 512, which is raised to 1024.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int i = 1024;
        int i2 = maxMemory / 8;
        if (i2 >= 1024) {
            i = i2;
        }
        memoryCache = new BitmapLruCache(i);
        // Downloads launched in this scope run on the IO dispatcher and are not tied to any view's
        // lifetime.
        imageScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
    }

    /**
     * An empty path only hides the placeholder and the indicator, leaving the current image in
     * place. The placeholder is hidden once an image is set from memory, disk or assets, but it
     * stays visible while a download is pending.
     */
    public static final void loadImage(ImageView imageView, String path, boolean clip, float cornerRadius, View placeholderText, FrameLayout gifIndicator) {
        Bitmap bitmap;
        Intrinsics.checkNotNullParameter(imageView, "<this>");
        Intrinsics.checkNotNullParameter(path, "path");
        if (path.length() == 0) {
            if (placeholderText != null) {
                placeholderText.setVisibility(View.GONE);
            }
            if (gifIndicator == null) {
                return;
            }
            gifIndicator.setVisibility(View.GONE);
            return;
        }
        // Bundled image paths are served from the remote host
        if (path.startsWith("assets/images/")) {
            path = "https://cdn.shop.example/".concat(path);
        }
        // GIF detection ignores case. A path ending in .gif counts, and so does any path
        // containing gif elsewhere, such as images/gifts/a.png.
        String lowerCase = path.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        boolean endsWithGif = lowerCase.endsWith(".gif");
        boolean isGif = endsWithGif;
        if (!endsWithGif) {
            String strToLowerCase = path.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(strToLowerCase, "toLowerCase(...)");
            isGif = strToLowerCase.contains("gif");
        }
        imageView.setTag(R.id.image_url_tag, path);
        // Outline and clipping are reset first so a reused view does not keep the rounding from an
        // earlier call. The clip flag takes precedence over cornerRadius, and a radius of 0 leaves
        // the view unclipped.
        imageView.setOutlineProvider(null);
        imageView.setClipToOutline(false);
        if (clip) {
            imageView.setOutlineProvider(new ClipOutlineProvider(2));
            imageView.setClipToOutline(true);
        } else if (cornerRadius > 0.0f) {
            imageView.setOutlineProvider(new RoundOutlineProvider(cornerRadius));
            imageView.setClipToOutline(true);
        }
        LruCache lruCache = memoryCache;
        // A memory-cache hit returns at once, but only for static images. GIF paths always go past
        // this check so they can be decoded as animations.
        if (!isGif && (bitmap = (Bitmap) lruCache.get(path)) != null) {
            imageView.setImageBitmap(bitmap);
            if (placeholderText != null) {
                placeholderText.setVisibility(View.GONE);
            }
            if (gifIndicator != null) {
                gifIndicator.setVisibility(View.GONE);
                return;
            }
            return;
        }
        // Every path starting with http, including rewritten bundled-image paths, goes through a
        // disk cache file derived from that path.
        if (path.startsWith("http")) {
            Context context = imageView.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            File cacheFile = DiskCacheHelper.INSTANCE.getCacheFile(context, path);
            if (!cacheFile.exists()) {
                if (placeholderText != null) {
                    placeholderText.setVisibility(View.VISIBLE);
                }
                if (gifIndicator != null) {
                    gifIndicator.setVisibility(View.GONE);
                }
                // While the file is missing, the placeholder stays shown and the indicator stays
                // hidden. The coroutine receives the views, the target file, the path and the GIF
                // flag, and the method returns without setting an image.
                FileDownloadCoroutine fileDownloadCoroutine = new FileDownloadCoroutine(gifIndicator, placeholderText, imageView, cacheFile, path, null, isGif);
                BuildersKt.launch(imageScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> fileDownloadCoroutine.invoke(cont));
                return;
            }
            loadFromFile(imageView, path, cacheFile, isGif, gifIndicator);
            if (placeholderText != null) {
                placeholderText.setVisibility(View.GONE);
                return;
            }
            return;
        }
        // Remaining paths are read from the assets. A leading assets/ prefix (7 characters) is
        // stripped because asset names are relative to the assets root, so assets/icons/a.png
        // becomes icons/a.png.
        String assetPath = path;
        if (path.startsWith("assets/")) {
            assetPath = path.substring(7);
            Intrinsics.checkNotNullExpressionValue(assetPath, "substring(...)");
        }
        boolean decoded = false;
        // Animated decoding from assets uses ImageDecoder, which needs API 28. On older releases,
        // or if decoding throws, decoded stays false and the static fallback runs.
        if (isGif && Build.VERSION.SDK_INT >= 28) {
            try {
                Drawable drawableDecodeDrawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(imageView.getContext().getAssets(), assetPath));
                imageView.setImageDrawable(drawableDecodeDrawable);
                if (drawableDecodeDrawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawableDecodeDrawable).stop();
                    if (gifIndicator != null) {
                        gifIndicator.setVisibility(View.VISIBLE);
                    }
                }
                decoded = true;
            } catch (Exception unused) {
            }
        }
        // Fall back to a static bitmap from the assets
        if (!decoded) {
            // A static image shows no GIF indicator, even on a view reused from an animated one.
            if (gifIndicator != null) {
                gifIndicator.setVisibility(View.GONE);
            }
            // A failed open or decode is swallowed, and the view keeps its previous drawable. A
            // successful bitmap is cached under the unstripped path, the same key that the cache
            // lookup above checks.
            try {
                InputStream inputStreamOpen = imageView.getContext().getAssets().open(assetPath);
                try {
                    Bitmap bitmapDecodeStream = BitmapFactory.decodeStream(inputStreamOpen);
                    if (bitmapDecodeStream != null) {
                        lruCache.put(path, bitmapDecodeStream);
                        imageView.setImageBitmap(bitmapDecodeStream);
                    }
                } catch (Throwable th) {
                    // closeFinally closes the stream and attaches any failure on close to the
                    // original throwable before it is rethrown.
                    CloseableKt.closeFinally(inputStreamOpen, th);
                    throw th;
                }
                CloseableKt.closeFinally(inputStreamOpen, null);
            } catch (Exception unused2) {
            }
        }
        if (placeholderText != null) {
            placeholderText.setVisibility(View.GONE);
        }
    }

    /**
     * The view parameter is the GIF indicator. Non-GIFs, and GIFs below API 28, get a sampled
     * static bitmap; only non-GIF bitmaps are cached, since loadImage never reads the cache for
     * GIF paths.
     */
    public static final void loadFromFile(ImageView imageView, String str, File file, boolean isGif, View view) {
        if (!isGif || Build.VERSION.SDK_INT < 28) {
            Bitmap bitmapDecodeSampled = decodeSampled(file);
            if (bitmapDecodeSampled != null) {
                if (!isGif) {
                    memoryCache.put(str, bitmapDecodeSampled);
                }
                imageView.setImageBitmap(bitmapDecodeSampled);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
                return;
            }
            return;
        }
        try {
            ImageDecoder.Source sourceCreateSource = ImageDecoder.createSource(file);
            Intrinsics.checkNotNullExpressionValue(sourceCreateSource, "createSource(...)");
            Drawable drawableDecodeDrawable = ImageDecoder.decodeDrawable(sourceCreateSource);
            Intrinsics.checkNotNullExpressionValue(drawableDecodeDrawable, "decodeDrawable(...)");
            imageView.setImageDrawable(drawableDecodeDrawable);
            if (drawableDecodeDrawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawableDecodeDrawable).stop();
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                // When the indicator's first child is a TextView, its text is replaced with a
                // fixed glyph string.
                View view2 = view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : null;
                TextView textView = view2 instanceof TextView ? (TextView) view2 : null;
                if (textView != null) {
                    textView.setText("\ue1c4");
                }
            }
        } catch (Exception unused) {
            // If animated decoding throws, a sampled static bitmap is set instead. A null result
            // clears the image, and the indicator's visibility is left unchanged.
            imageView.setImageBitmap(decodeSampled(file));
        }
    }

    /**
     * A bounds-only pass reads the image size, then inSampleSize doubles while both
     * half-dimensions divided by it stay at least 300. For 1200x800 the halves are 600 and 400:
     * sample 1 passes, then 2 gives 300 and 200 and stops, so the decode uses 2 and yields about
     * 600x400. Images no larger than 300 on either side decode at full size, and any exception
     * returns null.
     */
    public static Bitmap decodeSampled(File file) {
        try {
            int i = 1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int i2 = options.outHeight;
            int i3 = options.outWidth;
            if (i2 > 300 || i3 > 300) {
                int i4 = i2 / 2;
                int i5 = i3 / 2;
                while (i4 / i >= 300 && i5 / i >= 300) {
                    i *= 2;
                }
            }
            options.inSampleSize = i;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Convenience wrapper with no corner radius and no GIF indicator. When bit value 8 is set in
     * i, the placeholder argument is discarded and null is passed instead.
     */
    public static void loadImageSimple(ImageView imageView, String str, boolean clip, View view, int i) {
        if ((i & 8) != 0) {
            view = null;
        }
        loadImage(imageView, str, clip, 0.0f, view, null);
    }
}

/*
 * Feeds image paths to a RecyclerView and builds each page in code rather than from a layout. Each
 * page is a full-size ZoomImageView with a round play-button overlay on top, which only GIF-like
 * paths show. On bind, the image is loaded and zoom changes are forwarded through a
 * CallbackDispatcher to the zoom listener given at construction. Taps go to an ActionCallback. The
 * holder type is GifViewHolder, which the bind step casts back to.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallera.wearstore.R;

import java.util.ArrayList;
import java.util.Locale;

public final class ImageSlideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds String paths; onBindViewHolder casts each element to String.
     */
    public final ArrayList items;
    public final ActionCallback singleTapListener;
    public final CallbackDispatcher zoomListener;
    public final Handler mainHandler;

    public ImageSlideAdapter(
            ArrayList items,
            ActionCallback singleTapListener,
            CallbackDispatcher zoomListener) {
        this.items = items;
        this.singleTapListener = singleTapListener;
        this.zoomListener = zoomListener;
        this.mainHandler = new Handler(Looper.getMainLooper());

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This is the root container; the image is added first, so the control box draws above it.
        FrameLayout container =
                new FrameLayout(parent.getContext());
        container.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        ZoomImageView imageView =
                new ZoomImageView(parent.getContext());
        imageView.setId(R.id.zoom_iv);
        imageView.setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout controllerLayout =
                new FrameLayout(parent.getContext());
        controllerLayout.setId(R.id.layout_control_box);

        // 52 dp converted to pixels and truncated toward zero: at density 2.0 that is 104 px.
        int sizePx =
                (int)(52 * parent.getContext().getResources()
                        .getDisplayMetrics().density);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        sizePx, sizePx);
        layoutParams.gravity = Gravity.CENTER;

        controllerLayout.setLayoutParams(layoutParams);

        GradientDrawable background =
                new GradientDrawable();
        background.setShape(
                GradientDrawable.OVAL);
        // Black at alpha 0xAA, so the circle is partly see-through behind the icon.
        background.setColor(
                Color.parseColor("#AA000000"));
        controllerLayout.setBackground(background);
        // The box is hidden by default, and bind decides per item whether to show it.
        controllerLayout.setVisibility(View.GONE);

        ImageView controlIcon =
                new ImageView(parent.getContext());
        controlIcon.setId(R.id.btn_gif_control);

        // A 12 dp inset keeps the icon inside the circle: at density 2.0 that is 24 px on each
        // side.
        int padding =
                (int)(12 * parent.getContext().getResources()
                        .getDisplayMetrics().density);

        controlIcon.setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controlIcon.setPadding(
                padding, padding,
                padding, padding);
        controlIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        controlIcon.setImageResource(R.drawable.ic_play);

        controllerLayout.addView(controlIcon);
        container.addView(imageView);
        container.addView(controllerLayout);

        return new GifViewHolder(this, container);
    }


    @Override
    public final void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position) {

        GifViewHolder gifHolder = (GifViewHolder) holder;
        View controller = gifHolder.controlBox;
        ZoomImageView imageView = gifHolder.zoomIv;
        String imagePath = (String) items.get(position);

        // Lower-casing with Locale.ROOT keeps the test independent of the device language; any
        // path containing "gif", such as "a/GIF/b.png", is treated as a GIF.
        boolean isGif = imagePath
                .toLowerCase(Locale.ROOT)
                .endsWith(".gif") ||
                kotlin.text.StringsKt.contains(
                        imagePath.toLowerCase(Locale.ROOT),
                        "gif", false);

        ImageLoaderKt.loadImageSimple(
                imageView,
                imagePath,
                false,
                null,
        28
        );
        // Posted so that it runs on the image view's queue after the load call returns.
        imageView.post(new AnimationRunnable(gifHolder, 0));


        // Listeners are set again on every bind, since a recycled holder may have shown another
        // item.
        imageView.setZoomChangeListener(
                new CallbackDispatcher(2, this));

        imageView.setSingleTapListener(
                new ActionCallback(1, this));

        if (isGif) {
            controller.setVisibility(View.VISIBLE);
            // Resets the icon to play, so a recycled holder does not keep the state of an earlier
            // GIF.
            gifHolder.gifControl.setImageResource(
                    R.drawable.ic_play);
            controller.setOnClickListener(
                    new DispatchClickListener(8, gifHolder));
        } else {
            // A hidden box takes no clicks, so a listener left over from an earlier GIF bind has
            // no effect.
            controller.setVisibility(View.GONE);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }
}

/*
 * Shows a drawable through an image matrix that the user can pinch-zoom, double-tap to toggle and
 * drag to pan. onTouch feeds every event to a ScaleGestureDetector and a GestureDetector, which
 * call back onScale, onDoubleTap and onSingleTapConfirmed. After each change to matrix,
 * centerImage either centres the image or pins its edges to the view edges, and setImageMatrix
 * then applies the result. resetToFit must run once the view has a width and a drawable, because
 * it sets fitScale and minScale, which the zoom limits and isZoomed depend on.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ZoomImageView extends androidx.appcompat.widget.AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener,
        View.OnTouchListener {

    /**
     * Called only for a confirmed single tap while the image is not zoomed; it stays null until
     * set.
     */
    public Function0 singleTapListener;

    /**
     * Receives Boolean.TRUE or Boolean.FALSE when a double tap or pinch changes the zoom state.
     */
    public Function1 zoomChangeListener;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    /**
     * The one transform shared by all gestures; it is only shown once setImageMatrix is called
     * with it.
     */
    public final Matrix matrix = new Matrix();
    /**
     * Last pointer position in view coordinates, used to turn each move event into a pan delta.
     */
    public float lastTouchX, lastTouchY;

    // 记录的最大放大倍数
    public final float maxScale = 4.0f;
    // 记录的最小缩放倍数 (基础为 fitScale。这里设置为 fitScale * 0.8f，允许稍微缩小一点一点)
    public float minScale = 1.0f;

    // 初始适配比例
    public float fitScale = 1.0f;

    // 监听器
    public final Function0 getSingleTapListener() {
        return this.singleTapListener;
    }

    public final void setSingleTapListener(Function0 listener) {
        this.singleTapListener = listener;
    }

    public final Function1 getZoomChangeListener() {
        return this.zoomChangeListener;
    }

    public ZoomImageView(Context context) {
        super(context, null, 0);
        // This view listens for scale gestures itself, and onScale applies them to matrix.
        this.scaleDetector = new ScaleGestureDetector(context, this);

        this.gestureDetector = new GestureDetector(context, new TapGestureListener(this));

        // MATRIX scale type is required for setImageMatrix to take effect instead of a built-in
        // fit.
        setScaleType(ImageView.ScaleType.MATRIX);
        // All touches go through onTouch, which feeds both detectors and handles panning.
        setOnTouchListener(this);
        setClickable(true);
        setFocusable(true);

        // 双击与单击确认监听
        gestureDetector.setOnDoubleTapListener(this);
    }

    public final void setZoomChangeListener(Function1 listener) {
        this.zoomChangeListener = listener;
    }

    /* 获取当前缩放比例 */
    private float getScale() {
        // The scale is read from the X scale entry, which matches the overall scale because every
        // scaling here is uniform and no rotation is applied.
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    // --- 工具方法部分 ---

    public final void centerImage() {
        // Maps the drawable bounds through matrix to find where the image sits on screen, then
        // shifts it on each axis.
        RectF rect = new RectF();
        Drawable draw = getDrawable();
        if (draw == null)
            return;
        rect.set(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
        matrix.mapRect(rect);

        float vWidth = getWidth();
        float vHeight = getHeight();
        float dx = 0, dy = 0;

        // When the image is at least as tall as the view, any gap at the top or bottom is closed.
        // When it is shorter, it is centred: with a 500-pixel view and a rect from 0 to 300, dy =
        // (250 - 300) + 150 = 100, moving the rect to 100–400.
        if (rect.height() >= vHeight) {
            if (rect.top > 0)
                dy = -rect.top;
            if (rect.bottom < vHeight)
                dy = vHeight - rect.bottom;
        } else {
            dy = (vHeight / 2 - rect.bottom) + rect.height() / 2;
        }

        if (rect.width() >= vWidth) {
            if (rect.left > 0)
                dx = -rect.left;
            if (rect.right < vWidth)
                dx = vWidth - rect.right;
        } else {
            dx = (vWidth / 2 - rect.right) + rect.width() / 2;
        }

        matrix.postTranslate(dx, dy);
    }

    /**
     * The 0.01 margin keeps rounding in the matrix from counting fit scale as zoomed, so a scale
     * of fitScale + 0.005 still reads as not zoomed.
     */
    public final boolean isZoomed() {
        // 检测是否放大了 (允许一点点误差)
        return getScale() > fitScale + 0.01f;
    }

    /**
     * Returns early without a drawable or before layout, when the width is 0, leaving fitScale and
     * minScale unchanged.
     */
    public final void resetToFit() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        float vW = getWidth();
        float vH = getHeight();
        if (vW == 0)
            return;

        matrix.reset();

        // 以视图宽度的 0.7071 倍为基准
        float baseScale = 0.7071f;

        // 取宽度和高度中较小的那个比例，确保不溢出边缘
        float scaleX = (vW * baseScale) / d.getIntrinsicWidth();
        // For a 200 by 200 drawable in a 400-pixel-wide view, both ratios are 400 × 0.7071 / 200 ≈
        // 1.414, so fitScale ≈ 1.414 and minScale ≈ 1.131.
        float scaleY = (vW * baseScale) / d.getIntrinsicHeight();

        // 核心逻辑：选小的。这样图片在 ImageView 里就不会溢出。
        float initialScale = Math.min(scaleX, scaleY);

        // 记录适配比例
        fitScale = initialScale;

        // 允许最多缩小到此比例的 80% (多缩小一点)
        minScale = initialScale * 0.8f;

        // Scaling comes before translation so the offsets below are measured in already scaled
        // pixels.
        matrix.postScale(initialScale, initialScale);

        // 计算居中
        float dx = (vW - d.getIntrinsicWidth() * initialScale) / 2;
        // In the 400 by 500 view with the 200-pixel drawable scaled to about 282.8, dx ≈ 58.6 and
        // dy ≈ 108.6, which centres the image.
        float dy = (vH - d.getIntrinsicHeight() * initialScale) / 2;
        matrix.postTranslate(dx, dy);

        setImageMatrix(matrix);
    }

    // --- 核心逻辑：双击切换 ---
    /* 双击/单击监听 */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The tap point is the pivot, so zooming keeps the tapped spot under the finger before
        // centerImage adjusts it.
        float x = e.getX();
        float y = e.getY();

        if (!isZoomed()) {
            // 放大到 2倍 适配值
            float targetScale = fitScale * 2.0f;
            // The ratio brings any current scale to exactly twice fitScale; from fitScale 1.414
            // the factor is 2, giving 2.828, and from a pinched-out 1.2 it is about 2.36.
            matrix.postScale(targetScale / getScale(), targetScale / getScale(), x, y);
            if (this.zoomChangeListener != null) {
                this.zoomChangeListener.invoke(Boolean.TRUE);
            }
        } else {
            resetToFit();
            if (this.zoomChangeListener != null) {
                this.zoomChangeListener.invoke(Boolean.FALSE);
            }
        }
        centerImage();
        setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /* 缩放监听 */
    @Override
    public boolean onScale(ScaleGestureDetector d) {
        // The factor is relative to the previous scale event, not to the gesture start, so it is
        // applied as a step on top of the current matrix.
        float factor = d.getScaleFactor();
        float currentScale = getScale();
        // Growing is allowed only below maxScale and shrinking only above minScale, checked on the
        // scale before the step, so one step can end slightly past either bound; at 3.9 with
        // factor 1.1 the scale becomes 4.29.
        if ((currentScale < maxScale && factor > 1.0f) || (currentScale > minScale && factor < 1.0f)) {
            matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
            centerImage();
            setImageMatrix(matrix);
            if (this.zoomChangeListener != null) {
                this.zoomChangeListener.invoke(isZoomed());
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector d) {
    }

    /**
     * While zoomed, single taps are not consumed and the listener is not called, so a tap on a
     * zoomed image does not trigger it.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (!isZoomed()) {
            if (this.singleTapListener != null) {
                this.singleTapListener.invoke();
            }
            return true;
        }
        return false;
    }

    /* 触摸事件处理 */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event first, so a pinch or double tap has already changed
        // matrix before the zoom state is read below.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // 检测是否放大过
        boolean isZoomed = isZoomed();

        // While zoomed, the parent is told not to intercept, so drags pan the image; at fit scale
        // the parent may take the gesture.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(isZoomed);

        if (isZoomed) {
            switch (event.getActionMasked()) {
                // The down position starts a pan only if the image is already zoomed when the
                // finger lands.
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    break;
                // Uses the first pointer's position; centerImage then keeps the image edges from
                // leaving the view or re-centres an axis that is smaller than the view.
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - lastTouchX;
                    float dy = event.getY() - lastTouchY;
                    matrix.postTranslate(dx, dy);
                    centerImage();
                    setImageMatrix(matrix);
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The finger that stays down takes over, so its next move pans from its own
                    // position.
                    int kept = event.getActionIndex() == 0 ? 1 : 0;
                    lastTouchX = event.getX(kept);
                    lastTouchY = event.getY(kept);
                    break;
            }
        } else {
            // Kept at fit scale too, so a pinch that zooms in pans from where the finger last was.
            lastTouchX = event.getX();
            // Tracking every event at fit scale means the first move after zooming in pans by a
            // small delta instead of jumping from an old position.
            lastTouchY = event.getY();
        }
        return true;
    }
}

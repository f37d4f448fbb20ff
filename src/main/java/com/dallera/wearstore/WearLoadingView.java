/*
 * Draws a square loading indicator: four dots set around the view's centre, rotated as a group and
 * pulled toward the centre and back out again. The constructor creates two endlessly repeating
 * ValueAnimators and gives each a LoadingAnimationListener bound to this view. The animators start
 * in onAttachedToWindow and are cancelled in onDetachedFromWindow. On each frame onDraw reads
 * rotationAngle and dotScale to place the dots, and onMeasure keeps the view square.
 */
package com.dallera.wearstore;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.ui2.LoadingAnimationListener;

import kotlin.jvm.internal.Intrinsics;

public final class WearLoadingView extends View {
    public final Paint primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs from -45 to 315 degrees, one full turn, every 1500 ms at constant speed, and repeats
     * forever.
     */
    public final ValueAnimator rotationAnimator;
    /**
     * Runs from 1.0 to 0.4 over 700 ms and then back again (REVERSE), forever.
     */
    public final ValueAnimator pulseAnimator;
    /**
     * Starts at -45 to match the rotation animator's first value, so drawing before the first
     * update shows the same pose.
     */
    public float rotationAngle = -45.0f;
    /**
     * Multiplies the radius of the dots' circle; 1.0 is the full radius.
     */
    public float dotScale = 1.0f;

    public WearLoadingView(Context context, AttributeSet attributeSet) {
        // Mask 4 leaves bit value 2 clear, so the attribute set reaches View.
        this(context, attributeSet, 4);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.rotationAnimator.start();
        this.pulseAnimator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Both animators repeat without end, so they are cancelled when the view leaves the window
        // and started again on the next attach.
        this.rotationAnimator.cancel();
        this.pulseAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Skips drawing until layout has given the view a size.
        if (getWidth() != 0 && getHeight() != 0) {
            float cx = ((float) getWidth()) / 2.0f;
            float cy = ((float) getHeight()) / 2.0f;
            // Example: width 200 gives a circle radius of 100 * 0.7 = 70 at dotScale 1.0,
            // shrinking to 28 at 0.4, and a dot radius of 200 * 0.09 = 18.
            float radius = (((float) getWidth()) / 2.0f) * 0.7f * this.dotScale;
            float dotR = ((float) getWidth()) * 0.09f;
            // The rotation is applied about the centre between save and restore, so it moves all
            // four dots together and does not carry over to other drawing on this canvas.
            canvas.save();
            canvas.rotate(this.rotationAngle, cx, cy);
            canvas.drawCircle(cx, cy - radius, dotR, this.primaryPaint);
            canvas.drawCircle(cx, cy + radius, dotR, this.primaryPaint);
            canvas.drawCircle(cx - radius, cy, dotR, this.primaryPaint);
            canvas.drawCircle(cx + radius, cy, dotR, this.secondaryPaint);
            canvas.restore();
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        // Picks the smaller size unless the width is zero or less, in which case the height is
        // used; for example 300x200 gives 200, 150x200 gives 150, and 0x200 gives 200. The measure
        // modes are ignored.
        int minSize = (widthSize >= heightSize || widthSize <= 0) ? heightSize : widthSize;
        setMeasuredDimension(minSize, minSize);
    }

    // Bit 2 of mask drops the attribute set.
    public WearLoadingView(Context context, AttributeSet attributeSet, int mask) {
        // defStyleAttr is always 0 here; the colours and both animators are set up before the view
        // can be attached, so onAttachedToWindow always finds them.
        super(context, (mask & 2) != 0 ? null : attributeSet, 0);
        this.primaryPaint.setColor(-12417548);
        this.secondaryPaint.setColor(-16718218);
        ValueAnimator rotation = ValueAnimator.ofFloat(new float[]{-45.0f, 315.0f}).setDuration(1500);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.addUpdateListener(new LoadingAnimationListener(this, 0));
        this.rotationAnimator = rotation;
        ValueAnimator pulse = ValueAnimator.ofFloat(new float[]{1.0f, 0.4f}).setDuration(700);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(new LoadingAnimationListener(this, 1));
        this.pulseAnimator = pulse;
    }
}

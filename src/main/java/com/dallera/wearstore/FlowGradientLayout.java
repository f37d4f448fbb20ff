/*
 * Draws a dark rounded panel behind its children, with a border painted by a sweep gradient that
 * keeps turning. onSizeChanged builds the gradient around the view centre. The animator, started
 * on attach and cancelled on detach, drives the turn. onDraw rotates the shader by the current
 * angle, then draws the fill and then the stroke. Until the view has a positive size, the stroke
 * paint has no shader.
 */
package com.dallera.wearstore;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import app.anim.AnimatorUpdateHandler;

public final class FlowGradientLayout extends FrameLayout {
    /**
     * Rotation in degrees, applied about the view centre to the border gradient on each draw.
     */
    public float angle;
    public final ValueAnimator animator;

    public final Paint strokePaint;
    public final Paint fillPaint;
    public final Matrix matrix;

    public FlowGradientLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(6.0F);

        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setColor(Color.parseColor("#1A1A1A"));
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.matrix = new Matrix();
        // ViewGroups skip onDraw by default; without this call, neither the panel nor the border
        // would be drawn.
        setWillNotDraw(false);

        // Rotates the gradient border once every three seconds
        ValueAnimator rotation = ValueAnimator.ofFloat(0, 360);
        rotation.setDuration(3000);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.addUpdateListener(new AnimatorUpdateHandler(1, this));
        animator = rotation;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        ValueAnimator anim = animator;
        if (anim != null) {
            // The animator repeats without end, so it runs only while attached and
            // onDetachedFromWindow cancels it.
            anim.start();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        ValueAnimator anim = animator;
        if (anim != null) {
            anim.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A stroke is centred on its path. Insetting by half its width (3 px for the 6 px stroke)
        // keeps the whole border inside the view bounds.
        final float halfStroke = this.strokePaint.getStrokeWidth() / 2;
        RectF rectF = new RectF(
                halfStroke,
                halfStroke,
                getWidth() - halfStroke,
                getHeight() - halfStroke
        );

        // Converts 24dp to pixels; for example, density 2.0 gives a 48 px corner radius.
        final float cornerRadius = getResources().getDisplayMetrics().density * 24.0F;

        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        // Uses the same centre as the gradient built in onSizeChanged, so the sweep turns in
        // place.
        this.matrix.setRotate(this.angle, cx, cy);

        Shader shader = strokePaint.getShader();
        if (shader != null) {
            shader.setLocalMatrix(this.matrix);
        }

        // The fill is drawn first so the border is painted over its edge.
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, strokePaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getWidth() <= 0 || getHeight() <= 0) return;

        // The first and last colors match so the sweep closes at 360 degrees without a seam. With
        // null positions, the five colors are spread evenly at 0, 90, 180, 270 and 360 degrees.
        final int[] colors = {
                0xFF00E676,
                0xFF3B82F6,
                0xFF8B5CF6,
                0xFFF59E0B,
                0xFF00E676,
        };

        // Rebuilt on every size change because the centre depends on the width and height.
        SweepGradient shader = new SweepGradient(getWidth() / 2f, getHeight() / 2f, colors, null);
        this.strokePaint.setShader(shader);
    }
}

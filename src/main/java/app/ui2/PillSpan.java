/*
 * Draws its text as a smaller, bold label inside a filled and outlined rounded rectangle. All
 * sizes come from the screen density at construction. getSize reserves the width and widens the
 * line's font metrics so the rectangle fits. draw then paints the fill, the outline and the text
 * with the layout's shared Paint and restores that Paint afterwards.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import kotlin.jvm.internal.Intrinsics;

public final class PillSpan extends ReplacementSpan {
    /**
     * Fixed ARGB colours for the fill, the outline and the text; the outline and the text use the
     * same value.
     */
    public final int fillColor = 436266614;
    public final int strokeColor = -16718218;
    public final int textColor = -16718218;
    /**
     * The dimensions below are dp values converted to pixels. At density 2.0 the corner radius is
     * 6px, the horizontal padding 8px, the vertical padding 3px and the stroke 2px.
     */
    public final float density;
    public final float cornerRadius;
    public final float horizontalPadding;
    public final float verticalPadding;
    public final float strokeWidth;
    public final float textScale;

    public PillSpan(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        this.density = density;
        this.cornerRadius = 3.0f * density;
        this.horizontalPadding = 4.0f * density;
        this.verticalPadding = 1.5f * density;
        this.strokeWidth = density * 1.0f;
        // Text is drawn at 80% of the surrounding text size. getSize and draw both apply this
        // scale, so the measured width matches the drawn text.
        this.textScale = 0.8f;
    }

    @Override
    public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(charSequence, "text");
        Intrinsics.checkNotNullParameter(paint, "paint");
        // The Paint is shared with the rest of the text layout, so its colour, size and style are
        // saved here and restored at the end.
        int color = paint.getColor();
        float textSize = paint.getTextSize();
        Paint.Style style = paint.getStyle();
        paint.setTextSize(this.textScale * textSize);
        float measureText = paint.measureText(charSequence, start, end);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // A 4dp gap separates the pill from the text before it, and getSize includes the same gap
        // in the width it reports.
        float left = this.density * 4.0f + x;
        // The rectangle runs from the scaled ascent to the scaled descent around baseline y,
        // extended by verticalPadding above and below, and is horizontalPadding wider on each
        // side. At density 2, with 30px of text and x=0, left is 8 and right is 8+30+16=54.
        RectF rectF = new RectF(left, (((float) y) + fontMetrics.ascent) - this.verticalPadding, ((float) 2) * this.horizontalPadding + (measureText + left), fontMetrics.descent + ((float) y) + this.verticalPadding);
        paint.setColor(this.fillColor);
        paint.setStyle(Paint.Style.FILL);
        float radius = this.cornerRadius;
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setColor(this.strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        float strokeRadius = this.cornerRadius;
        canvas.drawRoundRect(rectF, strokeRadius, strokeRadius, paint);
        paint.setColor(this.textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setFakeBoldText(true);
        Paint.FontMetrics boldMetrics = paint.getFontMetrics();
        // The baseline is placed so that the text's vertical middle (centerY minus the midpoint of
        // ascent and descent) lines up with the rectangle's centre.
        canvas.drawText(charSequence, start, end, left + this.horizontalPadding, rectF.centerY() - ((boldMetrics.ascent + boldMetrics.descent) / 2.0f), paint);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setStyle(style);
        paint.setFakeBoldText(false);
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        Intrinsics.checkNotNullParameter(charSequence, "text");
        float textSize = paint.getTextSize();
        paint.setTextSize(this.textScale * textSize);
        float measureText = paint.measureText(charSequence, start, end);
        // The metrics are null when only the width is wanted. When they are given, they are only
        // widened, never shrunk, so the pill's padding and stroke fit within the line height.
        if (fontMetricsInt != null) {
            Paint.FontMetricsInt paintMetrics = paint.getFontMetricsInt();
            // Truncated to int; at density 2 this is 3+2=5px added above and below.
            int inset = (int) (this.verticalPadding + this.strokeWidth);
            fontMetricsInt.ascent = Math.min(fontMetricsInt.ascent, paintMetrics.ascent - inset);
            fontMetricsInt.top = Math.min(fontMetricsInt.top, paintMetrics.top - inset);
            fontMetricsInt.descent = Math.max(fontMetricsInt.descent, paintMetrics.descent + inset);
            fontMetricsInt.bottom = Math.max(fontMetricsInt.bottom, paintMetrics.bottom + inset);
        }
        // The text size is restored before returning, so the caller's Paint is unchanged.
        paint.setTextSize(textSize);
        // Width is the scaled text width, plus the padding on both sides, plus the 4dp leading
        // gap; 30px of text at density 2 gives 30+16+8=54.
        return (int) (measureText + (((float) 2) * this.horizontalPadding) + (this.density * 4.0f));
    }
}

/* Stand-in for the com.hjq.widget library (not served by any registry): only the members this app calls. */
package com.hjq.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/** A slanted band across the view's top-right corner with a short text on it. */
public class SlantedTextView extends View {

    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path band = new Path();
    private String text = "";

    public SlantedTextView(Context context) {
        this(context, null);
    }

    public SlantedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlantedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bandPaint.setColor(0xFFFF4081);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float s = Math.min(w, getHeight());
        if (s <= 0) {
            return;
        }
        // The band runs from the top edge to the right edge, between s/2 and s from the corner.
        band.reset();
        band.moveTo(w - s, 0);
        band.lineTo(w - s / 2, 0);
        band.lineTo(w, s / 2);
        band.lineTo(w, s);
        band.close();
        canvas.drawPath(band, bandPaint);

        textPaint.setTextSize(s * 0.2f);
        float cx = w - s * 3 / 8;
        float cy = s * 3 / 8;
        canvas.save();
        canvas.rotate(45, cx, cy);
        Paint.FontMetrics m = textPaint.getFontMetrics();
        canvas.drawText(text, cx, cy - (m.ascent + m.descent) / 2, textPaint);
        canvas.restore();
    }
}

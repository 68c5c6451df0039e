/* Stand-in for the com.view.text TextView tag library (not served by any registry): only the members this app calls. */
package com.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.view.text.config.BaseTagConfig;
import com.view.text.config.Type;

/**
 * Draws one tag in front of a TextView's text: an image as tall as the text, or a rounded badge
 * with its own text, colours and paddings; both followed by the right margin.
 */
final class TagSpan extends ReplacementSpan {

    private final BaseTagConfig config;
    private final Drawable drawable;

    private TagSpan(BaseTagConfig config, Drawable drawable) {
        this.config = config;
        this.drawable = drawable;
    }

    /** Puts the tag before the view's current text. An image tag without an image, or a text tag without text, adds nothing. */
    static void addTo(TextView view, BaseTagConfig config) {
        String placeholder;
        Drawable drawable = null;
        if (config.getType() == Type.IMAGE) {
            drawable = config.getImageResource() == 0 ? null
                    : AppCompatResources.getDrawable(view.getContext(), config.getImageResource());
            if (drawable == null) {
                return;
            }
            placeholder = "\uFFFC";
        } else {
            placeholder = config.getText();
            if (placeholder == null || placeholder.isEmpty()) {
                return;
            }
        }
        SpannableStringBuilder text = new SpannableStringBuilder(placeholder);
        text.setSpan(new TagSpan(config, drawable), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text.append(view.getText()));
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (drawable != null) {
            return Math.round(imageWidth(paint)) + config.getMarginRight();
        }
        Paint tagPaint = tagPaint(paint);
        return Math.round(config.getLeftPadding() + tagPaint.measureText(config.getText()) + config.getRightPadding())
                + config.getMarginRight();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint.FontMetrics m = paint.getFontMetrics();
        float centreY = y + (m.ascent + m.descent) / 2;
        if (drawable != null) {
            float h = m.descent - m.ascent;
            drawable.setBounds(Math.round(x), Math.round(centreY - h / 2),
                    Math.round(x + imageWidth(paint)), Math.round(centreY + h / 2));
            drawable.draw(canvas);
            return;
        }
        Paint tagPaint = tagPaint(paint);
        Paint.FontMetrics tm = tagPaint.getFontMetrics();
        float width = config.getLeftPadding() + tagPaint.measureText(config.getText()) + config.getRightPadding();
        float height = tm.descent - tm.ascent + config.getTopPadding() + config.getBottomPadding();
        RectF rect = new RectF(x, centreY - height / 2, x + width, centreY + height / 2);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(config.getBackgroundColor());
        canvas.drawRoundRect(rect, config.getRadius(), config.getRadius(), background);
        canvas.drawText(config.getText(), x + config.getLeftPadding(),
                rect.top + config.getTopPadding() - tm.ascent, tagPaint);
    }

    /** The image keeps its aspect ratio at the height of the text. */
    private float imageWidth(Paint paint) {
        Paint.FontMetrics m = paint.getFontMetrics();
        float h = m.descent - m.ascent;
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        return iw > 0 && ih > 0 ? h * iw / ih : h;
    }

    private Paint tagPaint(Paint paint) {
        Paint tagPaint = new Paint(paint);
        tagPaint.setStyle(Paint.Style.FILL);
        tagPaint.setColor(config.getTextColor());
        if (config.getTextSize() > 0) {
            tagPaint.setTextSize(config.getTextSize());
        }
        return tagPaint;
    }
}

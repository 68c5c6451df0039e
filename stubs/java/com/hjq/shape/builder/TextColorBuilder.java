/* Stand-in for the com.hjq.shape library (not served by any registry): only the members this app calls. */
package com.hjq.shape.builder;

import android.widget.TextView;

/**
 * A text view's colour and text outline (stroke). {@link #intoTextColor()} applies them; the
 * outline is drawn by the view (ShapeTextView) from this builder's values.
 */
public final class TextColorBuilder {

    private final TextView view;
    private Integer textColor;
    private Integer strokeColor;
    private int strokeSize;

    public TextColorBuilder(TextView view) {
        this.view = view;
    }

    public TextColorBuilder setTextColor(int color) {
        textColor = color;
        return this;
    }

    public TextColorBuilder setTextStrokeColor(int color) {
        strokeColor = color;
        return this;
    }

    /** Outline width in px. */
    public TextColorBuilder setTextStrokeSize(int px) {
        strokeSize = px;
        return this;
    }

    /** Removes the outline at once (no {@link #intoTextColor()} needed). */
    public TextColorBuilder clearTextStrokeColor() {
        strokeColor = null;
        view.invalidate();
        return this;
    }

    public void intoTextColor() {
        if (textColor != null) {
            view.setTextColor(textColor);
        }
        view.invalidate();
    }

    public boolean isTextStrokeEnabled() {
        return strokeColor != null && strokeSize > 0;
    }

    public int getTextStrokeColor() {
        return strokeColor != null ? strokeColor : 0;
    }

    public int getTextStrokeSize() {
        return strokeSize;
    }
}

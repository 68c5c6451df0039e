/* Stand-in for the com.hjq.shape library (not served by any registry): only the members this app calls. */
package com.hjq.shape.builder;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.hjq.shape.drawable.ShapeGradientOrientation;

/**
 * Collects a view's shape (solid colour or gradient, stroke, corner radius) and sets it as the
 * view's background with {@link #intoBackground()}. Values stay in the builder between calls.
 * What was never set here keeps the value of the view's background when that is a shape
 * drawable (e.g. the corners of a layout's shape background).
 */
public final class ShapeDrawableBuilder {

    private final View view;
    private Integer solidColor;
    private int[] gradientColors;
    private ShapeGradientOrientation gradientOrientation;
    private Integer strokeColor;
    private Integer strokeSize;
    private Float radius;

    public ShapeDrawableBuilder(View view) {
        this.view = view;
    }

    /** A plain fill; replaces any gradient. */
    public ShapeDrawableBuilder setSolidColor(int color) {
        solidColor = color;
        gradientColors = null;
        return this;
    }

    /** A gradient fill; replaces any plain fill. */
    public ShapeDrawableBuilder setSolidGradientColors(int... colors) {
        gradientColors = colors.clone();
        solidColor = null;
        return this;
    }

    public ShapeDrawableBuilder setSolidGradientOrientation(ShapeGradientOrientation orientation) {
        gradientOrientation = orientation;
        return this;
    }

    public ShapeDrawableBuilder setStrokeColor(int color) {
        strokeColor = color;
        return this;
    }

    /** Stroke width in px. */
    public ShapeDrawableBuilder setStrokeSize(int px) {
        strokeSize = px;
        return this;
    }

    /** Corner radius in px. */
    public ShapeDrawableBuilder setRadius(float px) {
        radius = px;
        return this;
    }

    /** Builds the shape and makes it the view's background. */
    public void intoBackground() {
        Drawable current = view.getBackground();
        GradientDrawable drawable = current instanceof GradientDrawable
                ? (GradientDrawable) current.mutate() : new GradientDrawable();
        if (gradientColors != null) {
            drawable.setColors(gradientColors);
        } else if (solidColor != null) {
            drawable.setColor(solidColor);
        }
        if (gradientOrientation == ShapeGradientOrientation.START_TO_END) {
            drawable.setOrientation(view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT);
        }
        if (strokeColor != null || strokeSize != null) {
            drawable.setStroke(strokeSize != null ? strokeSize : 0, strokeColor != null ? strokeColor : 0);
        }
        if (radius != null) {
            drawable.setCornerRadius(radius);
        }
        view.setBackground(drawable);
        view.invalidate();
    }
}

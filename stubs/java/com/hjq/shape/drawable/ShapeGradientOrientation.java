/* Stand-in for the com.hjq.shape library (not served by any registry): only the members this app calls. */
package com.hjq.shape.drawable;

/** Direction of a shape's solid gradient. */
public enum ShapeGradientOrientation {
    /** From the start edge to the end edge (left to right in a left-to-right layout). */
    START_TO_END
}

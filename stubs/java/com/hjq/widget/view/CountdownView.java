/* Stand-in for the com.hjq.widget library (not served by any registry): only the members this app calls. */
package com.hjq.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The "get code" button: {@link #start()} disables it and counts down 60 seconds in its text,
 * then restores the text and enables it again.
 */
public class CountdownView extends AppCompatTextView {

    private static final int TOTAL_SECONDS = 60;

    private int remaining;
    private CharSequence originalText;
    private final Runnable tick = this::tick;

    public CountdownView(Context context) {
        super(context);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Starts the countdown; does nothing while one is running. */
    public void start() {
        if (remaining > 0) {
            return;
        }
        originalText = getText();
        setEnabled(false);
        remaining = TOTAL_SECONDS;
        tick();
    }

    private void tick() {
        if (remaining == 0) {
            stop();
            return;
        }
        setText(remaining + "s");
        remaining--;
        postDelayed(tick, 1000);
    }

    private void stop() {
        removeCallbacks(tick);
        remaining = 0;
        setText(originalText);
        setEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (originalText != null) {
            stop();
        }
        super.onDetachedFromWindow();
    }
}

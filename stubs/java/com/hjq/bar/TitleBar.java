/* Stand-in for the com.hjq.bar library (not served by any registry): only the members this app calls. */
package com.hjq.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * A title bar: a left view (back arrow), a centred title and a right view, built in code.
 * From the layout it reads android:title (the title), android:icon (the left icon; a transparent
 * colour for none) and app:leftTitle / app:rightTitle (declared in the app's values/attrs.xml).
 */
public class TitleBar extends FrameLayout {

    private final TextView leftView;
    private final TextView titleView;
    private final TextView rightView;
    private OnTitleBarListener listener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Nothing here sets a background or a bottom divider line. The library's default light
        // style gives the bar a white background and a thin line under it, so a bar built from
        // this class shows neither.
        float dp = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (48 * dp));
        leftView = addTextView(context, Gravity.START | Gravity.CENTER_VERTICAL, 15, (int) (15 * dp));
        titleView = addTextView(context, Gravity.CENTER, 17, 0);
        rightView = addTextView(context, Gravity.END | Gravity.CENTER_VERTICAL, 15, (int) (15 * dp));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxWidth((int) (200 * dp));

        // android.R.attr.icon < android.R.attr.title: obtainStyledAttributes needs ascending ids.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.icon, android.R.attr.title});
        // The library takes the left icon from its own app:leftIcon attribute and defaults to its
        // own back arrow. This stub reads android:icon instead and falls back to AppCompat's back
        // arrow.
        Drawable leftIcon = array.hasValueOrEmpty(0) ? array.getDrawable(0)
                : AppCompatResources.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        titleView.setText(array.getText(1));
        array.recycle();
        leftView.setCompoundDrawablesRelativeWithIntrinsicBounds(leftIcon, null, null, null);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            TextView side = "leftTitle".equals(attrs.getAttributeName(i)) ? leftView
                    : "rightTitle".equals(attrs.getAttributeName(i)) ? rightView : null;
            if (side != null) {
                int id = attrs.getAttributeResourceValue(i, 0);
                side.setText(id != 0 ? context.getText(id) : attrs.getAttributeValue(i));
            }
        }

        leftView.setOnClickListener(v -> {
            if (listener != null) listener.onLeftClick(this);
        });
        titleView.setOnClickListener(v -> {
            if (listener != null) listener.onTitleClick(this);
        });
        rightView.setOnClickListener(v -> {
            if (listener != null) listener.onRightClick(this);
        });
    }

    private TextView addTextView(Context context, int gravity, int textSizeSp, int horizontalPadding) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        view.setTextColor(0xFF333333);
        view.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    public void setOnTitleBarListener(OnTitleBarListener listener) {
        this.listener = listener;
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getLeftTitle() {
        return leftView.getText();
    }

    public void setLeftTitle(CharSequence title) {
        leftView.setText(title);
    }

    public CharSequence getRightTitle() {
        return rightView.getText();
    }

    public void setRightTitle(CharSequence title) {
        rightView.setText(title);
    }

    public void setRightTitleColor(int color) {
        rightView.setTextColor(color);
    }

    public TextView getLeftView() {
        return leftView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getRightView() {
        return rightView;
    }
}

/* Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls. */
package com.hjq.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import java.util.ArrayList;
import java.util.List;

/** A focusable popup (outside taps and Back close it) that can dim what is behind it; made by {@link Builder}. */
public class BasePopupWindow extends PopupWindow implements PopupWindow.OnDismissListener {

    private final List<OnDismissListener> mDismissListeners = new ArrayList<>();
    private float mDimAmount;

    public BasePopupWindow(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.setOnDismissListener(this);
    }

    public void addOnDismissListener(OnDismissListener listener) {
        mDismissListeners.add(listener);
    }

    /** 0 (no dimming) to 1 (black). */
    public void setBackgroundDimAmount(float amount) {
        mDimAmount = amount;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        dimBehind();
    }

    private void dimBehind() {
        if (mDimAmount <= 0 || getContentView() == null) {
            return;
        }
        View root = getContentView().getRootView();
        if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = mDimAmount;
            root.getContext().getSystemService(WindowManager.class).updateViewLayout(root, params);
        }
    }

    @Override
    public void onDismiss() {
        for (OnDismissListener listener : new ArrayList<>(mDismissListeners)) {
            listener.onDismiss(this);
        }
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(@IdRes int id) {
        return getContentView() == null ? null : (V) getContentView().findViewById(id);
    }

    public interface OnDismissListener {
        void onDismiss(BasePopupWindow popupWindow);
    }

    /** Builds a BasePopupWindow. setContentView inflates at once, so views can be looked up before create(). */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> {

        private final Context mContext;
        private final List<OnDismissListener> mDismissListeners = new ArrayList<>();
        private BasePopupWindow mPopupWindow;
        private View mContentView;
        private int mXOffset;
        private int mYOffset;
        private float mDimAmount;

        public Builder(Context context) {
            mContext = context;
        }

        public B setContentView(@LayoutRes int id) {
            mContentView = LayoutInflater.from(mContext).inflate(id, new FrameLayout(mContext), false);
            return (B) this;
        }

        /** Offsets in px from the anchor's bottom-left corner. */
        public B setXOffset(int offset) {
            mXOffset = offset;
            return (B) this;
        }

        public B setYOffset(int offset) {
            mYOffset = offset;
            return (B) this;
        }

        public B setBackgroundDimAmount(float amount) {
            mDimAmount = amount;
            return (B) this;
        }

        public B addOnDismissListener(OnDismissListener listener) {
            mDismissListeners.add(listener);
            if (mPopupWindow != null) {
                mPopupWindow.addOnDismissListener(listener);
            }
            return (B) this;
        }

        /** Makes the popup once; later calls return the same one. */
        public BasePopupWindow create() {
            if (mContentView == null) {
                throw new IllegalStateException("setContentView() must be called before create()");
            }
            if (mPopupWindow == null) {
                mPopupWindow = new BasePopupWindow(mContext);
                mPopupWindow.setContentView(mContentView);
                mPopupWindow.setBackgroundDimAmount(mDimAmount);
                for (OnDismissListener listener : mDismissListeners) {
                    mPopupWindow.addOnDismissListener(listener);
                }
            }
            return mPopupWindow;
        }

        /** Creates the popup if needed and shows it below the anchor; a null anchor shows nothing. */
        public void showAsDropDown(View anchor) {
            if (anchor == null) {
                return;
            }
            BasePopupWindow popupWindow = create();
            if (!popupWindow.isShowing()) {
                popupWindow.showAsDropDown(anchor, mXOffset, mYOffset, Gravity.TOP | Gravity.START);
            }
        }

        public void dismiss() {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
        }

        /** The popup once created (it is kept after dismiss), else null. */
        public BasePopupWindow getPopupWindow() {
            return mPopupWindow;
        }

        public Context getContext() {
            return mContext;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V findViewById(@IdRes int id) {
            return mContentView == null ? null : (V) mContentView.findViewById(id);
        }
    }
}

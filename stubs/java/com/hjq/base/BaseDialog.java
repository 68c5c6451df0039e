/* Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls. */
package com.hjq.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** A dialog without title or window background, made by {@link Builder}; it tells its show and dismiss listeners. */
public class BaseDialog extends AppCompatDialog {

    private final List<OnShowListener> mShowListeners = new ArrayList<>();
    private final List<OnDismissListener> mDismissListeners = new ArrayList<>();

    public BaseDialog(Context context) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void addOnShowListener(OnShowListener listener) {
        mShowListeners.add(listener);
    }

    public void addOnDismissListener(OnDismissListener listener) {
        mDismissListeners.add(listener);
    }

    /** Called by show() each time the dialog goes from hidden to shown. */
    @Override
    protected void onStart() {
        super.onStart();
        for (OnShowListener listener : new ArrayList<>(mShowListeners)) {
            listener.onShow(this);
        }
    }

    /** Called once for each dismissal of a shown dialog, whatever closed it; Dialog.setOnDismissListener stays free. */
    @Override
    protected void onStop() {
        super.onStop();
        for (OnDismissListener listener : new ArrayList<>(mDismissListeners)) {
            listener.onDismiss(this);
        }
    }

    public interface OnClickListener<V extends View> {
        void onClick(BaseDialog dialog, V view);
    }

    public interface OnShowListener {
        void onShow(BaseDialog dialog);
    }

    public interface OnDismissListener {
        void onDismiss(BaseDialog dialog);
    }

    /**
     * Builds a BaseDialog. setContentView inflates at once, so views can be looked up and wired before create().
     * The content root's layout_width/height (match_parent, a fixed size or wrap_content) sizes the dialog unless
     * setWidth or setHeight say otherwise.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> implements View.OnClickListener {

        private final Context mContext;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final List<OnShowListener> mShowListeners = new ArrayList<>();
        private final List<OnDismissListener> mDismissListeners = new ArrayList<>();
        private BaseDialog mDialog;
        private View mContentView;
        private int mAnimStyle = -1;
        private int mGravity = Gravity.NO_GRAVITY;
        private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public B setContentView(@LayoutRes int id) {
            return setContentView(LayoutInflater.from(mContext).inflate(id, new FrameLayout(mContext), false));
        }

        public B setContentView(View view) {
            mContentView = view;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                view.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            } else {
                if (mWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    mWidth = params.width;
                }
                if (mHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    mHeight = params.height;
                }
                // A dialog theme may give the window a minimum width; the content stays centred in it.
                if (params instanceof FrameLayout.LayoutParams
                        && ((FrameLayout.LayoutParams) params).gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                    ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
                }
            }
            if (mDialog != null) {
                mDialog.setContentView(view);
            }
            return (B) this;
        }

        /** A window animation style, such as AnimAction.ANIM_SCALE or ANIM_BOTTOM. */
        public B setAnimStyle(int style) {
            mAnimStyle = style;
            applyWindow();
            return (B) this;
        }

        public B setGravity(int gravity) {
            mGravity = gravity;
            applyWindow();
            return (B) this;
        }

        /** Width in px, or a ViewGroup.LayoutParams constant. */
        public B setWidth(int width) {
            mWidth = width;
            applyWindow();
            return (B) this;
        }

        /** Height in px, or a ViewGroup.LayoutParams constant. */
        public B setHeight(int height) {
            mHeight = height;
            applyWindow();
            return (B) this;
        }

        public B setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            if (mDialog != null) {
                mDialog.setCancelable(cancelable);
            }
            return (B) this;
        }

        public B addOnShowListener(OnShowListener listener) {
            mShowListeners.add(listener);
            if (mDialog != null) {
                mDialog.addOnShowListener(listener);
            }
            return (B) this;
        }

        public B addOnDismissListener(OnDismissListener listener) {
            mDismissListeners.add(listener);
            if (mDialog != null) {
                mDialog.addOnDismissListener(listener);
            }
            return (B) this;
        }

        /** Clicks on these views go to {@link #onClick(View)}; null views are skipped. */
        public B setOnClickListener(View... views) {
            for (View view : views) {
                if (view != null) {
                    view.setOnClickListener(this);
                }
            }
            return (B) this;
        }

        /** Clicks on the views with these ids go to {@link #onClick(View)}. */
        public B setOnClickListener(@IdRes int... ids) {
            for (int id : ids) {
                setOnClickListener(findViewById(id));
            }
            return (B) this;
        }

        /** Clicks on the view with this id go to the listener, with the dialog. */
        public B setOnClickListener(@IdRes int id, OnClickListener<View> listener) {
            View view = findViewById(id);
            if (view != null && listener != null) {
                view.setOnClickListener(v -> listener.onClick(mDialog, v));
            }
            return (B) this;
        }

        @Override
        public void onClick(View view) {}

        /** Makes the dialog once; later calls return the same one. */
        public BaseDialog create() {
            if (mContentView == null) {
                throw new IllegalStateException("setContentView() must be called before create()");
            }
            if (mDialog == null) {
                mDialog = new BaseDialog(mContext);
                mDialog.setContentView(mContentView);
                mDialog.setCancelable(mCancelable);
                for (OnShowListener listener : mShowListeners) {
                    mDialog.addOnShowListener(listener);
                }
                for (OnDismissListener listener : mDismissListeners) {
                    mDialog.addOnDismissListener(listener);
                }
                applyWindow();
            }
            return mDialog;
        }

        private void applyWindow() {
            if (mDialog == null) {
                return;
            }
            Window window = mDialog.getWindow();
            window.setLayout(mWidth, mHeight);
            if (mGravity != Gravity.NO_GRAVITY) {
                window.setGravity(mGravity);
            }
            if (mAnimStyle != -1) {
                window.setWindowAnimations(mAnimStyle);
            }
        }

        /** Creates the dialog if needed and shows it, unless its activity is finishing. */
        public void show() {
            Activity activity = getActivity();
            if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
                return;
            }
            create().show();
        }

        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        public boolean isCreated() {
            return mDialog != null;
        }

        /** The dialog once created (it is kept after dismiss), else null. */
        public BaseDialog getDialog() {
            return mDialog;
        }

        public Context getContext() {
            return mContext;
        }

        /** The activity the context belongs to, or null. */
        public Activity getActivity() {
            Context context = mContext;
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        public Resources getResources() {
            return mContext.getResources();
        }

        public String getString(@StringRes int id) {
            return mContext.getString(id);
        }

        public Drawable getDrawable(@DrawableRes int id) {
            return ContextCompat.getDrawable(mContext, id);
        }

        public <S> S getSystemService(Class<S> serviceClass) {
            return ContextCompat.getSystemService(mContext, serviceClass);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V findViewById(@IdRes int id) {
            return mContentView == null ? null : (V) mContentView.findViewById(id);
        }

        /** Runs on the main thread after the delay. */
        public void postDelayed(Runnable runnable, long delayMillis) {
            mHandler.postDelayed(runnable, delayMillis);
        }
    }
}

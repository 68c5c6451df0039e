/* Stand-in for the com.hjq.widget library (not served by any registry): only the members this app calls. */
package com.hjq.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** A RecyclerView that shows footer views after the adapter's items, added before or after setAdapter. */
public class WrapRecyclerView extends RecyclerView {

    private final FooterAdapter footerAdapter = new FooterAdapter();

    public WrapRecyclerView(@NonNull Context context) {
        super(context);
    }

    public WrapRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The given adapter's items come first, then the footers. */
    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter == null ? null : new ConcatAdapter(adapter, footerAdapter));
    }

    /** Inflates a footer layout, appends it below the items and returns its root view. */
    public View addFooterView(@LayoutRes int layoutId) {
        // Inflating with this as parent needs a LayoutManager (for the layout params).
        View view = LayoutInflater.from(getContext())
                .inflate(layoutId, getLayoutManager() != null ? this : null, false);
        footerAdapter.footers.add(view);
        footerAdapter.notifyItemInserted(footerAdapter.footers.size() - 1);
        return view;
    }

    /** One item per footer view; the view type is the footer's index. */
    private static final class FooterAdapter extends Adapter<ViewHolder> {

        final List<View> footers = new ArrayList<>();

        @Override
        public int getItemCount() {
            return footers.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(footers.get(viewType)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {}
    }
}

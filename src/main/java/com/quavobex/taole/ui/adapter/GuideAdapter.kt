/*
 * Pages through guide images: each item is a drawable resource id set on a holder whose layout
 * root is an ImageView.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

class GuideAdapter(context: Context) : AppAdapter<Int>(context) {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.guide_item) {
        /**
         * Lazily casts the holder's root view, which the guide_item layout must make an ImageView.
         */
        private val imageView: ImageView by lazy { this.getItemView() as ImageView }
        override fun onBindView(position: Int) {
            imageView.setImageResource(getItem(position))
        }
    }
}

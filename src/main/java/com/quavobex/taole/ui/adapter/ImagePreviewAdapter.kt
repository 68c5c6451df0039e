/*
 * Shows each image URL in a zoomable PhotoView filling the page, loaded through Glide with default
 * options.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import com.github.chrisbanes.photoview.PhotoView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.glide.GlideApp

/**
 *    desc   : 预览大图
 */
class ImagePreviewAdapter(context: Context) : AppAdapter<String>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.image_preview_item) {
        /**
         * The root view of image_preview_item must itself be a PhotoView; any other root makes
         * this cast throw on first use.
         */
        private val photoView : PhotoView by lazy { itemView as PhotoView }

        override fun onBindView(position: Int) {
            GlideApp.with(context)
                .load(getItem(position))
                .into(photoView)
        }
    }
}

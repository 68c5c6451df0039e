/*
 * Shows image paths in a three-column grid, each cell with a check box that is ticked when the
 * path is in the selection list given to the constructor. Glide loads each image as a bitmap.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.glide.GlideApp

/**
 *    desc   : 图片选择
 */
class ImageSelectAdapter(context: Context, private val mSelectImages: List<String>) :
    AppAdapter<String>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    override fun generateDefaultLayoutManager(context: Context): RecyclerView.LayoutManager {
        return GridLayoutManager(context, 3)
    }

    inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.image_select_item) {

        private val imageView: ImageView? by lazy { findViewById(R.id.iv_image_select_image) }
        private val checkBox: CheckBox? by lazy { findViewById(R.id.cb_image_select_check) }

        override fun onBindView(position: Int) {
            val imagePath = getItem(position)
            imageView?.let {
                // asBitmap decodes one still frame, so animated images appear without animation.
                GlideApp.with(context)
                    .asBitmap()
                    .load(imagePath)
                    .into(it)
            }
            // Set on every bind so a recycled cell never keeps the previous path's state;
            // membership is checked against mSelectImages as it is at bind time.
            checkBox?.isChecked = mSelectImages.contains(imagePath)
        }
    }
}

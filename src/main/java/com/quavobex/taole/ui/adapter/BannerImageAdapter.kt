/*
 * Feeds a banner widget with one full-size image per list entry, each loaded through Glide with
 * rounded corners. Entries are typed Any and passed straight to Glide's load, so each one must be
 * a source Glide can load.
 */
package com.quavobex.taole.ui.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.base.R
import com.youth.banner.adapter.BannerAdapter
import com.quavobex.taole.http.glide.GlideApp

class BannerImageAdapter(imageList: List<Any>) : BannerAdapter<Any, BannerImageAdapter.BannerViewHolder>(imageList) {

    /**
     * Builds the ImageView in code instead of inflating a layout. FIT_XY stretches each image to
     * fill the whole page, ignoring its aspect ratio.
     */
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val imageView = ImageView(parent.context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return BannerViewHolder(imageView)
    }

    override fun onBindView(holder: BannerViewHolder, data: Any, position: Int, size: Int) {
        // The corner radius is read from the dp_12 dimension in the base library's resources and
        // cut to whole pixels.
        GlideApp.with(holder.imageView.context).load(data)
            .transform(MultiTransformation(RoundedCorners(holder.imageView.context.resources.getDimension(R.dimen.dp_12).toInt())))
            .into(holder.imageView)
    }

    class BannerViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}

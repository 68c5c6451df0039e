/*
 * Binds each BlindBoxResultBean to a row of item_ppt_multi_blind_box_result, setting a background
 * chosen from the prize name, the product picture loaded through Glide, and the product name text.
 * onBindView reads the item at its position and runs the background, image and text steps in that
 * order. Each holder finds its views lazily, once, and reuses them on every later bind.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.http.glide.GlideApp

class PPTMultiBlindBoxResultAdapter(context: Context) :
    AppAdapter<BlindBoxResultBean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder :
        AppViewHolder(R.layout.item_ppt_multi_blind_box_result) {

        /**
         * Each of these lookups runs on first access and is then cached for the holder's lifetime;
         * the results are nullable, so every use checks for a missing view.
         */
        private val llBlindBoxOneResult by lazy {
            findViewById<ImageView>(R.id.img_blind_box_one_result)
        }

        private val imgBoxImgPath by lazy {
            findViewById<ImageView>(R.id.img_box_img_path)
        }

        private val tvBoxName by lazy {
            findViewById<ShapeTextView>(R.id.tv_box_name)
        }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            setContainerBackground(item.prize_name)
            loadProductImage(item.productImage)
            tvBoxName?.text =item.productName
            Log.d("ddddd", "===${item.productName}")
        }


        private fun loadProductImage( imageUrl: String){
            // An empty URL cancels any pending Glide load and shows the loading placeholder, so a
            // reused holder never keeps the previous item's picture.
            if(imageUrl.isNotEmpty() && imgBoxImgPath!=null){
                GlideApp.with(context)
                    .load(imageUrl)
                    .into(imgBoxImgPath!!)
            }else{
                imgBoxImgPath?.let { GlideApp.with(context).clear(it) }
                imgBoxImgPath?.setImageResource(R.drawable.image_loading_ic)
            }

        }

        // "global" and "last" prizes share the highlighted background
        private fun setContainerBackground(prizeLevel: String?) {

            llBlindBoxOneResult?.let {
                // The match ignores case and looks for a substring, so "Last Prize" becomes "last
                // prize" and takes the highlighted branch, while "First" or a null level falls
                // through to the plain background.
                val backgroundDrawable = when {
                    prizeLevel?.lowercase()?.contains("global") == true -> {
                        R.drawable.ppt_blind_box_content_item_global_bg_ic
                    }
                    prizeLevel?.lowercase()?.contains("last") == true -> {
                        R.drawable.ppt_blind_box_content_item_global_bg_ic
                    }
                    else -> {
                        R.drawable.ppt_blind_box_content_item_other_bg_ic
                    }
                }
                it.setBackgroundResource(backgroundDrawable)
            }
        }
    }

    companion object{
        private val TAG = PPTMultiBlindBoxResultAdapter::class.java.simpleName
    }
}

/*
 * Lists win records in a dialog, one row per WinRecordBean with a masked user name and a round
 * avatar, and passes row taps to an optional listener. Each row uses the same ViewHolder. Its
 * onBindView reads the record at the position, fills the two views and sets a click handler. The
 * handler reads the listener field when the row is tapped, so whatever setOnRecordClickListener
 * stored last is the one that gets called.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.WinRecordBean
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.glide.GlideApp

/**
 * 获奖记录弹窗适配器
 */
class BbtWinRecordDialogAdapter(context: Context) : AppAdapter<WinRecordBean>(context) {
    
    // 点击监听器
    private var onRecordClickListener: OnRecordClickListener? = null

    /**
     * Passing null removes the listener. After that a tap only writes the log line.
     */
    fun setOnRecordClickListener(listener: OnRecordClickListener?) {
        onRecordClickListener = listener
    }
    
    /**
     * Receives the position and the record as they were when the row was last bound.
     */
    interface OnRecordClickListener {
        fun onRecordItemClick(position: Int, record: WinRecordBean)
    }

    /**
     * Every view type gets the same holder, so all rows share one layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_bbt_win_record) {

        /**
         * Each view is looked up once per holder, on first use, and reused on later binds. The ?.
         * calls below skip a view the layout does not contain.
         */
        private val ivUserAvatar by lazy { findViewById<ImageView>(R.id.iv_user_avatar) }
        private val tvUserName by lazy { findViewById<TextView>(R.id.tv_user_name) }

        override fun onBindView(position: Int) {
            val record = getItem(position)
            
            // 设置用户名（脱敏）
            tvUserName?.text = record.userName.maskSensitiveInfo()

            // 加载用户头像
            ivUserAvatar?.let { avatarView ->
                if (!record.userAvatar.isNullOrEmpty()) {
                    // CenterCrop fills the view first, then CircleCrop cuts that square into a
                    // circle, so an avatar that is not square still comes out round and
                    // undistorted.
                    GlideApp.with(context)
                        .load(record.userAvatar)
                        .transform(
                            MultiTransformation(
                                CenterCrop(),
                                CircleCrop()
                            )
                        )
                        .into(avatarView)
                } else {
                    // 没有头像时显示默认头像
                    GlideApp.with(context).clear(avatarView)
                    // The clear call above cancels any Glide load left from an earlier bind of
                    // this recycled row. Without it a late image could replace the default
                    // drawable.
                    avatarView.setImageResource(R.drawable.item_win_record_def_ic)
                }
            }

            // The handler is replaced on every bind and captures this position and record.
            itemView.setOnClickListener {
                Log.d("WinRecordDialogAdapter", "点击获奖记录条目: position=$position, userName=${record.userName}")
                onRecordClickListener?.onRecordItemClick(position, record)
            }
        }
    }
}

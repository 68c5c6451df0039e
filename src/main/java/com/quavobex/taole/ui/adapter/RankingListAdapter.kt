/*
 * Shows leaderboard entries from the fourth one onward in a list. getItemCount hides three
 * entries, and onBindView adds the same three to each row position, so row 0 reads list index 3.
 * Each row shows the rank as two digits and the avatar loaded through Glide. It also shows the
 * nickname and the formatted total fee, each passed through a masking extension.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.shape.view.ShapeImageView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.ext.maskFullSensitive
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.api.order.SpendingLeaderBoardResApi
import com.quavobex.taole.http.glide.GlideApp

//排行榜-第4名起的用户列表
class RankingListAdapter(context: Context) : AppAdapter<SpendingLeaderBoardResApi.RankingUserBean>(context) {


    /**
     * With 10 entries this returns 7, and rows 0 to 6 show indices 3 to 9. With three or fewer
     * entries, or with null data, it returns 0.
     */
    override fun getItemCount(): Int {
        val size = data?.size ?: 0
        return if (size > 3) size - 3 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<SpendingLeaderBoardResApi.RankingUserBean>.AppViewHolder(R.layout.item_ranking_list_info) {
        /**
         * Each view is found once per holder on first use. Because the views are nullable, a
         * missing id skips that field instead of crashing.
         */
        private val tvUserNum: ShapeTextView? by lazy { findViewById(R.id.tv_user_num) }
        private val ivUserAvatar: ShapeImageView? by lazy { findViewById(R.id.iv_user_avatar) }
        private val tvUserName: ShapeTextView? by lazy { findViewById(R.id.tv_user_name) }
        private val tvUserMoney: ShapeTextView? by lazy { findViewById(R.id.tv_user_money) }

        override fun onBindView(position: Int) {
            // 跳过前三名
            val realPosition = position + 3
            // realPosition stays inside the list because getItemCount subtracts the same three.
            // The ?. guards only against null data or a null element.
            data?.get(realPosition)?.let { user ->
                bindRealData(user)
            }
        }

        /**
         * "%02d" turns rank 4 into "04" and leaves 12 as "12". CenterCrop fills the square before
         * CircleCrop rounds it. The same default drawable is used for both placeholder and error,
         * so a missing or failed avatar shows that icon.
         */
        private fun bindRealData(data: SpendingLeaderBoardResApi.RankingUserBean) {
            // 设置用户编号（格式化为两位数）
            tvUserNum?.text = String.format("%02d", data.rank)

            // 设置用户头像
            ivUserAvatar?.let { imageView ->
                GlideApp.with(context)
                    .load(data.head_portrait)
                    .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                    .placeholder(R.drawable.user_no_login_def_ic)
                    .error(R.drawable.user_no_login_def_ic)
                    .into(imageView)
            }

            // 设置用户昵称
            tvUserName?.text = data.nick.maskSensitiveInfo()

            // 设置消费金额
            tvUserMoney?.text = data.getFormattedTotalFee().maskFullSensitive()
        }
    }
}

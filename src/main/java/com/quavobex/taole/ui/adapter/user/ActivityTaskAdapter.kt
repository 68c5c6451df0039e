/*
 * Binds each SignInDayBean of the sign-in list into a row of activity_task_center_item. The holder
 * shows the score as "+n", sets the bean's icon and display text, tints the row background, and
 * decides whether the row is enabled. Its views are looked up lazily and may be null, so every
 * write to them is null-guarded. The adapter keeps no state of its own; every flag is read
 * straight from the bean.
 */
package com.quavobex.taole.ui.adapter.user

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.hjq.shape.layout.ShapeLinearLayout
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.SignInDayBean

class ActivityTaskAdapter(context: Context) : AppAdapter<SignInDayBean>(context) {

    companion object {
        private const val TAG = "ActivityTaskAdapter"
    }

    /**
     * Every view type gets the same holder, because viewType is not read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.d(TAG, "onCreateViewHolder被调用")
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<SignInDayBean>.AppViewHolder(R.layout.activity_task_center_item) {
        /**
         * Each lazy lookup runs once per holder, so a recycled holder keeps the same views across
         * later bindings.
         */
        private val sllSignBg: ShapeLinearLayout? by lazy { findViewById(R.id.sll_sign_bg) }
        private val tvSignPoints: TextView? by lazy { findViewById(R.id.tv_sign_points) }
        private val imgSignState: ImageView? by lazy { findViewById(R.id.img_sign_state) }
        private val tvSignInfo: TextView? by lazy { findViewById(R.id.tv_sign_info) }

        /**
         * Every visible property, including the background and the enabled flag, is rewritten from
         * the new item on each bind, so a recycled row shows nothing left over from its old item.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position)
            Log.d(TAG, "onBindView被调用，位置: $position, 数据: ${item.dateString}, 积分: ${item.signInScore}")

            // 设置积分文本
            tvSignPoints?.text = "+${item.signInScore}"
            Log.d(TAG, "设置积分: +${item.signInScore}")

            // 设置图标
            imgSignState?.setImageResource(item.signStateIconRes)
            Log.d(TAG, "设置图标资源: ${item.signStateIconRes}")

            // 设置显示文本
            tvSignInfo?.text = item.displayText
            Log.d(TAG, "设置显示文本: ${item.displayText}")

            // 设置背景颜色
            sllSignBg?.let { signBg ->
                val backgroundColor = when {
                    // The first true flag wins, but signed-in, future and today all map to the
                    // same colour, so only a past day that was not signed gets the grey fill; for
                    // example isSignedIn=false, isFuture=false, isToday=false picks #E6E6E6.
                    item.isSignedIn -> "#FFEED4"    // 已签到为黄色 - 无论是否过去、今天或未来
                    item.isFuture -> "#FFEED4"      // 未来日期为黄色
                    item.isToday -> "#FFEED4"       // 今天为黄色
                    else -> "#E6E6E6"               // 过去没签到为灰色
                }
                // Repeats the same three-flag test, only to log which style was chosen.
                if (item.isSignedIn || item.isFuture || item.isToday) {
                    Log.d(TAG, "显示正常样式 - 已签到: ${item.isSignedIn}, 未来: ${item.isFuture}, 今天: ${item.isToday}")
                } else {
                    Log.d(TAG, "显示灰色样式 - 过去未签到的日期")
                }
                // If parsing or applying the chosen colour throws, the grey fill is applied
                // instead, so the row still gets a background.
                try {
                    signBg.shapeDrawableBuilder.setSolidColor(Color.parseColor(backgroundColor)).intoBackground()
                    Log.d(TAG, "设置背景颜色: $backgroundColor")
                } catch (e: Exception) {
                    // 如果颜色解析失败，设置默认颜色
                    signBg.shapeDrawableBuilder.setSolidColor(Color.parseColor("#E6E6E6")).intoBackground()
                    Log.e(TAG, "背景颜色解析失败，使用默认颜色", e)
                }
            } ?: run {
                Log.w(TAG, "sllSignBg为null")
            }

            // 只有当天的数据才能点击（是今天且未签到）
            itemView.isEnabled = item.isToday && !item.isSignedIn
            Log.d(TAG, "设置点击状态 - 是否可点击: ${itemView.isEnabled}, 透明度: ${itemView.alpha}")
        }
    }
}

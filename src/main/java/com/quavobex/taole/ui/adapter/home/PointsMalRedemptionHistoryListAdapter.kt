/*
 * Binds one score record per row, showing its related goods or reason, its operation time and a
 * signed points change. Each bind derives all three texts from a single UserScoresApi.ScoreRecord.
 * Times are reformatted by formatDateTime, and an empty or unparsable time shows as an empty
 * string.
 */
package com.quavobex.taole.ui.adapter.home

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.user.UserScoresApi

class PointsMalRedemptionHistoryListAdapter(context: Context) : AppAdapter<UserScoresApi.ScoreRecord>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.points_mall_redemption_history_dialog_list_item) {
        private val typeText by lazy { findViewById<TextView>(R.id.tv_points_type) }
        private val dateText by lazy { findViewById<TextView>(R.id.tv_points_date) }
        private val pointsText by lazy { findViewById<TextView>(R.id.tv_points_change) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            // Null or empty relatedGoods falls back to reason, or "" if that is null. Otherwise
            // the first comma-separated entry is used after trimming, so "Pen, Cup" shows "Pen".
            val relatedGoodsText = if (item.relatedGoods.isNullOrEmpty()) {
                item.reason ?: ""
            } else {
                // 取第一个商品名称
                val firstGoods =
                    if (item.relatedGoods?.contains(",") == true) {
                        item.relatedGoods?.split(",")?.firstOrNull()?.trim() ?: item.relatedGoods
                    } else {
                        item.relatedGoods
                    }
                firstGoods
            }

            // 设置类型（相关商品）
            typeText?.text = relatedGoodsText

            // 设置日期和时间，格式为 "2017/03/01 10:50"
            val formattedDate = formatDateTime(item.operateTime)
            dateText?.text = formattedDate

            // 设置积分变动值
            val points = item.operateScore?.toFloatOrNull() ?: 0f

            // 判断加减分：积分兑换减分，物换积分加分
            val isPositive =
                item.reason != "积分兑换" && (item.reason == "物换积分" || points > 0)

            // 使用绝对值，避免显示负号
            val absPoints = Math.abs(points.toInt())
            // The reason "积分兑换" always gives "-" and "物换积分" always gives "+". Any other reason
            // takes the sign of the score. The magnitude is the truncated absolute value: "-12.7"
            // becomes "-12". A missing or non-numeric score counts as 0, and 0 shows "-0" unless
            // the reason is "物换积分".
            val pointsSign = if (isPositive) "+" else "-"
            pointsText?.text = "$pointsSign$absPoints"
        }

        /**
         * Parses with the default locale and re-prints without seconds, so "2017-03-01 10:50:00"
         * becomes "2017/03/01 10:50". Both formatters are created on every call.
         */
        private fun formatDateTime(dateTime: String?): String {
            if (dateTime.isNullOrEmpty()) return ""
            return try {
                // 将 API 返回的时间格式（如 "2017-03-01 10:50:00"）转换为 "2017/03/01 10:50"
                val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val outputFormat = java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", java.util.Locale.getDefault())
                // Text that doesn't match the input pattern throws here; the catch below turns
                // that into "".
                val date = inputFormat.parse(dateTime)
                date?.let { outputFormat.format(it) } ?: ""
            } catch (e: Exception) {
                ""
            }
        }
    }
}

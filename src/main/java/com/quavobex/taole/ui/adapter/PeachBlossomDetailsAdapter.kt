/*
 * Shows a list of points records, each row with a title, a date and a signed change in points. The
 * title is a fixed text when orderType is 1 and the record's own type otherwise, and isAdd chooses
 * a plus or minus sign in front of points.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

class PeachBlossomDetailsAdapter(context: Context) : AppAdapter<PeachBlossomDetailsAdapter.PointsRecord>(context) {

    data class PointsRecord(
        val type: String,
        val date: String,
        val points: Int,
        val isAdd: Boolean,
        val orderType: Int
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<PointsRecord>.AppViewHolder(R.layout.peach_blossom_details_item) {
        /**
         * Each view is found on first access and then kept for the life of the holder.
         */
        private val typeText by lazy { findViewById<TextView>(R.id.tv_points_type) }
        private val dateText by lazy { findViewById<TextView>(R.id.tv_points_date) }
        private val pointsText by lazy { findViewById<TextView>(R.id.tv_points_change) }

        override fun onBindView(position: Int) {
            val record = getItem(position)
            
            // 根据orderType字段设置标题
            typeText?.text = when (record?.orderType) {
                1 -> "桃花赠送"
                else -> record?.type
            }
            
            dateText?.text = record?.date
            // points is shown as given with the sign added, so points 50 with isAdd false gives
            // "-50" and with isAdd true gives "+50".
            val pointsChange = if (record?.isAdd == true) "+${record.points}" else "-${record?.points}"
            pointsText?.text = pointsChange
        }
    }
}

/*
 * Lists points changes, one row per PointsRecord with its reason, date and an amount whose sign
 * and colour follow isAdd. setData replaces the whole list and redraws it, and onBindViewHolder
 * writes every field on each bind.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.R

class PointsDetailAdapter(
    private val context: Context
) : RecyclerView.Adapter<PointsDetailAdapter.ViewHolder>() {

    /**
     * The secondary constructor takes its arguments in the order (date, amount, isPositive,
     * description). It maps them to type, date, points and isAdd, so description becomes the shown
     * type text.
     */
    data class PointsRecord(
        val type: String,
        val date: String,
        val points: Int,
        val isAdd: Boolean
    ) {
        // 积分记录接口：description 为变动原因（type），amount 为变动值，isPositive 为是否增加
        constructor(date: String, amount: Int, isPositive: Boolean, description: String) :
            this(description, date, amount, isPositive)
    }

    private var pointsRecords = mutableListOf<PointsRecord>()

    fun setData(data: List<PointsRecord>) {
        pointsRecords.clear()
        pointsRecords.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.points_detail_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = pointsRecords[position]
        holder.typeText.text = record.type
        holder.dateText.text = record.date
        // The sign comes from isAdd, not from points: points 20 with isAdd false shows "-20" in
        // the points_minus colour.
        val s = if (record.isAdd) "+" else "-"
        holder.pointsText.text = "$s${record.points}"
        // Both branches set a colour, so a recycled row never keeps the colour of the record it
        // showed before.
        holder.pointsText.setTextColor(
            if (record.isAdd) context.getColor(R.color.points_add) 
            else context.getColor(R.color.points_minus)
        )
    }

    override fun getItemCount(): Int = pointsRecords.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val typeText: TextView = itemView.findViewById(R.id.tv_points_type)
        val dateText: TextView = itemView.findViewById(R.id.tv_points_date)
        val pointsText: TextView = itemView.findViewById(R.id.tv_points_change)
    }
}

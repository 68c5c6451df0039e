/*
 * Shows a list of strings, one per row: each row inflates the status_item layout and puts its
 * string into a single text view.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

/**
 * core 状态适配器
 */
class StatusAdapter(context: Context) : AppAdapter<String>(context)  {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.status_item) {

        /**
         * Resolved once per holder on first bind, then reused.
         */
        private val textView: TextView? by lazy { findViewById(R.id.tv_status_text) }

        override fun onBindView(position: Int) {
            textView?.text = getItem(position)
        }
    }
}

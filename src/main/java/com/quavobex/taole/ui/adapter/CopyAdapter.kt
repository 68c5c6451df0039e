/*
 * Always reports ten copy_item rows, whatever data the base adapter holds, and binding leaves each
 * inflated row as it is.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

class CopyAdapter(context: Context) : AppAdapter<String>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    override fun getItemCount(): Int {
        return 10
    }

    inner class ViewHolder : AppViewHolder(R.layout.copy_item) {

        override fun onBindView(position: Int) {

        }
    }
}

/*
 * Shows product specifications as name and value rows. Each row is built from the
 * specification_item layout through the AppAdapter base and filled from getItem in onBindView.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.ProductSpecificationBean

/**
 *    desc   : 商品规格适配器
 */
class ProductSpecificationAdapter(context: Context):
    AppAdapter<ProductSpecificationBean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder :
        AppViewHolder(R.layout.specification_item){

        // 参数名
        private val tvParamName by lazy { findViewById<TextView>(R.id.tv_param_name) }

        // 参数值
        private val tvParamValue by lazy { findViewById<TextView>(R.id.tv_param_value) }

        override fun onBindView(position: Int) {
           val item = getItem(position)
            // A colon is appended to the name, so a name of "Size" shows as "Size:".
            tvParamName?.text = item.name+":"
            tvParamValue?.text = item.value
        }
    }
}

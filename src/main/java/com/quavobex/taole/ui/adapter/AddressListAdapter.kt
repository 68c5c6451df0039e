/*
 * Renders a list of address records as rows showing name, phone, full address and a
 * default-address radio, plus edit and delete controls. Callers register three callbacks through
 * the setters. Each row's holder binds its record and routes taps on edit, delete or the radio to
 * the matching callback with that record.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.AddressBean

class AddressListAdapter(context: Context, private val isSelectMode: Boolean = false) : AppAdapter<AddressBean>(context) {

    /**
     * Each callback stays null until its setter runs, so taps before registration are ignored
     * through the safe-call invoke.
     */
    private var onEditClickListener: ((AddressBean) -> Unit)? = null
    private var onDeleteClickListener: ((AddressBean) -> Unit)? = null
    private var onDefaultToggleListener: ((AddressBean) -> Unit)? = null

    fun setOnEditClickListener(listener: (AddressBean) -> Unit) {
        this.onEditClickListener = listener
    }

    fun setOnDeleteClickListener(listener: (AddressBean) -> Unit) {
        this.onDeleteClickListener = listener
    }

    fun setOnDefaultToggleListener(listener: (AddressBean) -> Unit) {
        this.onDefaultToggleListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<AddressBean>.AppViewHolder(R.layout.address_list_item) {

        private val nameView by lazy { findViewById<TextView>(R.id.tv_address_name) }
        private val phoneView by lazy { findViewById<TextView>(R.id.tv_address_phone) }
        private val addressView by lazy { findViewById<TextView>(R.id.tv_address_detail) }
        private val defaultRadioView by lazy { findViewById<ImageView>(R.id.iv_default_radio) }
        private val editView by lazy { findViewById<TextView>(R.id.tv_edit) }
        private val deleteView by lazy { findViewById<TextView>(R.id.tv_delete) }

        /**
         * Click listeners are reassigned on every bind and capture this position's item, so a
         * recycled holder reports its current record rather than the one it showed before.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position)
            nameView?.text = item.name
            phoneView?.text = item.phone
            addressView?.text = item.fullAddress

            // The radio image mirrors only the isDefault flag.
            if (item.isDefault) {
                defaultRadioView?.setImageResource(R.drawable.ic_addresslist_radio_checked)
            } else {
                defaultRadioView?.setImageResource(R.drawable.ic_addresslist_radio_unchecked)
            }

            // All three controls are made visible on every bind.
            editView?.visibility = View.VISIBLE
            deleteView?.visibility = View.VISIBLE
            defaultRadioView?.visibility = View.VISIBLE

            editView?.setOnClickListener { onEditClickListener?.invoke(item) }
            deleteView?.setOnClickListener { onDeleteClickListener?.invoke(item) }
            // A tap on the radio of the record that is already default fires nothing; only a
            // non-default record reaches the toggle callback.
            defaultRadioView?.setOnClickListener {
                if (!item.isDefault) {
                    onDefaultToggleListener?.invoke(item)
                }
            }
        }
    }
}

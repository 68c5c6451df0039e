/*
 * Turns an address-list response into the address the product detail builder shows. Entries
 * failing isValid() are dropped and the rest converted via builder.convertToAddressBean. One is
 * then picked by cached id, then by default flag, then by list order. The pick is stored in
 * builder.currentAddress and passed to updateAddressDisplay, while an empty list, null data or a
 * failed request all end in displayNoAddressInfo().
 */
package com.quavobex.taole.ui.dialog

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.user.GetAddressListApi
import com.quavobex.taole.http.model.HttpData

class DeliveryAddressListener(private val cachedAddressId: String?, private val builder: ProductDetailDialog.Builder) : OnHttpListener<HttpData<GetAddressListApi.Bean>> {
    override fun onSucceed(result: HttpData<GetAddressListApi.Bean>?) {
        result?.data?.let { addressDataList ->
            val addressList = addressDataList
                .filter { it.isValid() }
                .map { builder.convertToAddressBean(it) }

            // Filtering runs first, so a list whose entries all fail isValid() counts as empty
            // here.
            if (addressList.isNotEmpty()) {
                // 尝试根据缓存的地址ID找到对应的地址
                val cachedAddress = cachedAddressId?.let { cachedId ->
                    addressList.find { it.id == cachedId }
                }
                builder.currentAddress = if (cachedAddress != null) {
                    Log.d("ProductDetailDialog", "匹配到缓存地址: ${cachedAddress.name}")
                    cachedAddress
                } else {
                    // 如果找不到缓存地址或没有缓存地址，使用默认地址或第一个地址
                    val defaultAddress = addressList.find { it.isDefault }
                    val address = defaultAddress ?: addressList.first()
                    Log.d("ProductDetailDialog", "使用${if (defaultAddress != null) "默认" else "第一个"}地址: ${address.name}")
                    address
                }

                // The !! holds because both branches above assign an element of this non-empty
                // list.
                builder.updateAddressDisplay(builder.currentAddress!!)
                Log.d("ProductDetailDialog", "加载地址成功，当前地址：${builder.currentAddress?.name}")
            } else {
                builder.displayNoAddressInfo()
                Log.d("ProductDetailDialog", "地址列表为空，显示默认地址文本")
            }
        } ?: run {
            builder.displayNoAddressInfo()
            Log.d("ProductDetailDialog", "地址数据为空")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ProductDetailDialog", "加载地址数据失败", e)
        builder.displayNoAddressInfo()
    }
}

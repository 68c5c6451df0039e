package com.quavobex.taole.ui.activity.user

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.orders.ModifyOrderStateApi
import com.quavobex.taole.http.model.HttpData

class ModifyOrderStateCallback(
    private val orderId: String,
    private val state: Int,
    private val activity: OrderDetailActivity
) : OnHttpListener<HttpData<ModifyOrderStateApi.Bean>> {

    override fun onSucceed(result: HttpData<ModifyOrderStateApi.Bean>?) {
        // A null result, or one not marked succeeded, is ignored. The page is not reloaded and no
        // toast is shown. A request failure logs and shows a toast.
        if (result?.isRequestSucceed() == true) {
            Log.d("OrderDetailActivity", "订单状态修改成功: orderId=$orderId, state=$state")
            // 重新加载订单详情以更新页面显示
            activity.loadOrderDetail()
            ToastUtils.show("订单状态更新成功")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("OrderDetailActivity", "订单状态修改请求失败", e)
        ToastUtils.show("订单状态更新失败")
    }
}

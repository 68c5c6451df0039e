/*
 * Handles the reply to the combined-orders request for the backpack list of
 * UnshippedBlindBoxFragment, either as a first page (refresh) or as a load-more page, chosen by
 * isLoadMore. When data comes back, parsing is left to the fragment. On empty data or failure, it
 * ends the matching refresh or load-more state. For a first page it also clears backpackItems and
 * reruns filterItems and updateNoDataVisibility so the empty view appears.
 */
package com.quavobex.taole.ui.fragment

import android.util.Log

import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.orders.ShowCombineOrdersApi
import com.quavobex.taole.http.model.HttpData

/**
 * 背包数据加载监听器
 * 处理背包数据的加载成功和失败逻辑
 */
class BackpackDataListener(
    private val isLoadMore: Boolean,
    private val fragment: UnshippedBlindBoxFragment
) : OnHttpListener<HttpData<ShowCombineOrdersApi.Bean>> {
    
    override fun onSucceed(result: HttpData<ShowCombineOrdersApi.Bean>?) {
        Log.d("UnshippedBlindBox", "背包订单数据请求成功，isLoadMore: $isLoadMore")
        val responseData = result?.getData()
        // A null result and a result whose data is null both take the empty branch.
        if (responseData != null) {
            Log.d("UnshippedBlindBox", "开始解析数据，调用parseCombineOrdersToBackpackItems")
            // 解析合并订单数据并更新背包内容
            fragment.parseCombineOrdersToBackpackItems(responseData, isLoadMore)
        } else {
            Log.w("UnshippedBlindBox", "背包订单数据为空，直接结束加载状态")
            // 数据为空时也要结束加载状态
            if (!isLoadMore) {
                fragment.hideDialog()
                fragment.refreshLayout?.finishRefresh()
                // 清空背包数据并显示空状态
                fragment.backpackItems.clear()
                fragment.filterItems()
                fragment.updateNoDataVisibility()
            } else {
                fragment.refreshLayout?.finishLoadMore()
            }
            Log.w("UnshippedBlindBox", "背包订单数据为空")
        }
    }
    
    override fun onFail(throwable: Exception?) {
        if (!isLoadMore) {
            fragment.hideDialog()
            fragment.refreshLayout?.finishRefresh()
            
            // API请求失败时显示空状态
            fragment.backpackItems.clear()
            fragment.filterItems()
            fragment.updateNoDataVisibility()
        } else {
            // 加载更多失败，恢复页码
            fragment.currentPage = fragment.currentPage - 1
            fragment.refreshLayout?.finishLoadMore()
        }
        Log.e("UnshippedBlindBox", "加载背包订单失败: ${throwable?.message}")
        fragment.toast("加载数据失败，请稍后重试")
    }
}

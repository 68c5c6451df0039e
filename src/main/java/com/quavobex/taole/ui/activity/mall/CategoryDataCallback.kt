/*
 * Handles the mall category response by sorting the categories by sort value, largest first, and
 * converting each into a MallCategoryBean whose detail items are sorted the same way. It then
 * pushes the result into the activity's category list, its adapter and the RecyclerView's
 * visibility. A null or empty payload clears the list and adapter and hides the view. Failures go
 * through the base callback and are logged.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log
import android.view.View
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.bean.MallCategoryBean
import com.quavobex.taole.http.api.mall.MallCategoryApi
import com.quavobex.taole.http.model.HttpData

class CategoryDataCallback(private val activity: MallActivity) :
    HttpCallback<HttpData<List<MallCategoryApi.Bean>>>(activity) {

    override fun onSucceed(data: HttpData<List<MallCategoryApi.Bean>>) {
        val rawCategories = data.data ?: emptyList()

        // 按 sort 值从大到小排序
        Log.d("MallActivity", "分类数据排序前数量: ${rawCategories.size}")
        if (rawCategories.isNotEmpty()) {
            // sortedByDescending is stable, so categories with equal sort values keep the order
            // the server sent.
            val sortedCategories = rawCategories.sortedByDescending { it.sort }
            Log.d("MallActivity", "分类数据排序后数量: ${sortedCategories.size}")

            // Ids come from the sorted position, not from the server: sorts 9, 5, 7 become ids 1
            // (sort 9), 2 (sort 7) and 3 (sort 5). The icon prefers show_img_down, then
            // show_img_up, then an empty string, and open_price is always set to 0.0.
            val convertedCategories = sortedCategories.mapIndexed { index, bean ->
                MallCategoryBean(
                    id = index + 1,
                    name = bean.show_name ?: "",
                    iconUrl = bean.show_img_down ?: bean.show_img_up ?: "",
                    jumpUrl = bean.jump_address ?: "",
                    sort = bean.sort,
                    detail_msg = bean.detail_msg
                        ?.sortedByDescending { it.sort } // 对detail_msg也进行降序排序
                        ?.map { detailMsg ->
                        MallCategoryBean.DetailMsg(
                            Id = detailMsg.Id,
                            name = detailMsg.name,
                            sell_price = detailMsg.sell_price,
                            open_price = 0.0, // 默认值
                            sku_img_path = detailMsg.sku_img_path,
                            state = detailMsg.state,
                            img_path = detailMsg.img_path,
                            classification = detailMsg.classification,
                            brand = detailMsg.brand,
                            platform = detailMsg.platform,
                            presale_date = detailMsg.presale_date
                        )
                    }
                )
            }

            activity.categoryDataList = convertedCategories
            // The adapter receives a new mutable list built by toMutableList, so changes made
            // through the adapter do not alter categoryDataList.
            activity.categoryAdapter.setData(convertedCategories.toMutableList())
            activity.rvCategories?.visibility = View.VISIBLE
            Log.d("MallActivity", "分类数据加载完成，共${convertedCategories.size}个分类")
        } else {
            // 空数据情况
            activity.categoryDataList = emptyList()
            activity.categoryAdapter.setData(ArrayList())
            activity.rvCategories?.visibility = View.GONE
            Log.d("MallActivity", "分类数据为空")
        }
    }

    override fun onFail(e: Exception?) {
        // After the base failure handling, the category list and adapter keep whatever they held
        // before.
        super.onFail(e)
        Log.e("MallActivity", "加载分类数据失败: ${e?.message}")
    }
}

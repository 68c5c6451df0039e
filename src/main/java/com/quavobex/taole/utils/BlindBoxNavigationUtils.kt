/*
 * Opens the correct blind-box detail screen for an item id by fetching the box's type from the
 * server. navigateToBlindBoxDetail first checks login, then loadBlindBoxDetailAndNavigate posts
 * ShowBlindBoxApi. On success, it passes the first returned box's type and draw-way names to
 * navigateByType, which picks one of three detail activities by substring match. The screen change
 * therefore happens asynchronously in the HTTP callback, and a failure or empty response only
 * logs. getBlindBoxDetailType applies a similar substring test and returns a BlindBoxDetailType
 * without navigating.
 */
package com.quavobex.taole.utils

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.blindbox.BbtBlindBoxDetailActivity
import com.quavobex.taole.ui.activity.blindbox.BlindBoxDetailActivity
import com.quavobex.taole.ui.activity.blindbox.PPTBlindBoxDetailActivity

/**
 * 盲盒跳转工具类
 * 统一处理盲盒类型判断和页面跳转逻辑
 */
object BlindBoxNavigationUtils {

    /**
     * 盲盒类型枚举
     */
    enum class BlindBoxDetailType {
        /**
         * FFT is only returned by getBlindBoxDetailType. navigateByType has no FFT case and sends
         * such boxes to the normal page.
         */
        FFT,     // 福福桃
        BBT,     // 爆爆桃
        PPT,     // 泡泡桃
        NORMAL   // 普通盲盒
    }

    /**
     * 跳转到盲盒详情页
     *
     * @param context 上下文
     * @param blindBoxTypeName 盲盒类型名称
     * @param drawWayName 抽卡方式名称
     * @param itemId 盲盒ID
     * @param itemTitle 盲盒标题
     * @param isTaskCenter 是否是任务中心的跳转
     * @param isBrowse 是否是试玩
     * @param activityId 活动ID
     */
    fun navigateToBlindBoxDetail(
        context: Context,
        blindBoxTypeName: String?,
        drawWayName: String?,
        itemId: String,
        itemTitle: String,
        isTaskCenter: Boolean = false,
        isBrowse: Boolean = false,
        activityId: String = ""
    ) {
        android.util.Log.d("BlindBoxNavigationUtils", "准备跳转盲盒详情 - ID: $itemId, 标题: $itemTitle")
        // The type and draw-way arguments are only logged here; once login passes, routing always
        // waits for the API response below.
        android.util.Log.d("BlindBoxNavigationUtils", "盲盒类型: $blindBoxTypeName, 抽卡方式: $drawWayName")

        // 检查登录状态
        if (!Constants.checkLoginStatus(context)) {
            android.util.Log.d("BlindBoxNavigationUtils", "用户未登录，跳转被阻止")
            return
        }

        // 先请求API获取类型信息
        android.util.Log.d("BlindBoxNavigationUtils", "无类型信息，先请求API获取")
        // isTaskCenter, isBrowse and activityId pass unchanged to the chosen activity's start
        // call.
        loadBlindBoxDetailAndNavigate(context, itemId, itemTitle, isTaskCenter, isBrowse, activityId)
    }

    /**
     * 加载盲盒详情并跳转
     */
    private fun loadBlindBoxDetailAndNavigate(
        context: Context,
        blindBoxId: String,
        itemTitle: String,
        isTaskCenter: Boolean,
        isBrowse: Boolean,
        activityId: String
    ) {
        android.util.Log.d("BlindBoxNavigationUtils", "开始请求盲盒详情API - ID: $blindBoxId")

        // context must be a LifecycleOwner, such as a ComponentActivity. An application context
        // fails this cast with ClassCastException before any request is sent.
        EasyHttp.post(context as LifecycleOwner)
            .api(ShowBlindBoxApi().setBoxId(blindBoxId).setPlatform(1))
            .request(object : OnHttpListener<HttpData<List<ShowBlindBoxApi.Bean>>> {
                override fun onSucceed(result: HttpData<List<ShowBlindBoxApi.Bean>>?) {
                    // A null result or null data skips navigation without logging, unlike the
                    // empty-list case below.
                    result?.data?.let { blindBoxes ->
                        if (blindBoxes.isNotEmpty()) {
                            // Only the first bean is used, even if the server returns several.
                            val blindBox = blindBoxes.first()
                            val drawWayName = blindBox.drawWay?.name
                            val blindBoxTypeName = blindBox.blindBoxType?.name
                            // A non-empty caller title wins; otherwise the server name is used,
                            // then an empty title if that is null. Banner links pass an empty
                            // title, so they always get the server name.
                            val finalItemTitle = if (itemTitle.isNotEmpty()) itemTitle else blindBox.name ?: ""

                            android.util.Log.d("BlindBoxNavigationUtils", "API请求成功 - 类型: $blindBoxTypeName, 抽卡方式: $drawWayName")

                            navigateByType(context, blindBoxTypeName, drawWayName, blindBoxId, finalItemTitle, isTaskCenter, isBrowse, activityId)
                        } else {
                            android.util.Log.e("BlindBoxNavigationUtils", "API返回数据为空")
                        }
                    }
                }

                // A failure only logs, and the user stays on the current screen with no message.
                override fun onFail(e: Exception?) {
                    android.util.Log.e("BlindBoxNavigationUtils", "API请求失败: ${e?.message}")
                }
            })
    }

    /**
     * 根据类型信息跳转到对应页面
     */
    private fun navigateByType(
        context: Context,
        blindBoxTypeName: String?,
        drawWayName: String?,
        itemId: String,
        itemTitle: String,
        isTaskCenter: Boolean,
        isBrowse: Boolean,
        activityId: String
    ) {
        // Null names become empty so contains() can run, and either name may match. Order matters:
        // a name containing both 爆爆桃 and 泡泡桃 goes to the BBT page because that branch is tested
        // first.
        val typeName = blindBoxTypeName.orEmpty()
        val drawWay = drawWayName.orEmpty()
        
        when {
            // 爆爆桃盲盒
            typeName.contains("爆爆桃") || drawWay.contains("爆爆桃") -> {
                android.util.Log.d("BlindBoxNavigationUtils", "跳转到爆爆桃详情页")
                BbtBlindBoxDetailActivity.start(context, itemId, itemTitle, isTaskCenter, isBrowse, activityId)
            }
            // 泡泡桃、混蛋赏盲盒
            typeName.contains("泡泡桃") || typeName.contains("混蛋赏") ||
            drawWay.contains("泡泡桃") || drawWay.contains("混蛋赏") -> {
                android.util.Log.d("BlindBoxNavigationUtils", "跳转到泡泡桃详情页")
                PPTBlindBoxDetailActivity.start(context, itemId, itemTitle, isTaskCenter, isBrowse, activityId)
            }
            // 福福桃、普通盲盒：跳转到普通盲盒详情页
            else -> {
                // Every other case, including null names and names matching no marker, lands on
                // BlindBoxDetailActivity.
                android.util.Log.d("BlindBoxNavigationUtils", "跳转到福福桃、普通盲盒详情页")
                BlindBoxDetailActivity.start(context, itemId, itemTitle, isTaskCenter, isBrowse, activityId)
            }
        }
    }

    /**
     * 获取盲盒详情类型
     */
    fun getBlindBoxDetailType(blindBoxTypeName: String?, drawWayName: String?): BlindBoxDetailType {
        val typeName = blindBoxTypeName.orEmpty()
        val drawWay = drawWayName.orEmpty()
        
        return when {
            // This uses the same priority as navigateByType, with an extra FFT test after the PPT
            // test. A type name matching none of the markers, with a null draw way, returns
            // NORMAL.
            typeName.contains("爆爆桃") || drawWay.contains("爆爆桃") -> BlindBoxDetailType.BBT
            typeName.contains("泡泡桃") || typeName.contains("混蛋赏") ||
            drawWay.contains("泡泡桃") || drawWay.contains("混蛋赏") -> BlindBoxDetailType.PPT
            typeName.contains("福福赏") || drawWay.contains("福福赏") -> BlindBoxDetailType.FFT
            else -> BlindBoxDetailType.NORMAL
        }
    }
}

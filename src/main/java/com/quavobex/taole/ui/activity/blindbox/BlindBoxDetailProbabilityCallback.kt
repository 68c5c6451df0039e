/*
 * Handles the probability query for one blind box. On success it stores the result on the owning
 * BlindBoxDetailActivity, logs every prize type with its probability string and count, and pushes
 * the data into the activity's adapter. On failure it only writes a log line.
 */
package com.quavobex.taole.ui.activity.blindbox

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.product.BlindBoxProbabilityApi

/**
 * boxIndex is zero-based, and logs show it one-based, so index 0 prints as box 1.
 */
class BlindBoxDetailProbabilityCallback(private val boxIndex: Int, private val activity: BlindBoxDetailActivity) :
                    OnHttpListener<BlindBoxProbabilityApi.Bean> {
    /**
     * Each success overwrites activity.probabilityData, so when several boxes are queried the
     * response that arrives last wins.
     */
    override fun onSucceed(result: BlindBoxProbabilityApi.Bean?) {
        Log.d("BlindBoxDetailActivity", "第${boxIndex + 1}箱盲盒概率查询成功")
        // A null result keeps the earlier probabilityData and adapter contents.
        result?.let {
            // 保存概率数据
            activity.probabilityData = it
            Log.d("BlindBoxDetailActivity", "第${boxIndex + 1}箱概率数据状态: ${it.state}")
            Log.d("BlindBoxDetailActivity", "第${boxIndex + 1}箱概率数据所有键: ${it.getAllPrizeTypes()}")

            // 输出各种赏品的概率和数量
            for (prizeType in it.getAllPrizeTypes()) {
                // Both lookups are keyed by the names that getAllPrizeTypes() returned, so every
                // logged type comes from this same response.
                val probability = it.getProbabilityString(prizeType)
                val count = it.getPrizeCount(prizeType)
                Log.d("BlindBoxDetailActivity", "第${boxIndex + 1}箱赏品类型: $prizeType, 概率: $probability, 数量: $count")
            }

            // 更新适配器中的概率数据
            activity.updateAdapterProbabilityData(it)
        }
    }

    override fun onFail(e: java.lang.Exception?) {
        // A null exception prints its message as "null" in this line.
        Log.e("BlindBoxDetailActivity", "第${boxIndex + 1}箱盲盒概率查询失败: ${e?.message}")
    }
}

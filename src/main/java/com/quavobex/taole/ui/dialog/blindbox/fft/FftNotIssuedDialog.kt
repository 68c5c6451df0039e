/*
 * Fills a centered dialog telling the user that a bonus reward has not been issued yet and how
 * many more prizes of one grade are still needed. The Builder sets the layout and makes both the
 * close and continue icons dismiss. The caller then calls setCombinationItem, which parses the
 * item's rarity string into a target count and a letter grade and writes all texts at once. A
 * rarity containing global_bonus selects one reward wording, and any other rarity selects the
 * other.
 */
package com.quavobex.taole.ui.dialog.blindbox.fft

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.quavobex.taole.R
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.http.api.box.ShowBlindBoxApi

/**
 * 福桃未开出弹窗
 */
class FftNotIssuedDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val ivClose by lazy { findViewById<ImageView>(R.id.iv_close) }
        // 顶部标题部分
        private val tvTitleName by lazy { findViewById<TextView>(R.id.tv_title_name) }
        private val tvTopContentInfo by lazy { findViewById<TextView>(R.id.tv_top_content_info) }
        // 中部奖励信息部分
        private val tvCenterHaveIssued by lazy { findViewById<TextView>(R.id.tv_center_have_issued) }
        private val tvCenterSumIssued by lazy { findViewById<TextView>(R.id.tv_center_sum_issued) }
        private val tvCenterSumType by lazy { findViewById<TextView>(R.id.tv_center_sum_type) }

        // 底部进度信息部分
        private val ivContinue by lazy { findViewById<ImageView>(R.id.img_continue) }
        private val tvBottomContentInfo by lazy { findViewById<TextView>(R.id.tv_bottom_content_info)}

        // 盲盒数据
        private var combinationItem: ShowBlindBoxApi.CombinationItem? = null

        init {
            setContentView(R.layout.fft_not_issued_dialog)
            setGravity(Gravity.CENTER)

            ivClose?.setOnClickListener {
                dismiss()
            }

            ivContinue?.setOnClickListener {
                dismiss()
            }
        }

        /**
         * 设置筛出奖品
         */
        fun setCombinationItem(item: ShowBlindBoxApi.CombinationItem, boxId: String,fFTCombinationItemCount:Int,prizeMsgNum:Int): Builder {
            this.combinationItem = item

            // Texts are written immediately; until this runs, the views keep whatever the layout
            // defines.
            updateUIWithCombinationItem(item,boxId,fFTCombinationItemCount,prizeMsgNum)
            return this
        }

        /**
         * 使用CombinationItem更新UI
         */
        private fun updateUIWithCombinationItem(combinationItem: ShowBlindBoxApi.CombinationItem,boxId: String,fFTCombinationItemCount:Int,prizeMsgNum:Int) {
            //提取商品名称
            combinationItem.commodity?.name

            // 从rarity字段提取等级信息
            val rarity = combinationItem.rarity?.lowercase() ?: ""
            // Lowercasing first means the grade regex captures a lowercase letter, which
            // extractRarityGrade then uppercases. A null rarity becomes empty, giving level 0 and
            // an empty grade.
            val level = extractRarityNumber(rarity)  // 提取数字部分
            val levelName = extractRarityGrade(rarity)  // 提取等级部分 (A, B, C等)
            // Only the presence of global_bonus anywhere in the rarity chooses between the two
            // reward names used in the title, top text and center type.
            if (rarity.contains("global_bonus")) {
                tvTopContentInfo?.text = "购买到第${level}个${levelName}赏，即可获得“福桃”"
                tvTitleName?.text = "福桃未开出"
                tvCenterSumType?.text = "福桃"
            }else{
                tvTopContentInfo?.text = "购买到第${level}个${levelName}赏，即可获得“福福桃”"
                tvTitleName?.text = "福福桃未开出"

                tvCenterSumType?.text = "福福桃"
            }
            // 应用描边黑色效果
            tvTitleName?.applyTextStrokeBlackEffect()

            tvCenterSumIssued?.text = "开出第${level}个${levelName}赏得"

            // Issued is the total item count minus prizeMsgNum, and surplus is the target minus
            // issued. For example, rarity global_bonus_a_5 with 8 items and prizeMsgNum 6 gives
            // level 5, grade A, 2 issued and 3 remaining.
            val haveIsssuedNum = fFTCombinationItemCount-prizeMsgNum
            //还差几个就中奖了
            val surplus = level-haveIsssuedNum
            if (rarity.contains("global_bonus")) {
                tvBottomContentInfo?.text = "当前已开出${haveIsssuedNum}个${levelName}赏，\n再开出${surplus}个${levelName}赏即可获得福桃"
            }else{
                tvBottomContentInfo?.text = "当前已开出${haveIsssuedNum}个${levelName}赏，\n再开出${surplus}个${levelName}赏即可获得福福桃"
            }
            tvCenterHaveIssued?.text = "${haveIsssuedNum}个${levelName}赏"
        }


        /**
         * 从rarity字符串中提取数字
         * 例如: "bonus_a_1" -> 1, "bonus_b_10" -> 10
         */
        private fun extractRarityNumber(rarity: String): Int {
            return try {
                // This matches an underscore and digits at the very end of the string, so
                // bonus_b_10 gives 10. No match, or digits too large for Int under toIntOrNull,
                // yields 0.
                val regex = Regex("_(\\d+)$")
                val matchResult = regex.find(rarity)
                matchResult?.groupValues?.get(1)?.toIntOrNull() ?: 0
            } catch (e: Exception) {
                0
            }
        }

        /**
         * 从rarity字符串中提取等级
         * 例如: "bonus_a_1" -> "A", "bonus_b_10" -> "B", "general_commodity_1" -> ""
         */
        private fun extractRarityGrade(rarity: String): String {
            return try {
                // 只处理bonus类型的rarity
                val regex = Regex("bonus_([a-zA-Z]+)_\\d+$")
                // Because find searches anywhere in the string, global_bonus_a_5 still matches at
                // bonus_a_5 and gives A. A rarity with no bonus_, letters and trailing digits
                // gives an empty grade.
                val matchResult = regex.find(rarity)
                matchResult?.groupValues?.get(1)?.uppercase() ?: ""
            } catch (e: Exception) {
                ""
            }
        }
    }

}

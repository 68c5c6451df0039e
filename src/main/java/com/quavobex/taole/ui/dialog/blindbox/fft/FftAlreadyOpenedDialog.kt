/*
 * Shows a dialog for a blind-box combination item that has already been opened, filling its title,
 * prize text and image from the item and then fetching who opened it. setCombinationItem is the
 * only entry point: it fills the views and, given a non-empty box id, starts a request whose
 * success handler writes the opener's masked nickname into the bottom text. The rarity string is
 * lowercased once and drives both the wording choice and the number and grade shown.
 */
package com.quavobex.taole.ui.dialog.blindbox.fft

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.request.PostRequest
import com.quavobex.taole.R
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.http.api.box.ShowOpenBoxNoteApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData

class FftAlreadyOpenedDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var combinationItem: ShowBlindBoxApi.CombinationItem? = null

        /**
         * Each view is looked up on first access, so the lookup happens only after setContentView
         * in init has inflated the layout; touching these before that would find nothing.
         */
        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val tvTitleName: TextView? by lazy { findViewById(R.id.tv_title_name) }
        private val tvTopContentInfo: TextView? by lazy { findViewById(R.id.tv_top_content_info) }
        private val ivContentImage: ImageView? by lazy { findViewById(R.id.iv_content_image) }
        private val ivContinue: ImageView? by lazy { findViewById(R.id.img_continue) }
        private val tvBottomContentInfo: TextView? by lazy { findViewById(R.id.tv_bottom_content_info) }

        /**
         * The close and continue buttons both just dismiss, so the dialog has no other outcome.
         */
        init {
            setContentView(R.layout.fft_already_opened_dialog)
            setGravity(Gravity.CENTER)

            ivClose?.setOnClickListener { dismiss() }
            ivContinue?.setOnClickListener { dismiss() }
        }

        /**
         * Returns the builder so it can be chained before show; the UI is updated right away, not
         * at show time.
         */
        fun setCombinationItem(item: ShowBlindBoxApi.CombinationItem, boxId: String) = apply {
            this.combinationItem = item
            updateUIWithCombinationItem(item, boxId)
        }

        private fun updateUIWithCombinationItem(item: ShowBlindBoxApi.CombinationItem, boxId: String) {
            val commodityName = item.commodity?.name
            // A missing rarity becomes an empty string, which yields number 0, grade "" and the
            // non-global_bonus wording.
            val rarityLowercase = item.rarity?.lowercase() ?: ""

            // Only the first SKU image path is used; a null or empty path shows the loading
            // placeholder instead of calling Glide.
            val imageUrl = item.sku?.imgPath?.firstOrNull()
            if (!imageUrl.isNullOrEmpty()) {
                GlideApp.with(context)
                    .load(imageUrl)
                    .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_10).toInt())))
                    .into(ivContentImage!!)
            } else {
                ivContentImage?.setImageResource(R.drawable.image_loading_ic)
            }

            val rarityNumber = extractRarityNumber(rarityLowercase)
            val rarityGrade = extractRarityGrade(rarityLowercase)
            // For example "global_bonus_a_3" gives number 3 and grade "A" and takes the first
            // branch; any rarity without "global_bonus" takes the second.
            if (rarityLowercase.contains("global_bonus")) {
                tvTopContentInfo?.text = "购买到第${rarityNumber}个${rarityGrade}赏，即可获得“福桃”"
                tvTitleName?.text = "福桃已开出"
            } else {
                tvTopContentInfo?.text = "购买到第${rarityNumber}个${rarityGrade}赏，即可获得“福福桃”"
                tvTitleName?.text = "福福桃已开出"
            }
            tvTitleName?.let { it.applyTextStrokeBlackEffect() }
            // With an empty box id, no request is made and the bottom text keeps its layout value.
            if (boxId.isNotEmpty()) {
                loadWinRecords(boxId, rarityNumber, rarityLowercase)
            }
        }
        /**
         * The patterns are tried in order, and the first match's last all-digit group wins;
         * "global_bonus_a_3" matches "_(\d+)$" with groups "_3" and "3", giving 3.
         */
        private fun extractRarityNumber(rarity: String): Int {
            return try {
                val patterns = listOf(
                    Regex("_(\\d+)$"),
                    Regex("([a-z])_(\\d+)$"),
                    Regex("hide_(\\d+)$")
                )

                for (pattern in patterns) {
                    val match = pattern.find(rarity)
                    if (match != null) {
                        val numberStr = match.groupValues.lastOrNull { it.matches(Regex("\\d+")) }
                        if (numberStr != null) {
                            val number = numberStr.toIntOrNull() ?: 0
                            Log.d("FftAlreadyOpenedDialog", "提取稀有度数字: $rarity -> $numberStr -> $number")
                            return number
                        }
                    }
                }

                Log.w("FftAlreadyOpenedDialog", "无法从稀有度字符串中提取数字: $rarity")
                // A rarity with no trailing underscore and digits, or an empty one, yields 0.
                0
            } catch (e: Exception) {
                Log.e("FftAlreadyOpenedDialog", "提取稀有度数字时发生异常: $rarity", e)
                0
            }
        }
        private fun extractRarityGrade(rarity: String): String {
            return try {

                // Captures the letters between "bonus_" and the trailing number, so "bonus_hide_2"
                // gives "HIDE"; with no letters there, as in "global_bonus_3", the result is "".
                val bonusPattern = Regex("bonus_([a-zA-Z]+)_\\d+$")
                val match = bonusPattern.find(rarity)
                if (match != null) {
                    return match.groupValues[1].uppercase()
                }

                ""
            } catch (e: Exception) {
                ""
            }
        }

        private fun loadWinRecords(boxId: String, rarityNumber: Int, rarity: String) {
            // The dialog's context must be a LifecycleOwner, otherwise this cast throws; the
            // request filters open records by this box and the single rarity.
            val request = EasyHttp.post(context as LifecycleOwner)
                .api(ShowOpenBoxNoteApi().setBoxId(boxId).setPrizeList(listOf(rarity))) as PostRequest
            request.request(object : OnHttpListener<HttpData<ShowOpenBoxNoteApi.PaginatedResponse>> {
                override fun onSucceed(result: HttpData<ShowOpenBoxNoteApi.PaginatedResponse>?) {
                    if (result != null) {
                        val getUserApi = result.data
                        if (getUserApi != null) {
                            // A null record list is treated as empty, so no nickname is shown.
                            val dataList: List<ShowOpenBoxNoteApi.Bean> = getUserApi.getOpenNote() ?: emptyList()
                            val paginationInfo = getUserApi.pagination

                            // 如果有记录，显示第一个用户的昵称
                            if (dataList.isNotEmpty()) {
                                // Uses the same "global_bonus" test as the title so the two texts
                                // match.
                                if(rarity.contains("global_bonus")) {
                                    tvBottomContentInfo?.text =
                                        "恭喜${dataList[0].getOpenNoteUser()?.nick?.maskSensitiveInfo() ?: ""}开出福桃！"
                                }else{
                                    tvBottomContentInfo?.text =
                                        "恭喜${dataList[0].getOpenNoteUser()?.nick?.maskSensitiveInfo() ?: ""}开出福福桃！"
                                }
                            }
                        }

                    }
                }
                // On failure nothing in the dialog changes.
                override fun onFail(e: Exception?) {
                }
            })
        }
    }
}

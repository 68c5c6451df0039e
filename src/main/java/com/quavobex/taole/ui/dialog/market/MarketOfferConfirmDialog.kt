/*
 * Builds a centered, cancelable, scale-animated dialog that asks the user to confirm a bargain
 * offer. The caller sets the nickname, the offer amount text and the avatar URL on the Builder,
 * and create() then writes them into the views. The amount is shown as a whole number followed by
 * "桃子", and the avatar is loaded circle-cropped with Glide. Each button tells the
 * OnOfferConfirmListener and then dismisses the dialog. The setters must be called before
 * create(), because the values are only read there.
 */
package com.quavobex.taole.ui.dialog.market

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick

/**
 * 议价确认弹窗
 */
class MarketOfferConfirmDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Views are looked up lazily on first access, which happens only after init has called
         * setContentView to inflate the layout.
         */
        private val ivUserAvatar: ImageView? by lazy { findViewById(R.id.iv_user_avatar) }
        private val tvUserNickname: TextView? by lazy { findViewById(R.id.tv_user_nickname) }
        private val tvOfferAmount: ShapeTextView? by lazy { findViewById(R.id.tv_offer_amount) }
        private val btnBackModify: ShapeTextView? by lazy { findViewById(R.id.btn_back_modify) }
        private val btnConfirmOffer: ShapeTextView? by lazy { findViewById(R.id.btn_confirm_offer) }

        private var listener: OnOfferConfirmListener? = null
        /**
         * These hold the setter values until create() copies them into the views; the empty
         * defaults show a blank nickname and "0桃子".
         */
        private var userNickname: String = ""
        private var offerAmount: String = ""
        private var userAvatarUrl: String = ""

        init {
            setContentView(R.layout.market_offer_confirm_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            setCancelable(true)
            
            // Registers both buttons so that their taps reach onClick below.
            setOnClickListener(btnBackModify, btnConfirmOffer)
        }

        fun setUserNickname(nickname: String): Builder {
            userNickname = nickname
            return this
        }

        fun setOfferAmount(amount: String): Builder {
            offerAmount = amount
            return this
        }

        fun setUserAvatarUrl(avatarUrl: String): Builder {
            userAvatarUrl = avatarUrl
            return this
        }

        fun setOnOfferConfirmListener(listener: OnOfferConfirmListener?): Builder {
            this.listener = listener
            return this
        }

        override fun create(): BaseDialog {
            val dialog = super.create()
            tvUserNickname?.text = userNickname
            // Strips the suffix, parses the rest and truncates it toward zero; for example
            // "12.8桃子" becomes "12.8", then 12.8, then 12. Blank or non-numeric text gives null,
            // which falls back to 0.
            val amountNum = offerAmount.replace("桃子", "").trim().toDoubleOrNull()?.toInt() ?: 0
            tvOfferAmount?.text = "${amountNum}桃子"
            
            // 加载用户头像
            Glide.with(context)
                .load(userAvatarUrl)
                .placeholder(R.drawable.trade_card_def_user_ic)
                .error(R.drawable.trade_card_def_user_ic)
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .into(ivUserAvatar!!)
            
            return dialog
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.btn_back_modify -> {
                    listener?.onBackModify()
                    dismiss()
                }
                R.id.btn_confirm_offer -> {
                    // Passes offerAmount exactly as it was set, so "12.8桃子" arrives with its
                    // suffix and decimals rather than as the "12桃子" shown on screen.
                    listener?.onConfirmOffer(offerAmount)
                    dismiss()
                }
            }
        }
    }

    /**
     * 议价确认回调
     */
    interface OnOfferConfirmListener {
        /** 返回修改 */
        fun onBackModify()
        /** 确认议价 */
        fun onConfirmOffer(amount: String)
    }
}

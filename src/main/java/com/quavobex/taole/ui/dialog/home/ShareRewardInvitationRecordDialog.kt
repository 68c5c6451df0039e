/*
 * Builds a centered dialog that lists invitation records. Its init block inflates the layout,
 * makes the close icon dismiss the dialog and attaches a vertical RecyclerView to its adapter.
 */
package com.quavobex.taole.ui.dialog.home

import android.content.Context
import android.view.Gravity
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hjq.base.BaseDialog
import com.quavobex.taole.R
import com.quavobex.taole.ui.adapter.home.ShareRewardInvitationRecordAdapter

/**
 * 分享奖励邀请记录弹窗
 */
class ShareRewardInvitationRecordDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        private val ivClose : ImageView? by lazy { findViewById(R.id.iv_close) }
        private val rcvInvitationRecordList : RecyclerView? by lazy { findViewById(R.id.rcv_invitation_record_list) }

        /**
         * Created with the builder's context on first access, which happens when init assigns it
         * to the list.
         */
        private val shareRewardInvitationRecordAdapter : ShareRewardInvitationRecordAdapter by lazy {
            ShareRewardInvitationRecordAdapter(this@Builder.context)
        }
        init {
            setContentView(R.layout.share_reward_invitation_record_dialog)
            setGravity(Gravity.CENTER)

            ivClose?.setOnClickListener {
                dismiss()
            }

            rcvInvitationRecordList?.apply {
                // LinearLayoutManager defaults to a vertical, top-to-bottom list.
                layoutManager = LinearLayoutManager(this.context)
                adapter = shareRewardInvitationRecordAdapter
            }

        }

    }

}

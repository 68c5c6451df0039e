/*
 * Lists invitation records with a fixed count of 9 rows, whatever strings are set. Each row shows
 * only its layout's static content, because nothing is bound per position.
 */
package com.quavobex.taole.ui.adapter.home

import android.content.Context
import android.view.ViewGroup
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

/**
 * 邀请奖励朋友列表
 */
class ShareRewardInvitationRecordAdapter(context: Context) : AppAdapter<String>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    override fun getCount(): Int {
        return 9
    }

    inner class ViewHolder : AppViewHolder(R.layout.share_reward_invitation_record_item) {

        override fun onBindView(position: Int) {
        }
    }
}

/*
 * On a successful score-status change, reloads user info and score activity data on the given
 * activity. Failures are only logged.
 */
package com.quavobex.taole.ui.activity.home

import android.util.Log

class SignInScoreStatusListener(private val activity: TaskCenterActivity) : 
        TaskCenterActivity.OnModifyScoreStatusListener {
        
        override fun onSuccess(recordIds: List<Int>, claimStatus: Int) {
            // 修改成功后重新加载用户信息和积分活动数据
            activity. loadUserInfo()
            activity.  loadScoreActivityData()
        }

        override fun onFailure(recordIds: List<Int>, errorMessage: String) {
            Log.e("TaskCenter", "修改失败: $errorMessage")
        }
    }

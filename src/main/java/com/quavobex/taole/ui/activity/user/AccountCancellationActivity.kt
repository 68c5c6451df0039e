/*
 * Shows the account-cancellation notice and lets the user confirm cancelling their account. On
 * start, initData fetches an article by name and renders its HTML into the notice TextView. The
 * cancellation button opens a confirm dialog. Confirming shows a loading dialog and posts a cancel
 * request for the current user id. A response carrying data is logged, stored user and withdraw
 * info are cleared, and the home screen is opened, while the other button just finishes the
 * screen.
 */
package com.quavobex.taole.ui.activity.user

import android.os.Build
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.TextView

import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.user.ExecuteAccountCancelApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import com.quavobex.taole.ui.fragment.NewHomeFragment

/**
 *    desc   : 注销账号
 */
class AccountCancellationActivity : AppActivity() {
    private val cancellationButton: ShapeTextView? by lazy { findViewById(R.id.btn_account_cancellation) }
    private val tvAccountCancellationContent: TextView? by lazy { findViewById(R.id.tv_account_cancellation_content) }
    
    override fun getLayoutId(): Int = R.layout.account_cancellation_activity
    
    override fun initView() {
        // Only these two ids reach onClick, and each maps to one branch there.
        setOnClickListener(R.id.btn_account_use, R.id.btn_account_cancellation)
    }
    
    override fun initData() {
        loadAccountCancellationContentNotice()
    }
    
    @SingleClick
    override fun onClick(view: View) {
        // Any other id falls through with no action.
        when (view.id) {
            R.id.btn_account_use -> finish()
            R.id.btn_account_cancellation -> showCancellationConfirmDialog()
        }
    }
    
    /**
     * 显示注销确认对话框
     */
    private fun showCancellationConfirmDialog() {
        CommonConfirmDialog.Builder(this)
            .setAccountCancelStyle()
            .setListener(object : CommonConfirmDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    // Confirm is the only path that starts the cancel request; onCancel does
                    // nothing.
                    performAccountCancellation()
                }
                
                override fun onCancel(dialog: BaseDialog?) {
                    // 取消按钮点击后什么都不做
                }
            })
            .show()
    }
    
    /**
     * 执行账号注销
     */
    private fun performAccountCancellation() {
        // 显示加载状态
        showDialog()

        // 调用注销账号API
        val api = ExecuteAccountCancelApi()
            .setUserAccountId(Constants.getCurrentUserId())
            .setState(0)
        // showDialog above is paired with hideDialog in both onSucceed and onFail, so the loading
        // dialog closes once the request completes either way.
        EasyHttp.post(this)
            .api( api)
            .request(object : HttpCallback<HttpData<UserBaseDetailApi.Bean>>(this) {
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                    Log.d("AccountCancellation", "获取用户基础详情成功: ${result?.data}")
                    hideDialog()
                    
                    // 显示用户详细信息
                    result?.data?.let { userDetail ->
                        showUserDetailInfo(userDetail)
                        // Runs after the details are logged, so logging sees the data before
                        // stored info is cleared.
                        executeAccountCancellation(userDetail)
                    } ?: run {
                        toast("获取用户信息失败")
                    }
                }
                
                override fun onFail(e: java.lang.Exception?) {
                    Log.d("AccountCancellation", "获取用户基础详情失败: ${e?.message}")
                    hideDialog()
                    toast("获取用户信息失败，请重试")
                }
            })
    }
    
    /**
     * 显示用户详细信息
     */
    private fun showUserDetailInfo(userDetail: UserBaseDetailApi.Bean) {
        Log.d("AccountCancellation", "用户昵称: ${userDetail.nick}")
        Log.d("AccountCancellation", "用户手机: ${userDetail.telephone}")
        Log.d("AccountCancellation", "用户性别: ${userDetail.gender}")
        Log.d("AccountCancellation", "用户积分: ${userDetail.scores}")
        // A null address list is logged as 0.
        Log.d("AccountCancellation", "地址数量: ${userDetail.addresses?.size ?: 0}")
    }

    /**
     * 执行账号注销逻辑
     */
    private fun executeAccountCancellation(userDetail: UserBaseDetailApi.Bean) {
        toast("账号注销成功")
        
        // 清除用户登录信息和提现信息
        Constants.clearUserInfo()
        // Both stores are cleared before HomeActivity is started on the next step.
        Constants.clearWithdrawInfo()
        
        // 跳转到首页
        HomeActivity.start(this, NewHomeFragment::class.java)
    }
    
    /**
     * 加载账户注销内容须知
     */
    private fun loadAccountCancellationContentNotice() {
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName("APP注销账号协议"))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    // Missing data, a missing key or an empty string leaves the TextView showing
                    // its layout text.
                    result?.data?.let { data ->
                        val htmlString = data["APP注销账号协议"] as String?
                        if (!htmlString.isNullOrEmpty()) {
                            // API N and above use the flagged overload, older levels the
                            // single-argument one; the annotation silences the deprecation warning
                            // for the old call.
                            @Suppress("DEPRECATION")
                            val spannedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml(htmlString)
                            }
                            tvAccountCancellationContent?.text = spannedText
                        }
                    }
                }
                
                // On failure the notice keeps whatever text the layout gave it.
                override fun onFail(throwable: java.lang.Exception?) {
                }
            })
    }
}

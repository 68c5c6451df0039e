/*
 * Shows the personal-centre tab. showUserInfo switches between the logged-in and logged-out
 * layouts and fills them from the cached user; onResume then fetches the user, the unused coupons
 * and the unread messages, and each answer updates the cache or a badge. Clicks split into entries
 * open to everyone and entries that must first pass Constants.checkLoginStatus, which are handled
 * in onLoggedInClick. State lives in Constants and the views, and the fragment's own fields are
 * only lazy view lookups.
 */
package com.quavobex.taole.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.TitleBarFragment
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.api.user.UserMsgListApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
import com.quavobex.taole.ui.activity.user.AddressListActivity
import com.quavobex.taole.ui.activity.user.AgreementActivity
import com.quavobex.taole.ui.activity.user.CouponCenterActivity
import com.quavobex.taole.ui.activity.user.DrawRecordActivity
import com.quavobex.taole.ui.activity.user.EditProfileActivity
import com.quavobex.taole.ui.activity.user.MessageNotificationActivity
import com.quavobex.taole.ui.activity.user.MyCouponActivity
import com.quavobex.taole.ui.activity.user.PointsDetailActivity
import com.quavobex.taole.ui.activity.user.MyOrderActivity
import com.quavobex.taole.ui.activity.user.RankingListActivity
import com.quavobex.taole.ui.activity.user.SettingActivity
import com.quavobex.taole.ui.dialog.CustomerServiceDialog

/**
 * 个人中心（我的）页面：显示当前登录用户的头像、昵称、ID 和邀请码，以及订单、优惠券、积分、抽盒记录、
 * 地址、客服、协议等入口。Entries that need an account go through Constants.checkLoginStatus.
 */
class ProfileFragment : TitleBarFragment<HomeActivity>() {

    companion object {
        /**
         * Takes no arguments, since the page reads everything it shows from Constants.
         */
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }

    // 用户信息
    private val loginStateView: View? by lazy { findViewById(R.id.ll_login_state) }
    private val noLoginStateView: View? by lazy { findViewById(R.id.ll_no_login_state) }
    private val avatarView: ImageView? by lazy { findViewById(R.id.iv_profile_avatar) }
    private val nicknameView: TextView? by lazy { findViewById(R.id.tv_profile_nickname) }
    private val userIdView: TextView? by lazy { findViewById(R.id.tv_profile_user_id) }
    private val userIdCopyView: View? by lazy { findViewById(R.id.iv_profile_user_id_copy) }
    private val invitationCodeView: TextView? by lazy { findViewById(R.id.tv_invitation_code) }
    private val invitationCodeCopyView: View? by lazy { findViewById(R.id.iv_invitation_code_copy) }
    private val editView: View? by lazy { findViewById(R.id.btn_profile_edit) }

    // 标题栏按钮
    private val settingView: View? by lazy { findViewById(R.id.iv_profile_setting) }
    private val msgView: View? by lazy { findViewById(R.id.iv_profile_msg) }
    private val msgCountView: TextView? by lazy { findViewById(R.id.tv_profile_msg_count) }

    // 订单
    private val orderView: View? by lazy { findViewById(R.id.ll_profile_order) }
    private val orderPendingView: View? by lazy { findViewById(R.id.ll_profile_order_pending) }
    private val orderShippingView: View? by lazy { findViewById(R.id.ll_profile_order_shipping) }
    private val orderCompletedView: View? by lazy { findViewById(R.id.ll_profile_order_completed) }

    // 其他入口
    private val couponView: View? by lazy { findViewById(R.id.ll_profile_coupon) }
    private val couponCountView: TextView? by lazy { findViewById(R.id.tv_profile_coupon_count) }
    private val couponItemView: View? by lazy { findViewById(R.id.iv_profile_coupon_item) }
    private val pointsView: View? by lazy { findViewById(R.id.ll_profile_points) }
    private val boxRecordView: View? by lazy { findViewById(R.id.ll_profile_box_record) }
    private val addressView: View? by lazy { findViewById(R.id.ll_profile_address) }
    private val customerServiceView: View? by lazy { findViewById(R.id.ll_profile_customer_service) }
    private val agreementView: View? by lazy { findViewById(R.id.ll_profile_agreement) }
    private val rankingListItemView: View? by lazy { findViewById(R.id.iv_profile_ranking_list_item) }

    override fun getLayoutId(): Int {
        return R.layout.profile_fragment
    }

    override fun initView() {
        // Each clickable entry is registered here and told apart in onClick by identity, so a view
        // left out of this list never reaches onClick.
        setOnClickListener(
            noLoginStateView, avatarView, editView, userIdCopyView, invitationCodeCopyView,
            settingView, msgView,
            orderView, orderPendingView, orderShippingView, orderCompletedView,
            couponView, couponItemView, pointsView, boxRecordView, addressView,
            customerServiceView, agreementView, rankingListItemView
        )
    }

    override fun initData() {
        // initData fills the views once on creation, and onResume repeats this with server
        // refreshes.
        showUserInfo()
    }

    /**
     * Inverts whatever the base class returns rather than returning a fixed value.
     */
    override fun isStatusBarEnabled(): Boolean {
        // 使用状态栏
        return !super.isStatusBarEnabled()
    }

    /**
     * Every time the page comes back (tab switch, return from editing or login), the cached user is shown at
     * once and then refreshed from the server together with the counts.
     */
    override fun onResume() {
        super.onResume()
        showUserInfo()
        // When logged out no requests are sent, and showUserInfo has already hidden the badges.
        if (Constants.isUserLoggedIn()) {
            // The three requests are independent and may answer in any order; each one touches
            // only its own views.
            loadUserInfo()
            loadCouponCount()
            loadMessageCount()
        }
    }

    /**
     * 显示用户信息（登录时显示缓存的用户信息，未登录时显示登录入口）
     */
    private fun showUserInfo() {
        val loggedIn = Constants.isUserLoggedIn()
        // Both containers are switched together so that only one of them is visible.
        loginStateView?.visibility = if (loggedIn) View.VISIBLE else View.GONE
        noLoginStateView?.visibility = if (loggedIn) View.GONE else View.VISIBLE
        editView?.visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (!loggedIn) {
            // The badges are hidden here because showCount runs only after a network answer.
            avatarView?.setImageResource(R.drawable.my_avatar_placeholder_ic)
            msgCountView?.visibility = View.GONE
            couponCountView?.visibility = View.GONE
            return
        }

        val userInfo = Constants.getUserInfo()
        // A missing nickname or invitation code shows as an empty string rather than "null".
        nicknameView?.text = userInfo?.nick ?: ""
        // The cached info may not have loaded yet; the id saved at login is shown meanwhile.
        val userId = userInfo?.userAccountId ?: Constants.getCurrentUserId()
        userIdView?.text = "ID：$userId"
        invitationCodeView?.text = userInfo?.selfCode ?: ""

        avatarView?.let { imageView ->
            val avatarUrl = userInfo?.getHeadPortrait()
            // An empty URL skips Glide and sets the placeholder directly; otherwise the
            // placeholder shows while loading and on error.
            if (avatarUrl.isNullOrEmpty()) {
                imageView.setImageResource(R.drawable.my_avatar_placeholder_ic)
            } else {
                // Glide is bound to the fragment, and CenterCrop followed by CircleCrop gives a
                // filled round avatar.
                GlideApp.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.my_avatar_placeholder_ic)
                    .error(R.drawable.my_avatar_placeholder_ic)
                    .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                    .into(imageView)
            }
        }
    }

    /**
     * 加载用户基础信息，成功后缓存并刷新显示
     */
    private fun loadUserInfo() {
        // The user is fetched by the id saved at login, not by the cached info, which may be
        // missing.
        EasyHttp.post(this)
            .api(UserBaseDetailApi().setUserAccountId(Constants.getCurrentUserId()))
            .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean?>> {
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean?>?) {
                    // Only a successful answer with data replaces the cache.
                    if (result != null && result.isRequestSucceed && result.data != null) {
                        // showUserInfo runs after the save so that the views read the fresh cache.
                        Constants.saveUserInfo(result.data)
                        showUserInfo()
                    }
                }

                override fun onFail(e: Exception?) {
                    // Failures are only logged, and the cached info already shown stays.
                    Log.e("ProfileFragment", "获取用户信息失败: ${e?.message}")
                }
            })
    }

    /**
     * 加载未使用优惠券数量
     */
    private fun loadCouponCount() {
        // Unused coupons are counted on the client from the list the server returns.
        EasyHttp.post(this)
            .api(ShowCouponsApi().setUserAccountId(Constants.getCurrentUserId()))
            .request(object : OnHttpListener<HttpData<ShowCouponsApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowCouponsApi.Bean>?) {
                    // realState 0 is 未使用, as MyCouponActivity sorts them.
                    val count = result?.data?.count { it.realState == 0 } ?: 0
                    showCount(couponCountView, count)
                }

                override fun onFail(e: Exception?) {
                    // On failure the badge keeps what it showed before, because showUserInfo
                    // leaves badges alone while logged in.
                    Log.e("ProfileFragment", "获取优惠券失败: ${e?.message}")
                }
            })
    }

    /**
     * 加载未读消息数量
     */
    private fun loadMessageCount() {
        // Only unread messages are requested, so the client does no filtering.
        EasyHttp.post(this)
            .api(
                UserMsgListApi()
                    .setUserId(Constants.getCurrentUserId())
                    .setIsRead(false)  // false: 只获取未读消息
            )
            .request(object : OnHttpListener<HttpData<List<UserMsgListApi.MessageItem>>> {
                override fun onSucceed(result: HttpData<List<UserMsgListApi.MessageItem>>?) {
                    // The unread count is the size of the returned list, and a null list gives 0.
                    showCount(msgCountView, result?.data?.size ?: 0)
                }

                override fun onFail(e: Exception?) {
                    Log.e("ProfileFragment", "获取消息失败: ${e?.message}")
                }
            })
    }

    /** A count above 0 is shown (99+ beyond 99); 0 hides the badge. */
    private fun showCount(view: TextView?, count: Int) {
        // Login is checked again because the user may have logged out before the answer arrived;
        // in that case the badge is hidden whatever the count.
        if (!Constants.isUserLoggedIn() || count <= 0) {
            view?.visibility = View.GONE
            return
        }
        view?.visibility = View.VISIBLE
        // Example: 5 shows "5", and 100 shows "99+".
        view?.text = if (count > 99) "99+" else count.toString()
    }

    @SingleClick
    override fun onClick(view: View) {
        // Without an attached activity the click is dropped.
        val context = attachActivity ?: return
        when (view) {
            // This view is visible only when logged out, so it opens login directly.
            noLoginStateView -> PhoneCodeLoginActivity.start(context)
            // These five entries work without an account.
            settingView -> startActivity(Intent(context, SettingActivity::class.java))
            customerServiceView -> CustomerServiceDialog.Builder(context).show()
            agreementView -> AgreementActivity.start(context, "APP用户协议")
            rankingListItemView -> RankingListActivity.start(context)
            else -> {
                // The rest need an account: the login dialog is shown instead when logged out.
                if (!Constants.checkLoginStatus(context)) {
                    return
                }
                onLoggedInClick(context, view)
            }
        }
    }

    private fun onLoggedInClick(context: Context, view: View) {
        // Read once per click from the cache, which may be null; the branches below fall back to
        // empty text or the saved id.
        val userInfo = Constants.getUserInfo()
        when (view) {
            // Null fields are passed straight through to the editor.
            avatarView, editView -> EditProfileActivity.start(
                context, userInfo?.getHeadPortrait(), userInfo?.nick, userInfo?.gender
            )
            userIdCopyView -> copyToClipboard("用户ID", userInfo?.userAccountId ?: Constants.getCurrentUserId())
            // An empty code reaches copyToClipboard, which refuses it with a toast.
            invitationCodeCopyView -> copyToClipboard("邀请码", userInfo?.selfCode ?: "")
            msgView -> MessageNotificationActivity.start(context)
            orderView -> MyOrderActivity.start(context)
            // These three shortcuts open the order screen with all order types and a preset
            // status, while orderView opens it through start with no status given.
            orderPendingView -> MyOrderActivity.startWithTypeAndStatus(
                context, MyOrderActivity.ORDER_TYPE_ALL, MyOrderActivity.ORDER_STATUS_PENDING
            )
            orderShippingView -> MyOrderActivity.startWithTypeAndStatus(
                context, MyOrderActivity.ORDER_TYPE_ALL, MyOrderActivity.ORDER_STATUS_SHIPPING
            )
            orderCompletedView -> MyOrderActivity.startWithTypeAndStatus(
                context, MyOrderActivity.ORDER_TYPE_ALL, MyOrderActivity.ORDER_STATUS_COMPLETED
            )
            couponView -> MyCouponActivity.start(context)
            couponItemView -> CouponCenterActivity.start(context)
            pointsView -> PointsDetailActivity.start(context)
            boxRecordView -> DrawRecordActivity.start(context)
            addressView -> AddressListActivity.start(context)
        }
    }

    /**
     * 复制文本到剪贴板
     */
    private fun copyToClipboard(label: String, text: String) {
        // Blank text is refused, so the clipboard is not overwritten with nothing.
        if (text.isBlank()) {
            toast("${label}为空，无法复制")
            return
        }
        // onClick has already returned when no activity is attached, so requireContext has a
        // context on every path that reaches here.
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label becomes the clip description, and only the text itself is pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        toast("${label}已复制")
    }
}

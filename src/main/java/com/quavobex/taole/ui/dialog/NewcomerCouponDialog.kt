/*
 * Shows a newcomer coupon dialog whose list comes from two coupon endpoints. loadCouponsAndShow
 * fetches the coupons the user can still receive and, when a user id is known, the coupons the
 * user already holds. It merges them into couponList and shows the dialog once every started
 * request has reported. Tapping an unclaimed coupon claims it through AddUserCouponsApi, tapping a
 * claimed one hands it to the listener for use, and the bottom button claims all unclaimed coupons
 * one request at a time. The button's text is recomputed from couponList after changes and is also
 * what its click handler reads to decide what to do.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeButton
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.bean.NewcomerCouponBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.coupon.AddUserCouponsApi
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.NewcomerCouponAdapter

/**
 * 新人弹窗优惠券对话框
 */
class NewcomerCouponDialog {

    /**
     * Holds all dialog state: the views, couponList and the listener are set up in init, and the
     * public setters return this for chaining.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Views are looked up by id on first access, which only works after setContentView in
         * init. Each is nullable, so if the layout lacks an id the related updates do nothing.
         */
        private val closeButton: ImageView? by lazy { findViewById(R.id.iv_newcomer_close) }
        private val couponRecyclerView: RecyclerView? by lazy { findViewById(R.id.rv_newcomer_coupons) }
        private val claimAllButton: ShapeButton? by lazy { findViewById(R.id.btn_newcomer_claim_all) }
        private val noDataLayout: View? by lazy { findViewById(R.id.ll_newcomer_no_data) }

        // 优惠券数据
        private var couponAdapter: NewcomerCouponAdapter? = null
        /**
         * Single list read by the adapter, the button text and both claim paths. Claims flip
         * isClaimed on these same objects instead of replacing them, so the list and the rows stay
         * in step.
         */
        private val couponList = mutableListOf<NewcomerCouponBean>()

        // 用户信息
        private var userId: String = ""

        // 监听器
        private var listener: OnListener? = null

        /**
         * Order matters here: the layout must be set before initRecyclerView touches the lazy
         * views, and both click handlers are bound to ids from that layout.
         */
        init {
            setContentView(R.layout.newcomer_coupon_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setCancelable(true)

            // 初始化RecyclerView
            initRecyclerView()

            // 关闭按钮点击事件
            setOnClickListener(R.id.iv_newcomer_close, object : BaseDialog.OnClickListener<View> {
                // The close icon notifies the listener before dismissing, while the other closing
                // branches below dismiss first and notify afterwards.
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onClose(dialog)
                    dismiss()
                }
            })

            // 领取全部按钮点击事件
            setOnClickListener(R.id.btn_newcomer_claim_all, object : BaseDialog.OnClickListener<View> {
                // A failed login check only closes the dialog. Otherwise the branch is chosen by
                // matching the button's current text against the exact strings set in
                // updateClaimAllButtonState, so those strings must change in both places together;
                // any other text does nothing.
                override fun onClick(dialog: BaseDialog?, view: View) {
                    // 检查登录状态
                    if (!Constants.checkLoginStatus(getContext())) {
                        dismiss()
                        return
                    }
                    
                    val buttonText = claimAllButton?.text?.toString() ?: ""
                    when (buttonText) {
                        "去使用" -> {
                            ToastUtils.show("您已经领完优惠券，快去购物吧！")
                            Log.d("NewcomerCouponDialog", "点击去使用按钮，弹出toast提示")
                            dismiss()
                            listener?.onClose(dialog)
                        }
                        "立即领取" -> {
                            // Re-checks the list at tap time; with nothing left unclaimed it
                            // returns without a request and leaves the dialog open.
                            val unclaimedCoupons = couponList.filter { !it.isClaimed }
                            if (unclaimedCoupons.isEmpty()) {
                                Log.d("NewcomerCouponDialog", "点击立即领取按钮，但没有可领取的优惠券")
                                return
                            }
                            claimAllCoupons()
                        }
                        "暂无优惠券可领取" -> {
                            // The empty-state text: the button stays visible (see
                            // updateNoDataVisibility), and tapping it only closes the dialog and
                            // notifies onClose.
                            Log.d("NewcomerCouponDialog", "点击按钮：暂无优惠券可领取，不执行操作")
                            dismiss()
                            listener?.onClose(dialog)
                        }
                    }
                }
            })
        }

        /**
         * 初始化RecyclerView
         */
        private fun initRecyclerView() {
            // The adapter is created once here and reused; setCoupons and
            // processCombinedCouponData only hand it new data.
            couponAdapter = NewcomerCouponAdapter(getContext())
            couponRecyclerView?.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = couponAdapter
                overScrollMode = View.OVER_SCROLL_NEVER
            }

            // 设置优惠券点击监听
            couponAdapter?.setOnCouponClickListener(object : NewcomerCouponAdapter.OnCouponClickListener {
                // Same login gate as the claim-all button: a failed check closes the dialog
                // instead of claiming or using the coupon.
                override fun onCouponClick(position: Int, coupon: NewcomerCouponBean) {
                    // 检查登录状态
                    if (!Constants.checkLoginStatus(getContext())) {
                        dismiss()
                        return
                    }
                    handleCouponClick(position, coupon)
                }
            })
        }

        /**
         * 设置优惠券数据
         */
        fun setCoupons(coupons: List<NewcomerCouponBean>): Builder {
            // Replaces the contents rather than the list object, so couponList keeps its identity.
            // The button text and empty-state views are then refreshed from the new contents.
            couponList.clear()
            couponList.addAll(coupons)
            couponAdapter?.setData(couponList)
            updateClaimAllButtonState()
            updateNoDataVisibility()
            return this
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * 设置用户ID
         */
        fun setUserId(userId: String): Builder {
            // Only loadCouponsFromServer reads this, so it must be set before loadCouponsAndShow.
            // Claim requests ignore it and send Constants.getCurrentUserId instead.
            this.userId = userId
            return this
        }

        /**
         * 更新缺省页面的显示状态
         */
        private fun updateNoDataVisibility() {
            // Swaps the list and the empty-state layout. The button stays visible in both cases
            // because its text, set by updateClaimAllButtonState, carries the empty state.
            if (couponList.isEmpty()) {
                noDataLayout?.visibility = View.VISIBLE
                couponRecyclerView?.visibility = View.GONE
                claimAllButton?.visibility = View.VISIBLE // 按钮仍然显示，但文字改变
                Log.d("NewcomerCouponDialog", "显示缺省页面：暂无优惠券数据")
            } else {
                noDataLayout?.visibility = View.GONE
                couponRecyclerView?.visibility = View.VISIBLE
                claimAllButton?.visibility = View.VISIBLE
                Log.d("NewcomerCouponDialog", "隐藏缺省页面：有${couponList.size}张优惠券")
            }
        }

        /**
         * 从后台获取优惠券数据并显示弹窗
         */
        fun loadCouponsAndShow(): Builder {
            // 用户ID为空时仍然请求可领取优惠券接口
            if (userId.isEmpty()) {
                // An empty id is only logged. loadCouponsFromServer then falls back to
                // Constants.getCurrentUserId, and if that is empty too, only the
                // receivable-coupons request is sent.
                Log.w("NewcomerCouponDialog", "用户ID为空，但仍然请求可领取优惠券接口")
            }
            
            // 首先从后台获取优惠券数据
            loadCouponsFromServer()
            // Returns before any reply arrives. The dialog is shown later by
            // processCombinedCouponData, once every started request has succeeded or failed.
            return this
        }

        /**
         * 从服务器加载优惠券数据
         */
        private fun loadCouponsFromServer() {
            Log.d("NewcomerCouponDialog", "开始加载优惠券数据，用户ID: $userId")
            
            // 未设置用户ID时使用当前登录用户的ID
            val effectiveUserId = if (userId.isNotEmpty()) userId else Constants.getCurrentUserId()
            
            // 同时调用两个接口获取数据
            loadCouponsFromBothSources(effectiveUserId)
        }

        /**
         * 同时从两个数据源加载优惠券
         */
        private fun loadCouponsFromBothSources(userId: String) {
            // The two result holders and the counter are locals captured by every callback.
            // Whichever callback brings completedRequests up to totalRequests triggers the merge,
            // so it runs once no matter which reply comes first. Example: with a user id,
            // totalRequests is 2; the first reply raises the count to 1 and waits, and the second
            // raises it to 2 and merges.
            var receivableCoupons: List<CouponsToBeReceivedApi.CouponInfo>? = null
            var myCoupons: List<ShowCouponsApi.CouponInfo>? = null
            var completedRequests = 0
            // Must equal the number of requests actually sent below, which uses the same
            // userId.isNotEmpty() test. If the two drifted apart, the merge would never run or
            // would run before the second reply.
            val totalRequests = if (userId.isNotEmpty()) 2 else 1 // 已登录用户需要请求两个接口，未登录只需要可领取接口

            // 调用接口1：获取可领取优惠券
            val lifecycleOwner1 = getContext() as androidx.lifecycle.LifecycleOwner
            EasyHttp.post(lifecycleOwner1)
                .api(CouponsToBeReceivedApi().setUserId(userId))
                .request(object : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {
                    override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>) {
                        receivableCoupons = result.getData()
                        completedRequests++
                        Log.d("NewcomerCouponDialog", "可领取优惠券加载成功，数量: ${receivableCoupons?.size ?: 0}")
                        
                        if (completedRequests == totalRequests) {
                            // 只有在两个请求都完成后才处理数据
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }

                    // A failure still counts as completed, so the merge and show() are not
                    // blocked. The failed source's list stays null and contributes no coupons.
                    override fun onFail(e: Exception?) {
                        Log.e("NewcomerCouponDialog", "加载可领取优惠券失败: ${e?.message}")
                        completedRequests++
                        
                        if (completedRequests == totalRequests) {
                            // 即使失败也要处理数据（可能只有成功的那部分）
                            processCombinedCouponData(receivableCoupons, myCoupons)
                        }
                    }
                })

            // 调用接口2：获取我的优惠券（只有登录用户才调用）
            if (userId.isNotEmpty()) {
                val lifecycleOwner2 = getContext() as androidx.lifecycle.LifecycleOwner
                EasyHttp.post(lifecycleOwner2)
                    .api(ShowCouponsApi().setUserAccountId(userId).setState("0"))
                    .request(object : OnHttpListener<HttpData<ShowCouponsApi.Bean>> {
                        override fun onSucceed(result: HttpData<ShowCouponsApi.Bean>) {
                            val apiCoupons = result.getData()
                            // Held coupons are narrowed twice, by the state sent with the request
                            // and by this realState == 0 filter; only entries passing both reach
                            // the merge.
                            myCoupons = apiCoupons?.filter { it.realState == 0 } // 只保留realState为0的优惠券
                            completedRequests++
                            Log.d("NewcomerCouponDialog", "我的优惠券加载成功，数量: ${myCoupons?.size ?: 0}")
                            
                            if (completedRequests == totalRequests) {
                                // 只有在两个请求都完成后才处理数据
                                processCombinedCouponData(receivableCoupons, myCoupons)
                            }
                        }

                        override fun onFail(e: Exception?) {
                            Log.e("NewcomerCouponDialog", "加载我的优惠券失败: ${e?.message}")
                            completedRequests++
                            
                            if (completedRequests == totalRequests) {
                                // 即使失败也要处理数据（可能只有成功的那部分）
                                processCombinedCouponData(receivableCoupons, myCoupons)
                            }
                        }
                    })
            } else {
                Log.d("NewcomerCouponDialog", "用户未登录，跳过我的优惠券请求")
            }
        }

        /**
         * 处理合并后的优惠券数据
         */
        private fun processCombinedCouponData(
            receivableCoupons: List<CouponsToBeReceivedApi.CouponInfo>?,
            myCoupons: List<ShowCouponsApi.CouponInfo>?
        ) {
            // Builds a fresh list with receivable coupons first, marked unclaimed, followed by
            // held coupons, marked claimed. Each conversion sits in its own try, so one bad entry
            // is logged and skipped without losing the rest. Coupons that the bean reports as
            // expired are dropped from both sources.
            val allCoupons = mutableListOf<NewcomerCouponBean>()
            
            // 1. 先添加可领取的优惠券（未领取状态），过滤掉过期的
            receivableCoupons?.forEach { coupon ->
                try {
                    // Only entries whose canReceive() is true are shown. Missing fields fall back
                    // to empty strings, 0.0 amounts and the defaults 7 and 2.
                    if (coupon.canReceive()) {
                        val couponBean = NewcomerCouponBean(
                            id = coupon.id ?: "",
                            title = coupon.name ?: "",
                            description = coupon.detail ?: "",
                            amount = coupon.amount ?: 0.0,
                            minAmount = coupon.minAmount ?: 0.0,
                            isClaimed = false, // 可领取的都是未领取状态
                            validDays = coupon.effectiveDays ?: 7,
                            scope = coupon.scope ?: 2,
                            startTime = parseTime(coupon.effectiveBegin),
                            endTime = parseTime(coupon.effectiveEnd)
                        )
                        
                        if (!couponBean.isExpired()) {
                            allCoupons.add(couponBean)
                        } else {
                            Log.d("NewcomerCouponDialog", "过滤掉已过期的可领取优惠券: ${couponBean.title}, 结束时间: ${couponBean.endTime}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("NewcomerCouponDialog", "转换可领取优惠券数据失败: ${e.message}")
                }
            }
            
            // 2. 再添加我的优惠券（已领取状态），过滤掉过期的
            myCoupons?.forEach { couponInfo ->
                try {
                    val couponBean = convertMyCouponToBean(couponInfo)
                    if (couponBean != null) {
                        if (!couponBean.isExpired()) {
                            allCoupons.add(couponBean)
                        } else {
                            Log.d("NewcomerCouponDialog", "过滤掉已过期的我的优惠券: ${couponBean.title}, 结束时间: ${couponBean.endTime}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("NewcomerCouponDialog", "转换我的优惠券数据失败: ${e.message}")
                }
            }
            
            // The logged original count is the raw size of both replies, taken before the
            // canReceive, conversion and expiry filters.
            Log.d("NewcomerCouponDialog", "合并优惠券数据完成: 原始数量${(receivableCoupons?.size ?: 0) + (myCoupons?.size ?: 0)}张, 过滤后数量${allCoupons.size}张")
            
            // 如果有优惠券数据，显示弹窗
            if (allCoupons.isNotEmpty()) {
                // Both branches leave couponList, the adapter, the button text and the empty view
                // consistent; the else branch does what setCoupons would do with an empty list.
                // show() follows in either case, so the dialog appears even with no coupons.
                setCoupons(allCoupons)
            } else {
                // 即使没有优惠券，也显示弹窗（显示缺省页面）
                couponList.clear()
                couponAdapter?.setData(couponList)
                updateClaimAllButtonState()
                updateNoDataVisibility()
            }
            
            // 显示弹窗
            show()
        }

        /**
         * 转换我的优惠券为NewcomerCouponBean
         */
        private fun convertMyCouponToBean(myCoupon: ShowCouponsApi.CouponInfo): NewcomerCouponBean? {
            // Held coupons carry their amounts inside the detail's condition string, so the amount
            // and threshold are parsed from it rather than read from fields. effectiveDays arrives
            // as text and becomes 7 when it is not an integer. A null detail or any exception
            // yields null, which the caller skips.
            return try {
                val couponDetail = myCoupon.getCoupon()
                if (couponDetail != null) {
                    val amount = parseAmountFromCondition(couponDetail.condition)
                    val minAmount = parseMinAmountFromCondition(couponDetail.condition)
                    
                    NewcomerCouponBean(
                        id = couponDetail.id ?: "",
                        title = couponDetail.name ?: "",
                        description = couponDetail.detail ?: "",
                        amount = amount,
                        minAmount = minAmount,
                        isClaimed = true, // 我的优惠券都是已领取状态
                        validDays = couponDetail.effectiveDays?.toIntOrNull() ?: 7,
                        scope = couponDetail.scope ?: 2,
                        startTime = parseTime(couponDetail.effectiveBegin),
                        endTime = parseTime(couponDetail.effectiveEnd)
                    )
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e("NewcomerCouponDialog", "转换我的优惠券失败: ${e.message}")
                null
            }
        }

        /**
         * 从condition字段解析金额
         * condition格式通常为: "0.00-25.00" 表示满0.00减25.00
         * 我们取后面的数值作为抵扣金额
         */
        private fun parseAmountFromCondition(condition: String?): Double {
            // Takes the second split part, the text after the first '-', as the amount, ignoring
            // any further parts. Text that is null, lacks '-' or is not a number gives 0.0.
            // Example: "10-3.456" splits into "10" and "3.456", which rounds half-up to 3.46.
            return try {
                if (condition?.contains("-") == true) {
                    val parts = condition.split("-")
                    if (parts.size >= 2) {
                        val amountStr = parts[1]
                        val amount = amountStr.toDoubleOrNull() ?: 0.0
                        // 保留两位小数
                        java.math.BigDecimal.valueOf(amount).setScale(2, java.math.RoundingMode.HALF_UP).toDouble()
                    } else {
                        0.0
                    }
                } else {
                    0.0
                }
            } catch (e: Exception) {
                0.0
            }
        }

        /**
         * 从condition字段解析最小金额
         * condition格式通常为: "0.00-25.00" 表示满0.00减25.00
         * 我们取前面的数值作为门槛金额
         */
        private fun parseMinAmountFromCondition(condition: String?): Double {
            return try {
                if (condition?.contains("-") == true) {
                    val parts = condition.split("-")
                    if (parts.isNotEmpty()) {
                        val minAmountStr = parts[0]
                        val minAmount = minAmountStr.toDoubleOrNull() ?: 0.0
                        // 保留两位小数
                        java.math.BigDecimal.valueOf(minAmount).setScale(2, java.math.RoundingMode.HALF_UP).toDouble()
                    } else {
                        0.0
                    }
                } else {
                    0.0
                }
            } catch (e: Exception) {
                0.0
            }
        }

        /**
         * 解析时间字符串为时间戳
         */
        private fun parseTime(timeStr: String?): Long {
            // Parses "yyyy-MM-dd HH:mm:ss" text in the device's default time zone into epoch
            // milliseconds. Null, empty or unparseable input returns 0L, which is passed on to the
            // bean as the start or end time. A new SimpleDateFormat per call avoids sharing that
            // non-thread-safe class.
            if (timeStr.isNullOrEmpty()) return 0L
            return try {
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val date = sdf.parse(timeStr)
                date?.time ?: 0L
            } catch (e: Exception) {
                Log.w("NewcomerCouponDialog", "解析时间失败: $timeStr", e)
                0L
            }
        }

        /**
         * 将API返回的CouponInfo转换为NewcomerCouponBean
         */
        private fun convertToCouponBeans(apiCoupons: List<CouponsToBeReceivedApi.CouponInfo>): List<NewcomerCouponBean> {
            // Unlike the mapping in processCombinedCouponData, this one uses a fixed fallback
            // title, sets no scope, start or end time, and applies no expiry filter.
            val result = mutableListOf<NewcomerCouponBean>()
            
            apiCoupons.forEach { coupon ->
                try {
                    // 只处理可领取的优惠券
                    if (coupon.canReceive()) {
                        val couponBean = NewcomerCouponBean(
                            id = coupon.id ?: "",
                            title = coupon.name ?: "优惠券",
                            description = coupon.detail ?: "",
                            amount = coupon.amount ?: 0.0,
                            minAmount = coupon.minAmount ?: 0.0,
                            isClaimed = false, // 默认未领取
                            validDays = coupon.effectiveDays ?: 7
                        )
                        result.add(couponBean)
                    }
                } catch (e: Exception) {
                    Log.e("NewcomerCouponDialog", "转换优惠券数据失败: ${e.message}")
                }
            }
            
            return result
        }

        /**
         * 更新领取全部按钮状态
         */
        private fun updateClaimAllButtonState() {
            // Derives the button text from couponList: an empty list gives the no-coupon text, all
            // claimed gives the use text, and otherwise the claim text. Example: three coupons
            // with one still unclaimed give the claim text. The claim-all click handler matches
            // these exact strings.
            if (couponList.isEmpty()) {
                // 如果没有优惠券数据，按钮显示默认文字
                claimAllButton?.text = "暂无优惠券可领取"
                Log.d("NewcomerCouponDialog", "更新按钮状态：暂无优惠券可领取")
            } else {
                // 检查是否所有优惠券都已领取
                val unclaimedCoupons = couponList.filter { !it.isClaimed }
                if (unclaimedCoupons.isEmpty()) {
                    // 所有优惠券都已领取，显示"去使用"
                    claimAllButton?.text = "去使用"
                    Log.d("NewcomerCouponDialog", "更新按钮状态：去使用")
                } else {
                    // 还有未领取的优惠券，显示"立即领取"
                    claimAllButton?.text = "立即领取"
                    Log.d("NewcomerCouponDialog", "更新按钮状态：立即领取，未领取数量：${unclaimedCoupons.size}")
                }
            }
        }

        /**
         * 处理优惠券点击事件
         */
        private fun handleCouponClick(position: Int, coupon: NewcomerCouponBean) {
            // Dispatches on the coupon's own flag: an unclaimed coupon goes to a claim request,
            // and a claimed one goes to useCoupon.
            if (!coupon.isClaimed) {
                // 未领取状态，点击可以领取
                claimSingleCoupon(position, coupon)
            } else {
                // 已领取状态，点击可以使用
                useCoupon(coupon)
            }
        }

        /**
         * 使用优惠券
         */
        private fun useCoupon(coupon: NewcomerCouponBean) {
            Log.d("NewcomerCouponDialog", "使用优惠券: ${coupon.title}")
            // The listener is told before the dialog closes; nothing here marks the coupon as
            // used.
            listener?.onCouponUse(coupon)
            dismiss()
        }

        /**
         * 领取单个优惠券
         */
        private fun claimSingleCoupon(position: Int, coupon: NewcomerCouponBean) {
            // 检查优惠券是否已领取
            if (coupon.isClaimed) {
                // handleCouponClick already checks the flag, so this guard matters only for other
                // callers.
                Log.d("NewcomerCouponDialog", "优惠券已领取，无需重复领取: ${coupon.title}")
                return
            }

            Log.d("NewcomerCouponDialog", "开始领取优惠券: ${coupon.title}")
            
            // 获取当前日期作为领取时间
            val currentTime = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
            
            // Throws ClassCastException if the dialog's context is not a LifecycleOwner; that
            // owner is passed to EasyHttp.post. The collect time sent is today's date as
            // yyyy-MM-dd.
            val lifecycleOwner = getContext() as androidx.lifecycle.LifecycleOwner
            
            // 调用AddUserCouponsApi接口
            EasyHttp.post(lifecycleOwner)
                .api(AddUserCouponsApi()
                    .setUserAccountId(Constants.getCurrentUserId())
                    .setCouponId(coupon.id)
                    .setCollectTime(currentTime))
                .request(object : OnHttpListener<HttpData<AddUserCouponsApi.Bean>?> {
                    // The outcome depends on which id list in the reply contains this coupon's id,
                    // checked in the order success, already_received, failed. Success and
                    // already_received both mark the coupon claimed in place, refresh the row at
                    // the tapped position and recompute the button text. Only success calls
                    // onCouponClaimed. A failed, unknown or errored request leaves the coupon
                    // unclaimed, so it can be tapped again.
                    override fun onSucceed(result: HttpData<AddUserCouponsApi.Bean>?) {
                        val data = result?.getData()
                        val couponId = coupon.id
                        
                        // 检查领取结果
                        if (data != null) {
                            // 检查是否在success数组中
                            if (data.success?.contains(couponId) == true) {
                                Log.d("NewcomerCouponDialog", "领取优惠券成功: ${coupon.title}")
                                // 更新优惠券状态为已领取
                                coupon.isClaimed = true
                                // 更新适配器中的数据
                                couponAdapter?.updateCouponStatus(position, true)
                                // 更新领取全部按钮状态
                                updateClaimAllButtonState()
                                // 通知监听器
                                listener?.onCouponClaimed(coupon)
                            }
                            // 检查是否在already_received数组中
                            else if (data.already_received?.contains(couponId) == true) {
                                Log.d("NewcomerCouponDialog", "优惠券已经领取过了: ${coupon.title}")
                                // 更新优惠券状态为已领取
                                coupon.isClaimed = true
                                // 更新适配器中的数据
                                couponAdapter?.updateCouponStatus(position, true)
                                // 更新领取全部按钮状态
                                updateClaimAllButtonState()
                            }
                            // 检查是否在failed数组中
                            else if (data.failed?.contains(couponId) == true) {
                                Log.e("NewcomerCouponDialog", "领取优惠券失败: ${coupon.title}")
                            }
                            else {
                                Log.w("NewcomerCouponDialog", "未知的领取结果: ${coupon.title}")
                            }
                        } else {
                            Log.w("NewcomerCouponDialog", "未知的领取结果: ${coupon.title}")
                        }
                    }

                    override fun onFail(e: Exception?) {
                        Log.e("NewcomerCouponDialog", "领取优惠券请求失败: ${e?.message}")
                    }
                })
        }



        /**
         * 领取全部优惠券
         */
        private fun claimAllCoupons() {
            // Works on a snapshot of the coupons that are unclaimed when the button is tapped;
            // batchClaimCoupons repeats the empty check before starting.
            Log.d("NewcomerCouponDialog", "领取所有优惠券")
            // 获取未领取的优惠券
            val unclaimedCoupons = couponList.filter { !it.isClaimed }
            
            if (unclaimedCoupons.isEmpty()) {
                Log.d("NewcomerCouponDialog", "没有可领取的优惠券，关闭对话框")
            } else {
                // 调用领取接口
                batchClaimCoupons(unclaimedCoupons)
            }
        }

        /**
         * 批量领取优惠券
         */
        private fun batchClaimCoupons(coupons: List<NewcomerCouponBean>) {
            if (coupons.isEmpty()) {
                Log.d("NewcomerCouponDialog", "没有可领取的优惠券，关闭对话框")
                return
            }

            Log.d("NewcomerCouponDialog", "开始批量领取优惠券，数量: ${coupons.size}")
            
            // 顺序领取每张优惠券
            claimCouponsSequentially(coupons, 0)
        }

        /**
         * 顺序领取优惠券
         */
        private fun claimCouponsSequentially(coupons: List<NewcomerCouponBean>, currentIndex: Int) {
            // Recurses through the callbacks: each reply, success or failure, starts the request
            // for the next index, so only one claim request is in flight and each coupon is tried
            // once. Example: with three coupons, indices 0, 1 and 2 are sent in turn, and the call
            // with index 3 ends the batch. The button text is recomputed only here, after the
            // whole batch.
            if (currentIndex >= coupons.size) {
                // 所有优惠券领取完成，检查是否还有未领取的优惠券
                Log.d("NewcomerCouponDialog", "批量领取完成")
                
                // 更新领取全部按钮状态
                updateClaimAllButtonState()
                
                // 检查是否还有未领取的优惠券
                val unclaimedCoupons = couponList.filter { !it.isClaimed }
                if (unclaimedCoupons.isEmpty()) {
                    Log.d("NewcomerCouponDialog", "所有优惠券已领取完成，延迟1秒关闭对话框")
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    }, 1000)
                } else {
                    Log.d("NewcomerCouponDialog", "批量领取完成，还有 ${unclaimedCoupons.size} 张优惠券未领取，保持对话框打开")
                }
                return
            }

            val coupon = coupons[currentIndex]
            
            // 获取当前日期作为领取时间
            val currentTime = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
            
            // 调用AddUserCouponsApi接口
            val effectiveUserId = Constants.getCurrentUserId()
            val lifecycleOwner = getContext() as androidx.lifecycle.LifecycleOwner
            
            Log.d("NewcomerCouponDialog", "领取优惠券 ${currentIndex + 1}/${coupons.size}: ${coupon.title}")
            
            EasyHttp.post(lifecycleOwner)
                .api(AddUserCouponsApi()
                    .setUserAccountId(effectiveUserId)
                    .setCouponId(coupon.id)
                    .setCollectTime(currentTime))
                .request(object : OnHttpListener<HttpData<AddUserCouponsApi.Bean>?> {
                    // The row index is looked up by id in couponList, because the batch list is a
                    // filtered copy whose positions differ. With duplicate ids, the first match's
                    // row is refreshed; if no id matches, the coupon's flag is left untouched. The
                    // results are classified in the same order as in claimSingleCoupon.
                    override fun onSucceed(result: HttpData<AddUserCouponsApi.Bean>?) {
                        val data = result?.getData()
                        val couponId = coupon.id
                        
                        // 检查领取结果
                        if (data != null) {
                            // 检查是否在success数组中
                            if (data.success?.contains(couponId) == true) {
                                Log.d("NewcomerCouponDialog", "领取优惠券成功: ${coupon.title}")
                                // 更新优惠券状态为已领取
                                val couponIndex = couponList.indexOfFirst { it.id == couponId }
                                if (couponIndex != -1) {
                                    coupon.isClaimed = true
                                    couponAdapter?.updateCouponStatus(couponIndex, true)
                                }
                                // 通知监听器
                                listener?.onCouponClaimed(coupon)
                            }
                            // 检查是否在already_received数组中
                            else if (data.already_received?.contains(couponId) == true) {
                                Log.d("NewcomerCouponDialog", "优惠券已经领取过了: ${coupon.title}")
                                // 更新优惠券状态为已领取
                                val couponIndex = couponList.indexOfFirst { it.id == couponId }
                                if (couponIndex != -1) {
                                    coupon.isClaimed = true
                                    couponAdapter?.updateCouponStatus(couponIndex, true)
                                }
                            }
                            // 检查是否在failed数组中
                            else if (data.failed?.contains(couponId) == true) {
                                Log.e("NewcomerCouponDialog", "领取优惠券失败: ${coupon.title}")
                            }
                            else {
                                Log.w("NewcomerCouponDialog", "领取优惠券结果未知: ${coupon.title}")
                            }
                        } else {
                            Log.w("NewcomerCouponDialog", "领取优惠券结果未知: ${coupon.title}")
                        }
                        
                        // 继续领取下一张
                        claimCouponsSequentially(coupons, currentIndex + 1)
                    }

                    // A failed request is logged and skipped, so the rest of the batch still runs.
                    override fun onFail(e: Exception?) {
                        Log.e("NewcomerCouponDialog", "领取优惠券请求失败: ${coupon.title}, 错误: ${e?.message}")
                        // 继续领取下一张
                        claimCouponsSequentially(coupons, currentIndex + 1)
                    }
                })
        }
    }

    /**
     * 监听器接口
     */
    interface OnListener {
        /**
         * Every callback has an empty default body, so implementers override only the events they
         * need.
         */
        fun onCouponClaimed(coupon: NewcomerCouponBean) {}
        fun onAllCouponsClaimed(coupons: List<NewcomerCouponBean>) {}
        fun onCouponUse(coupon: NewcomerCouponBean) {}
        fun onClose(dialog: BaseDialog?) {}
    }
}

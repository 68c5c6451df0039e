/*
 * Shows the coupons the current user can still claim, lets the user claim one, and opens the
 * user's own coupon list. initView connects the RecyclerView to a CouponAdapter and registers this
 * activity as the adapter's click listener. initData calls loadCouponsData, which fetches coupons
 * for Constants.currentUserId, drops expired ones and switches between the list and the empty
 * view. A claim tap reaches onCouponReceive, which checks login before receiveCoupon posts the
 * claim. A success or already-received answer then triggers loadCouponsData again to refresh the
 * list.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.coupon.AddUserCouponsApi
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.CouponAdapter
import com.quavobex.taole.ui.decoration.CouponItemDecoration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CouponCenterActivity : AppActivity(), CouponAdapter.OnCouponClickListener {
    /**
     * Created in initView. Until then, the safe calls in initView and updateCouponsData do
     * nothing.
     */
    private var couponAdapter: CouponAdapter? = null
    /**
     * Lazy lookups resolve on first access, so they must not be read before the layout from
     * getLayoutId is in place.
     */
    private val myPackageView by lazy { findViewById<View>(R.id.ll_coupon_my_package) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.rv_coupon_list) }
    private val couponCenterNoData by lazy { findViewById<LinearLayout>(R.id.coupon_center_no_data) }

    override fun getLayoutId(): Int {
        return R.layout.coupon_center_activity
    }

    override fun initView() {
        // Routes taps on the my-package entry to onClick below.
        setOnClickListener(myPackageView)
        
        // 设置RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(this)
        
        // 添加自定义间距装饰器（14dp）
        val spacing = resources.getDimensionPixelSize(R.dimen.dp_14)
        // The 14dp dimension resource is converted to pixels for the item spacing.
        recyclerView?.addItemDecoration(CouponItemDecoration(spacing))
        
        couponAdapter = CouponAdapter(this)
        // The adapter calls back into onCouponReceive and onCouponUse on this activity.
        couponAdapter?.setOnCouponClickListener(this)
        recyclerView?.adapter = couponAdapter
    }

    override fun initData() {
        loadCouponsData()
    }

    /**
     * 加载优惠券数据
     */
    fun loadCouponsData() {
        // Runs on first load and again after a claim the server reports as succeeded or already
        // received.
        EasyHttp.post(this)
            .api(CouponsToBeReceivedApi().setUserId(Constants.currentUserId))
            .request(object : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {
                override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>) {
                    val apiCoupons = result.data

                    // Null and empty data both lead to the empty view.
                    if (!apiCoupons.isNullOrEmpty()) {
                        // 过滤掉已过期的优惠券
                        val validCoupons = apiCoupons.filter { coupon ->
                            !isCouponExpired(coupon)
                        }
                        
                        Log.d("CouponCenter", "原始优惠券数量: ${apiCoupons.size}, 过滤后有效数量: ${validCoupons.size}")
                        
                        // For example, if 5 coupons come back and 2 are expired, 3 are shown. If
                        // all 5 are expired, the empty view is shown instead.
                        if (validCoupons.isNotEmpty()) {
                            // 有有效优惠券数据，显示列表
                            updateCouponsData(validCoupons)
                            recyclerView?.visibility = View.VISIBLE
                            couponCenterNoData?.visibility = View.GONE
                        } else {
                            // 所有优惠券都已过期，显示空页面
                            recyclerView?.visibility = View.GONE
                            couponCenterNoData?.visibility = View.VISIBLE
                            Log.d("CouponCenter", "所有优惠券都已过期，显示空数据页面")
                        }
                    } else {
                        // 无数据，显示空页面
                        recyclerView?.visibility = View.GONE
                        couponCenterNoData?.visibility = View.VISIBLE
                        Log.d("CouponCenter", "接口返回空数据")
                    }
                }

                // The list and empty views keep whatever visibility they had before.
                override fun onFail(e: Exception) {
                    // 请求失败不做处理，不改变页面状态
                }
            })
    }

    /**
     * 更新优惠券数据到列表
     */
    private fun updateCouponsData(apiCoupons: List<CouponsToBeReceivedApi.CouponInfo>) {
        couponAdapter?.setApiData(apiCoupons)
    }

    /**
     * 检查优惠券是否已过期
     * @param apiCoupon API 返回的优惠券对象
     * @return true 表示已过期，false 表示未过期
     */
    private fun isCouponExpired(apiCoupon: CouponsToBeReceivedApi.CouponInfo): Boolean {
        // A coupon is hidden only when its end time parses and is strictly earlier than now. A
        // missing, empty or unparseable end time keeps the coupon visible.
        val effectiveEnd = apiCoupon.effectiveEnd
        if (effectiveEnd.isNullOrEmpty()) {
            // 如果没有结束时间，不过滤（视为未过期）
            Log.d("CouponCenter", "优惠券${apiCoupon.name}没有结束时间，视为未过期")
            return false
        }

        return try {
            // The end time must match this pattern exactly, date plus time to the second. Other
            // shapes reach the catch branch.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val endDate = dateFormat.parse(effectiveEnd)
            val currentDate = Date()
            
            // 如果结束时间早于当前时间，说明已过期
            val isExpired = endDate?.before(currentDate) ?: false
            Log.d("CouponCenter", "优惠券${apiCoupon.name}结束时间: $effectiveEnd, 是否过期: $isExpired")
            isExpired
        } catch (e: Exception) {
            Log.e("CouponCenter", "解析优惠券${apiCoupon.name}结束时间失败: ${e.message}")
            // 解析失败时，不过滤（视为未过期）
            false
        }
    }


    /**
     * 领取优惠券
     */
    private fun receiveCoupon(apiCoupon: CouponsToBeReceivedApi.CouponInfo) {
        // 获取当前日期，格式为 yyyy-MM-dd
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Only the day is sent as the claim time. The time of day is dropped.
        val collectTime = dateFormat.format(Date())
        
        EasyHttp.post(this)
            .api(
                AddUserCouponsApi()
                    .setUserAccountId(Constants.currentUserId)
                    .setCouponId(apiCoupon.id ?: "")
                    .setCollectTime(collectTime)
            )
            .request(object : OnHttpListener<HttpData<AddUserCouponsApi.Bean>> {
                override fun onSucceed(result: HttpData<AddUserCouponsApi.Bean>?) {
                    // 根据领取结果显示对应提示
                    val bean = result?.data
                    // Uses the same empty-string fallback as the request, so the lookups below
                    // compare the same value that was sent.
                    val couponId = apiCoupon.id ?: ""
                    
                    // The branches are checked in order, so an id found in several lists takes the
                    // first match. Only success shows a toast and reloads. Already received
                    // reloads without a toast. Failed, or an id found in no list, shows the
                    // failure toast.
                    when {
                        // 检查是否在成功列表中
                        bean?.success?.contains(couponId) == true -> {
                            toast("领取成功")
                            // 重新加载优惠券列表以更新状态
                            loadCouponsData()
                        }
                        // 检查是否已领取
                        bean?.already_received?.contains(couponId) == true -> {
                            // 重新加载列表以更新状态
                            loadCouponsData()
                        }
                        // 检查是否在失败列表中
                        bean?.failed?.contains(couponId) == true -> {
                            toast("领取失败，请稍后重试")
                        }
                        // 如果都不在，说明可能失败了
                        else -> {
                            toast("领取失败，请稍后重试")
                        }
                    }
                }

                // Network or request errors show the same message as a failed claim.
                override fun onFail(e: Exception) {
                    toast("领取失败，请稍后重试")
                }
            })
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ll_coupon_my_package -> {
                // 检查登录状态
                if (!Constants.checkLoginStatus(this)) {
                    return
                }
                
                // 我的优惠券
                MyCouponActivity.start(this)
            }
        }
    }

    companion object {
        /**
         * Entry point used to open this screen from any Context.
         */
        fun start(context: Context) {
            context.startActivity(
                android.content.Intent(context, CouponCenterActivity::class.java)
            )
        }
    }

    /**
     * Checks login before any claim request is sent, so receiveCoupon is reached only when
     * checkLoginStatus returns true.
     */
    override fun onCouponReceive(coupon: CouponsToBeReceivedApi.CouponInfo) {
        // 检查登录状态
        if (!Constants.checkLoginStatus(this)) {
            return
        }
        receiveCoupon(coupon)
    }

    /**
     * This screen takes no action for the use callback.
     */
    override fun onCouponUse(coupon: CouponAdapter.CouponInfo) {
    }
}

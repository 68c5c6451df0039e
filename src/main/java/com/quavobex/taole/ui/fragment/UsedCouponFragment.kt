/*
 * Shows used coupons in a RecyclerView backed by MyCouponAdapter inside MyCouponActivity. initView
 * wires up the list, adapter and spacing, and initData loads nothing. The owner then supplies data
 * either through setApiData, which switches between the list and the no-data layout, or through
 * useDefaultData, which fills the adapter with two fixed entries. Before initView, both calls
 * change nothing because the views and adapter are still null.
 */
package com.quavobex.taole.ui.fragment

import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quavobex.taole.R
import com.quavobex.taole.app.AppFragment
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.ui.activity.user.MyCouponActivity
import com.quavobex.taole.ui.adapter.MyCouponAdapter
import com.quavobex.taole.ui.decoration.CouponItemDecoration

class UsedCouponFragment : AppFragment<MyCouponActivity>() {

    private var recyclerView: RecyclerView? = null
    private var noDataLayout: LinearLayout? = null
    private var couponAdapter: MyCouponAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.used_coupon_fragment
    }

    override fun initView() {
        // 初始化RecyclerView
        recyclerView = findViewById(R.id.rv_coupon_list)
        noDataLayout = findViewById(R.id.ll_no_data)
        
        // 设置适配器
        recyclerView?.layoutManager = LinearLayoutManager(attachActivity)
        // attachActivity!! throws if the fragment is not attached when initView runs.
        couponAdapter = MyCouponAdapter(attachActivity!!)
        recyclerView?.adapter = couponAdapter
        
        // 设置间距装饰器
        val spacing20dp = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_10)
        recyclerView?.addItemDecoration(CouponItemDecoration(spacing20dp))

        Log.d("UsedCouponFragment", "initView完成，recyclerView: $recyclerView, noDataLayout: $noDataLayout")
    }

    override fun initData() {
    }
    
    /**
     * 设置API数据
     * @param coupons API返回的优惠券列表
     */
    fun setApiData(coupons: List<ShowCouponsApi.CouponInfo>) {
        Log.d("UsedCouponFragment", "设置优惠券数据，数量: ${coupons.size}")
        // An empty list is not passed to the adapter, so earlier items stay in it; only the list
        // is hidden and the no-data layout shown.
        if (coupons.isEmpty()) {
            // 数据为空，显示暂无数据页面
            recyclerView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
            Log.d("UsedCouponFragment", "显示空数据页面")
        } else {
            // 有数据，显示列表
            recyclerView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            couponAdapter?.setApiData(coupons)
            Log.d("UsedCouponFragment", "显示优惠券列表")
        }
    }

    companion object {
        /**
         * Takes no arguments, so no Bundle is set; data arrives only through setApiData or
         * useDefaultData.
         */
        fun newInstance(): UsedCouponFragment {
            return UsedCouponFragment()
        }
    }
    
    /**
     * 使用默认数据
     */
    fun useDefaultData() {
        // 模拟数据（两张新人大礼包）
        val coupons = mutableListOf<MyCouponAdapter.MyCouponInfo>()
        // Arguments are positional; both entries carry the 已使用 label with CouponState.USED, and
        // the amount matches the title, 500 here and 100 below.
        coupons.add(MyCouponAdapter.MyCouponInfo(
            "新人500元大礼包",
            "新人特惠满1290减500元，领取当日生效",
            "2025-02-07—2025-04-01 00:00", 500,
            "已使用", MyCouponAdapter.CouponState.USED
        ))
        coupons.add(MyCouponAdapter.MyCouponInfo(
            "新人100元大礼包",
            "新人特惠满500减100元，领取当日生效",
            "2025-02-07—2025-04-01 00:00", 100,
            "已使用", MyCouponAdapter.CouponState.USED
        ))
        // Uses setData rather than setApiData and does not touch visibility, so if the no-data
        // layout was showing, the list stays hidden.
        couponAdapter?.setData(coupons)
    }
}

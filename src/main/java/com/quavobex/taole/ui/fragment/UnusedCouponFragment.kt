/*
 * Shows coupons in a RecyclerView backed by MyCouponAdapter inside MyCouponActivity. initView
 * wires up the list, adapter and item spacing. initData loads nothing, so the list stays empty
 * until the owner calls setApiData, which switches between the list and the no-data layout. A call
 * to setApiData before initView changes nothing, because the views and adapter are still null.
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

class UnusedCouponFragment : AppFragment<MyCouponActivity>() {

    private var recyclerView: RecyclerView? = null
    private var noDataLayout: LinearLayout? = null
    private var couponAdapter: MyCouponAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.unused_coupon_fragment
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

        Log.d("UnusedCouponFragment", "initView完成，recyclerView: $recyclerView, noDataLayout: $noDataLayout")
    }

    override fun initData() {
    }
    
    /**
     * 设置API数据
     * @param coupons API返回的优惠券列表
     */
    fun setApiData(coupons: List<ShowCouponsApi.CouponInfo>) {
        Log.d("UnusedCouponFragment", "设置优惠券数据，数量: ${coupons.size}")
        // An empty list never reaches the adapter, so the adapter keeps any items it held before;
        // only visibility changes.
        if (coupons.isEmpty()) {
            // 数据为空，显示暂无数据页面
            recyclerView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
            Log.d("UnusedCouponFragment", "显示空数据页面")
        } else {
            // 有数据，显示列表
            recyclerView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            couponAdapter?.setApiData(coupons)
            Log.d("UnusedCouponFragment", "显示优惠券列表")
        }
    }

    companion object {
        /**
         * Takes no arguments, so no Bundle is set; all data arrives later through setApiData.
         */
        fun newInstance(): UnusedCouponFragment {
            return UnusedCouponFragment()
        }
    }
}

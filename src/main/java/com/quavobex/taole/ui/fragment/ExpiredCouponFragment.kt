/*
 * Shows the expired coupon list in MyCouponActivity. It can switch to a no-data layout instead.
 * initView finds the views and attaches a MyCouponAdapter with spaced items. Coupon data is pushed
 * in from outside through setApiData, or through useDefaultData for a fixed sample. Both rely on
 * initView having run; before that, the null-safe calls do nothing.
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

/**
 * 过期优惠券Fragment
 */

class ExpiredCouponFragment : AppFragment<MyCouponActivity>() {
    
    companion object {
        fun newInstance(): ExpiredCouponFragment {
            return ExpiredCouponFragment()
        }
    }
    
    private var recyclerView: androidx.recyclerview.widget.RecyclerView? = null
    private var couponAdapter: MyCouponAdapter? = null
    private var noDataLayout: LinearLayout? = null
    
    override fun getLayoutId(): Int {
        return R.layout.expired_coupon_fragment
    }

    override fun initData() {

    }

    override fun initView() {
        recyclerView = findViewById(R.id.rv_coupon_list)
        noDataLayout = findViewById(R.id.ll_no_data)
        
        // Both lines need the fragment to be attached, because the adapter constructor asserts the
        // activity is non-null.
        recyclerView?.layoutManager = LinearLayoutManager(getAttachActivity())
        couponAdapter = MyCouponAdapter(getAttachActivity()!!)
        recyclerView?.adapter = couponAdapter
        
        // 添加间距
        val spacing = resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_10)
        recyclerView?.addItemDecoration(CouponItemDecoration(spacing))
        
        Log.d("ExpiredCouponFragment", "initView完成，recyclerView: $recyclerView, noDataLayout: $noDataLayout")
    }
    
    /**
     * 设置真实的优惠券数据
     */
    fun setApiData(coupons: List<ShowCouponsApi.CouponInfo>) {

        Log.d("ExpiredCouponFragment", "设置优惠券数据，数量: ${coupons.size}")
        
        // An empty list only switches which view is visible, so the adapter keeps whatever it held
        // before. A list of, say, 3 coupons shows the list and replaces the adapter content.
        if (coupons.isEmpty()) {
            // 显示空数据页面
            recyclerView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
            Log.d("ExpiredCouponFragment", "显示空数据页面")
        } else {
            // 显示优惠券列表
            recyclerView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            couponAdapter?.setApiData(coupons)
            Log.d("ExpiredCouponFragment", "显示优惠券列表")
        }
    }
    
    /**
     * 使用硬编码数据
     */
    fun useDefaultData() {
        // Builds one coupon in the EXPIRED state worth 500. It goes through setData with the
        // adapter's own item type, not through setApiData, so the list and empty layout visibility
        // are left as they are.
        val couponList = mutableListOf<MyCouponAdapter.MyCouponInfo>()
        
        couponList.add(
            MyCouponAdapter.MyCouponInfo(
                "新人500元大礼包",
                "新人特惠满1290减500元，领取当日生效",
                "2025-02-07—2025-04-01 00:00",
                500,
                "已过期",
                MyCouponAdapter.CouponState.EXPIRED
            )
        )
        
        
        couponAdapter?.setData(couponList)
    }
}

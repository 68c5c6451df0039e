/*
 * Shows the current user's coupons on three swipeable pages (unused, used and expired), with a tab
 * strip kept in step with a ViewPager. After a post to the pager's queue, one request fetches all
 * coupons. Success and failure both lead to distributeCouponsData, which splits the list by
 * realState, sorts each group with today's coupons first and then by newest date, and pushes each
 * group into its fragment. Tab taps move the pager and page changes move the tab highlight, and
 * onDestroy detaches both links.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.hjq.base.FragmentPagerAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.app.AppFragment
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.TabAdapter
import com.quavobex.taole.ui.fragment.ExpiredCouponFragment
import com.quavobex.taole.ui.fragment.UnusedCouponFragment
import com.quavobex.taole.ui.fragment.UsedCouponFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Regex

class MyCouponActivity : AppActivity(), TabAdapter.OnTabListener, ViewPager.OnPageChangeListener {

    private val tabView: RecyclerView? by lazy { findViewById(R.id.rv_coupon_tab) }
    private val viewPager: ViewPager? by lazy { findViewById(R.id.vp_coupon_pager) }

    /**
     * Kept as fields so distributeCouponsData can hand each fragment its list directly, without
     * looking it up through the pager.
     */
    private var unusedFragment: UnusedCouponFragment? = null
    private var usedFragment: UsedCouponFragment? = null
    private var expiredFragment: ExpiredCouponFragment? = null

    private var pagerAdapter: FragmentPagerAdapter<AppFragment<*>>? = null
    private var tabAdapter: TabAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.my_coupon_activity
    }

    /**
     * Creates the adapters that initData fills with tab titles. Page order here must match the tab
     * order added there, since tab position and page index are used interchangeably.
     */
    override fun initView() {
        unusedFragment = UnusedCouponFragment.newInstance()
        usedFragment = UsedCouponFragment.newInstance()
        expiredFragment = ExpiredCouponFragment.newInstance()

        pagerAdapter = FragmentPagerAdapter(this)
        pagerAdapter!!.addFragment(unusedFragment!!, "未使用")
        pagerAdapter!!.addFragment(usedFragment!!, "已使用")
        pagerAdapter!!.addFragment(expiredFragment!!, "已过期")
        viewPager?.adapter = pagerAdapter
        // all three pages exist before the coupons arrive, else the third page's share is lost
        viewPager?.offscreenPageLimit = 2
        viewPager?.addOnPageChangeListener(this)

        tabAdapter = TabAdapter(this)
        tabView?.adapter = tabAdapter
    }

    override fun initData() {
        tabAdapter?.addItem("未使用")
        tabAdapter?.addItem("已使用")
        tabAdapter?.addItem("已过期")
        tabAdapter?.setOnTabListener(this)

        // 等待ViewPager初始化完成后加载数据
        viewPager?.post {
            // Because the call is chained on viewPager?, a missing pager means no coupon request
            // is ever made.
            loadMyCouponsData()
        }
    }

    /**
     * 加载用户优惠券数据
     */
    private fun loadMyCouponsData() {
        EasyHttp.post(this)
            .api(ShowCouponsApi().setUserAccountId(Constants.getCurrentUserId()))
            .request(object : OnHttpListener<HttpData<ShowCouponsApi.Bean>> {

                // A null or empty payload becomes an empty list, so every fragment still gets
                // setApiData and shows an empty page.
                override fun onSucceed(result: HttpData<ShowCouponsApi.Bean>) {
                    val couponData = result.data
                    if (couponData.isNullOrEmpty()) {
                        distributeCouponsData(emptyList())
                    } else {
                        distributeCouponsData(couponData)
                    }
                }

                /**
                 * 请求失败
                 *
                 * @param e 错误对象
                 */
                override fun onFail(e: Exception?) {
                    // 请求失败时也将空列表传递给Fragment
                    distributeCouponsData(emptyList())
                }
            })
    }

    /**
     * 分发优惠券数据到不同的Fragment
     * 根据realState进行分类并按日期降序排序
     *
     * @param data 优惠券列表
     */
    private fun distributeCouponsData(data: List<ShowCouponsApi.CouponInfo>) {
        Log.d("MyCouponActivity", "开始分发优惠券数据，总数量: ${data.size}")

        val unusedCoupons = mutableListOf<ShowCouponsApi.CouponInfo>()
        val usedCoupons = mutableListOf<ShowCouponsApi.CouponInfo>()
        val expiredCoupons = mutableListOf<ShowCouponsApi.CouponInfo>()

        // 根据realState分类
        data.forEach {
            // A coupon whose realState is not 0, 1 or 2 is counted in the total logged above but
            // lands on no page.
            when (it.realState) {
                0 -> {
                    unusedCoupons.add(it) // 未使用
                }

                1 -> {
                    usedCoupons.add(it) // 已使用
                }

                2 -> {
                    expiredCoupons.add(it) // 已过期
                }
                // 其他realState值不处理
            }
        }

        // 对每个分类的优惠券按日期降序排序（最新的在前）
        sortCouponsByDate(unusedCoupons)
        sortCouponsByDate(usedCoupons)
        sortCouponsByDate(expiredCoupons)

        Log.d(
            "MyCouponActivity",
            "分类结果 - 未使用: ${unusedCoupons.size}, 已使用: ${usedCoupons.size}, 已过期: ${expiredCoupons.size}"
        )

        // 设置数据到对应的Fragment
        unusedFragment?.setApiData(unusedCoupons)
        usedFragment?.setApiData(usedCoupons)
        expiredFragment?.setApiData(expiredCoupons)
    }

    /**
     * 按日期降序排序优惠券列表
     * 当日优惠券优先显示
     *
     * @param couponList 要排序的优惠券列表（直接修改原列表）
     */
    private fun sortCouponsByDate(couponList: MutableList<ShowCouponsApi.CouponInfo>) {
        // today is computed once per sort in the device's default time zone. It must have the same
        // yyyy-MM-dd shape that extractDateFromCoupon returns, since the two are compared as
        // strings.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date())

        // Plain string comparison orders dates correctly because yyyy-MM-dd is zero-padded. For
        // dates today, yesterday, an earlier day and "" the result is today, yesterday, the
        // earlier day, then "", since the empty string compares lowest and the order is
        // descending. Ties return 0 and keep their incoming order, as sortWith is stable.
        couponList.sortWith { coupon1, coupon2 ->
            val time1 = extractDateFromCoupon(coupon1)
            val time2 = extractDateFromCoupon(coupon2)

            val isToday1 = time1 == today
            val isToday2 = time2 == today

            // 如果一个是当日优惠券，另一个不是，当日优惠券排在前面
            when {
                isToday1 && !isToday2 -> -1  // coupon1是当日，排在前面
                !isToday1 && isToday2 -> 1   // coupon2是当日，排在前面
                else -> time2.compareTo(time1)  // 都是当日或都不是当日，按时间降序
            }
        }

        // 输出排序后的统计信息
        val todayCouponCount = couponList.count { coupon ->
            extractDateFromCoupon(coupon) == today
        }
        Log.d("MyCouponActivity", "优惠券排序完成，当日优惠券: ${todayCouponCount}张，总数: ${couponList.size}张")
    }

    /**
     * 从优惠券信息中提取日期（用于排序）
     * 优先使用collectTime，如果为空则使用effectiveBegin
     *
     * @param couponInfo 优惠券信息
     * @return 日期字符串（yyyy-MM-dd格式）
     */
    private fun extractDateFromCoupon(couponInfo: ShowCouponsApi.CouponInfo): String {
        // 优先使用collectTime（领取时间）
        if (!couponInfo.collectTime.isNullOrEmpty()) {
            // Only a value of exactly the yyyy-MM-dd form is returned whole. Anything else is cut
            // to its first ten characters, so a yyyy-MM-dd HH:mm:ss value gives its date part.
            try {
                // 如果collectTime已经是yyyy-MM-dd格式，直接使用
                if (couponInfo.collectTime.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
                    return couponInfo.collectTime
                }
                // 如果是其他格式（如yyyy-MM-dd HH:mm:ss），提取日期部分
                return couponInfo.collectTime.substring(0, 10)
            } catch (e: Exception) {
                Log.w("MyCouponActivity", "解析领取时间失败: ${couponInfo.collectTime}", e)
            }
            // Reached when collectTime is shorter than ten characters and substring throws.
            // effectiveBegin is then not consulted, so such a coupon sorts last.
            return ""
        }

        // 兜底方案：使用effectiveBegin（生效开始时间）
        if (!couponInfo.effectiveBegin.isNullOrEmpty()) {
            // An effectiveBegin shorter than ten characters throws here, is logged, and falls
            // through to the empty result.
            try {
                // 提取日期部分
                return couponInfo.effectiveBegin!!.substring(0, 10)
            } catch (e: Exception) {
                Log.w("MyCouponActivity", "解析生效时间失败: ${couponInfo.effectiveBegin}", e)
            }
        }

        // 如果都解析失败，返回空字符串
        return ""
    }

    /**
     * Setting currentItem makes the pager fire onPageSelected, which moves the tab highlight to
     * the same position.
     */
    override fun onTabSelected(recyclerView: RecyclerView?, position: Int): Boolean {
        viewPager?.currentItem = position
        return true
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Keeps the tab highlight in step when the user swipes rather than taps.
     */
    override fun onPageSelected(position: Int) {
        tabAdapter?.setSelectedPosition(position)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, MyCouponActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Dropping the pager's adapter and both listeners stops the views from calling back into this
     * activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewPager?.adapter = null
        viewPager?.removeOnPageChangeListener(this)
        tabAdapter?.setOnTabListener(null)
    }
}

/*
 * Shows the backpack screen: a horizontal tab strip above a container that holds one of two child
 * fragments, the unshipped and delivered blind box lists. initView sets up the tab adapter, whose
 * click handler passes the tab position to showFragment, and then opens tab 0. showFragment hides
 * the current child and shows the chosen one, creating it on first use. Each child gets a tag, so
 * copies kept by childFragmentManager are found again after recreation. onResume shows or hides
 * the title bar's right action from the user's scores, and tapping that action opens the trade
 * channel.
 */
package com.quavobex.taole.ui.fragment

import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quavobex.taole.R
import com.quavobex.taole.app.TitleBarFragment
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.market.TradeChannelActivity
import com.quavobex.taole.ui.adapter.BlindBoxStatusTabAdapter

/**
 * 背包页面Fragment
 */

class BackpackFragment : TitleBarFragment<HomeActivity>() {

    companion object {
        fun newInstance(): BackpackFragment {
            return BackpackFragment()
        }
    }
    
    // UI控件
    private val statusTabRecyclerView: RecyclerView? by lazy { findViewById(R.id.tcv_blind_box_status) }
    
    // 适配器
    private var statusTabAdapter: BlindBoxStatusTabAdapter? = null
    
    // Fragment
    private var unshippedFragment: UnshippedBlindBoxFragment? = null
    /**
     * These cache the child fragments so they are added once and afterwards only shown or hidden.
     * If null, they are looked up by tag before a new instance is made.
     */
    private var deliveredFragment: DeliveredBlindBoxFragment? = null
    private var currentFragment: Fragment? = null
    
    // 当前选中的状态
    private var currentBlindBoxStatus = 0

    override fun getLayoutId(): Int {
        return R.layout.backpack_fragment
    }

    override fun initView() {
        Log.d("BackpackFragment", "初始化背包页面视图")
        
        // 初始化状态Tab栏
        initStatusTabBar()
        
        // 默认显示未发货Fragment
        showFragment(0)
    }

    override fun initData() {
        // 加载状态Tab数据
        initStatusTabData()
    }

    /**
     * Returns the opposite of the base class setting.
     */
    override fun isStatusBarEnabled(): Boolean {
        // 使用状态栏
        return !super.isStatusBarEnabled()
    }

    override fun onResume() {
        super.onResume()
        // Missing user info or missing scores count as 0.0 and hide the right action. Any other
        // value, including a negative one, shows it.
        if ((Constants.getUserInfo()?.scores ?: 0.0) == 0.0) {
            getTitleBar()?.rightView?.visibility = View.GONE
        }else{
            getTitleBar()?.rightView?.visibility = View.VISIBLE
        }
    }

    override fun onRightClick(view: View) {
        super.onRightClick(view)


        TradeChannelActivity.start(requireContext())

    }

    /**
     * 初始化状态Tab栏
     */
    private fun initStatusTabBar() {
        statusTabRecyclerView?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            statusTabAdapter = BlindBoxStatusTabAdapter(context).apply {
                // The clicked position is used directly as the status for showFragment. Position 0
                // selects unshipped, 1 selects delivered, and any other position shows nothing.
                setOnItemClickListener { statusItem, position ->
                    Log.d("BackpackFragment", "切换盲盒状态: ${statusItem.text}, position: $position")
                    currentBlindBoxStatus = position
                    
                    // 切换Fragment
                    showFragment(position)
                }
            }
            adapter = statusTabAdapter
        }
    }
    
    /**
     * 显示对应的Fragment
     */
    private fun showFragment(status: Int) {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        // After recreation, the fragment manager may already hold children from the last instance.
        // Looking them up by tag reuses them, so a second copy is not added to the container.
        if (unshippedFragment == null) {
            unshippedFragment = fm.findFragmentByTag("unshipped") as? UnshippedBlindBoxFragment
        }
        if (deliveredFragment == null) {
            deliveredFragment = fm.findFragmentByTag("delivered") as? DeliveredBlindBoxFragment
        }
        
        // 隐藏当前Fragment
        currentFragment?.let { ft.hide(it) }
        // When nothing is current yet, as on the first call after recreation, both restored
        // children are hidden. Only the chosen one then becomes visible.
        if (currentFragment == null) {
            unshippedFragment?.let { ft.hide(it) }
            deliveredFragment?.let { ft.hide(it) }
        }
        
        // Example: showing 0 and then tapping 1 hides unshipped and adds delivered with the tag
        // "delivered". Tapping 0 again hides delivered and shows the existing unshipped fragment.
        when (status) {
            0 -> {
                // 未发货
                if (unshippedFragment == null) {
                    unshippedFragment = UnshippedBlindBoxFragment.newInstance()
                    ft.add(R.id.fl_fragment_container, unshippedFragment!!, "unshipped")
                } else {
                    ft.show(unshippedFragment!!)
                }
                currentFragment = unshippedFragment
                Log.d("BackpackFragment", "显示未发货Fragment")
            }
            
            1 -> {
                // 已提货
                if (deliveredFragment == null) {
                    deliveredFragment = DeliveredBlindBoxFragment.newInstance()
                    ft.add(R.id.fl_fragment_container, deliveredFragment!!, "delivered")
                } else {
                    ft.show(deliveredFragment!!)
                }
                currentFragment = deliveredFragment
                Log.d("BackpackFragment", "显示已提货Fragment")
            }
        }
        
        // This lets the switch commit even after state has been saved. A transaction committed
        // then may not be kept if the state is restored.
        ft.commitAllowingStateLoss()
    }
    
    /**
     * 初始化状态Tab数据
     */
    private fun initStatusTabData() {
    }

    /**
     * With these cleared, a later showFragment would find the children by tag again.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理资源
        statusTabAdapter = null
        unshippedFragment = null
        deliveredFragment = null
        currentFragment = null
    }
}

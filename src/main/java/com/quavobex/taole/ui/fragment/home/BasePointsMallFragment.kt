/*
 * Base fragment for a points-mall screen: it shows products in a three-column grid inside a
 * pull-to-refresh layout and leaves fetching, paging and item handling to subclasses. In initData
 * it first requests the score ratio, then calls the subclass's loadData whether that request
 * succeeds or fails, so calculateScorePoints uses either the fetched ratio or the default. Refresh
 * and load-more gestures arrive in onRefresh and onLoadMore and go on to the abstract
 * onRefreshData and onLoadMoreData. Subclasses then report back through updateProductList and the
 * finish helpers, which act on the shared refreshLayout.
 */
package com.quavobex.taole.ui.fragment.home

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppFragment
import com.quavobex.taole.http.api.score.ShowScoreRatioApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.home.PointsMallActivity
import com.quavobex.taole.ui.adapter.ProductItem
import com.quavobex.taole.ui.adapter.home.PointsMallAdapter

/**
 * desc   : 积分商城基础Fragment
 * 包含公共的UI组件和逻辑
 */
abstract class BasePointsMallFragment : AppFragment<PointsMallActivity>(), OnRefreshLoadMoreListener {

    /**
     * Looked up lazily on first access. If the layout has no view with this id it stays null, and
     * every refresh helper below then does nothing.
     */
    protected val refreshLayout: SmartRefreshLayout? by lazy {
        findViewById<SmartRefreshLayout>(R.id.rl_points_mall_refresh)
    }

    protected val rcvPointsMallList: RecyclerView? by lazy {
        findViewById<RecyclerView>(R.id.points_mall_list)
    }

    /**
     * Created on first access, which happens in setupItemClickListener before setupRecyclerView
     * attaches the adapter to the list.
     */
    protected val taskAdapter: PointsMallAdapter by lazy {
        PointsMallAdapter(requireContext())
    }

    // 积分比例配置（默认值，实际使用时会从接口获取）
    protected var scoreRatio: Double = 1.0

    // 需要子类实现的抽象方法
    abstract fun getMallTypeName(): String
    /**
     * Only the value 2 is handled specially when picking the score-ratio request parameter; any
     * other value takes the default branch.
     */
    abstract fun getExchangeType(): Int
    abstract fun loadData()
    abstract fun onItemClick(item: ProductItem)
    abstract fun onRefreshData()
    abstract fun onLoadMoreData()

    override fun getLayoutId(): Int {
        return R.layout.fragment_points_mall_base
    }

    override fun initView() {
        // 点击监听需在设置适配器之前注册
        setupItemClickListener()
        setupRecyclerView()
        setupRefreshLayout()
    }

    /**
     * Repeats the same listener and enable settings as setupRefreshLayout, after the base class
     * has run its own onViewCreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("BasePointsMallFragment", "onViewCreated - 重新初始化SmartRefreshLayout")
        refreshLayout?.let { layout ->
            Log.d("BasePointsMallFragment", "onViewCreated中重新设置SmartRefreshLayout")
            layout.setOnRefreshLoadMoreListener(this)
            layout.setEnableRefresh(true)
            layout.setEnableLoadMore(true)
        }
    }

    override fun initData() {
        // 先加载积分配置，然后开始加载数据
        loadScoreRatioConfig()
    }

    private fun setupRecyclerView() {
        rcvPointsMallList?.apply {
            // Three items per row.
            layoutManager = GridLayoutManager(requireContext(), 3)
            adapter = taskAdapter
        }
    }

    private fun setupRefreshLayout() {
        // 设置刷新和加载更多监听器
        Log.d("BasePointsMallFragment", "开始初始化SmartRefreshLayout")
        Log.d("BasePointsMallFragment", "refreshLayout是否为null: ${refreshLayout == null}")
        
        // If the view is missing, only an error is logged, and refresh and load-more are never
        // wired up.
        refreshLayout?.let { layout ->
            Log.d("BasePointsMallFragment", "SmartRefreshLayout实例: ${layout.javaClass.simpleName}")
            
            // 先设置监听器
            layout.setOnRefreshLoadMoreListener(this)
            
            // 然后设置功能开关
            layout.setEnableRefresh(true)
            layout.setEnableLoadMore(true)
            
            Log.d("BasePointsMallFragment", "SmartRefreshLayout配置完成")
        } ?: run {
            Log.e("BasePointsMallFragment", "refreshLayout为null，无法初始化")
        }
        
        Log.d("BasePointsMallFragment", "SmartRefreshLayout初始化完成")
    }

    /**
     * 加载积分比例配置
     */
    private fun loadScoreRatioConfig() {
        // 根据商城类型确定要获取的积分比例
        val exchangeType = getExchangeType()
        // Maps the exchange type to the request parameter. For example, exchangeType 2 gives 3,
        // while 0, 1 or any other value gives 4. The same number is sent both as an int and as its
        // string.
        val apiParam = when (exchangeType) {
            2 -> 3
            else -> 4
        }
        
        Log.d("BasePointsMallFragment", "加载积分配置: exchangeType=$exchangeType, apiParam=$apiParam")
        
        EasyHttp.post(this)
            .api(ShowScoreRatioApi().setQueryParams(apiParam, apiParam.toString()))
            .request(object : OnHttpListener<HttpData<ShowScoreRatioApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowScoreRatioApi.Bean>?) {
                    // A null result or null data leaves scoreRatio unchanged, which is 1.0 unless
                    // it was set earlier, and loadData still runs.
                    result?.data?.let { bean ->
                        scoreRatio = bean.scoreRatio
                        Log.d("BasePointsMallFragment", "积分配置加载成功: scoreRatio=$scoreRatio")
                    }
                    // 配置加载完成后开始加载数据
                    loadData()
                }

                // Failure also continues to loadData, so each initData leads to one loadData call
                // once the request finishes either way.
                override fun onFail(e: Exception) {
                    Log.e("BasePointsMallFragment", "积分配置加载失败", e)
                    // 即使配置加载失败，也使用默认值继续加载数据
                    loadData()
                }
            })
    }

    /**
     * 计算积分点数
     * @param price 商品价格
     * @return 积分点数
     */
    protected fun calculateScorePoints(price: Double): Int {
        // toInt truncates toward zero. With ratio 10.0, a price of 9.99 gives 99.9 and becomes 99.
        // With the default 1.0, the same price becomes 9.
        return (price * scoreRatio).toInt()
    }

    private fun setupItemClickListener() {
        taskAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                // A position with no item is ignored. Otherwise the item's fields are logged and
                // the item is passed to the fragment's one-argument abstract onItemClick, not to
                // this three-argument listener method.
                taskAdapter.getItem(position)?.let { item ->
                    Log.d("BasePointsMallFragment", "点击商品项:")
                    Log.d("BasePointsMallFragment", "  商品ID: ${item.id}")
                    Log.d("BasePointsMallFragment", "  订单ID: ${item.od_id}") 
                    Log.d("BasePointsMallFragment", "  订单ID数组: ${item.od.joinToString(",")}")
                    Log.d("BasePointsMallFragment", "  积分: ${item.scorePoints}")
                    Log.d("BasePointsMallFragment", "  数量: ${item.calculate_remaining_percentage}")
                    onItemClick(item)
                }
            }
        })
    }

    /**
     * 更新商品列表
     */
    protected fun updateProductList(productItems: List<ProductItem>, mallType: String) {
        // Passes the adapter a new mutable copy of the list, not the caller's list itself.
        taskAdapter.setData(productItems.toMutableList())
        taskAdapter.setMallType(mallType)
    }

    /**
     * 结束刷新
     */
    protected fun finishRefresh(success: Boolean = true) {
        // true calls the no-argument finishRefresh; false marks the refresh as failed.
        if (success) {
            refreshLayout?.finishRefresh()
        } else {
            refreshLayout?.finishRefresh(false)
        }
    }

    /**
     * 结束加载更多
     */
    protected fun finishLoadMore(success: Boolean = true) {
        refreshLayout?.finishLoadMore(success)
    }

    /**
     * 结束加载更多 - 没有更多数据
     */
    protected fun finishLoadMoreWithNoMoreData() {
        Log.d("BasePointsMallFragment", "调用finishLoadMoreWithNoMoreData()")
        // Ends the load-more and tells the layout that no further data is available.
        refreshLayout?.finishLoadMoreWithNoMoreData()
    }

    /**
     * 设置是否可以加载更多
     */
    protected fun setEnableLoadMore(enable: Boolean) {
        // Lets a subclass switch load-more on or off after initialization has enabled it.
        refreshLayout?.setEnableLoadMore(enable)
    }

    // OnRefreshLoadMoreListener 实现
    override fun onRefresh(refreshLayout: RefreshLayout) {
        Log.d("BasePointsMallFragment", "接口回调：下拉刷新")
        onRefreshData()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        Log.d("BasePointsMallFragment", "接口回调：上拉加载更多")
        onLoadMoreData()
    }
}

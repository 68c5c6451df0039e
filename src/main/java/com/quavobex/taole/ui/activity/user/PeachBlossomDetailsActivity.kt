/*
 * Shows the user's history of score changes or peach-blossom transactions on one screen, choosing
 * the mode from an int extra that initView reads into currentType. Score mode pages through
 * UserScoresApi 30 records at a time. The fields currentPage, totalPages and hasMoreData are
 * shared by the load-more listener, the request callbacks and finishRefreshOrLoadMore.
 * Peach-blossom mode fetches its whole list in one QueryPeachHistoricalRecordsApi request and
 * keeps load-more off. Both modes turn server records into PeachBlossomDetailsAdapter.PointsRecord
 * rows, set the balance label, and fall back to showEmptyData on an empty or failed response;
 * initData reads currentType, so it depends on initView having set it.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.widget.layout.WrapRecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.market.QueryPeachHistoricalRecordsApi
import com.quavobex.taole.http.api.user.UserScoresApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.PeachBlossomDetailsAdapter
import com.quavobex.taole.ui.dialog.user.PeachBlossomPointsRulesDialog
import com.quavobex.taole.utils.TextFormatUtils
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

class PeachBlossomDetailsActivity : AppActivity() {

    // 页面类型常量
    companion object {
        /**
         * Intent key under which start stores the page type; initView reads it back and uses
         * TYPE_PEACH_BLOSSOM when it is absent.
         */
        private const val EXTRA_TYPE = "extra_type"
        const val TYPE_POINTS = 0      // 积分明细
        const val TYPE_PEACH_BLOSSOM = 1  // 桃花明细

        /**
         * Called with no type, it opens the peach-blossom view. Any int is passed through
         * unchecked, and a value other than the two constants matches no branch in setupPageByType
         * or initData.
         */
        fun start(context: Context, type: Int = TYPE_PEACH_BLOSSOM) {
            val intent = Intent(context, PeachBlossomDetailsActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            context.startActivity(intent)
        }

        fun startForPoints(context: Context) {
            start(context, TYPE_POINTS)
        }

        fun startForPeachBlossom(context: Context) {
            start(context, TYPE_PEACH_BLOSSOM)
        }
    }
    //当前积分/桃花
    private val currentPointsText: TextView? by lazy { findViewById(R.id.tv_current_points) }

    /**
     * Holds the adapter and the footer row, and is hidden whenever the no-data placeholder is
     * shown.
     */
    private val rcvPeachBlossomDetails: WrapRecyclerView? by lazy { findViewById(R.id.rcv_peach_blossom_details)}

    private val rulesBtn: View? by lazy {findViewById(R.id.iv_rules)}
    //无数据时显示
    private val pointsDetailNoData: LinearLayout? by lazy { findViewById(R.id.points_detail_no_data) }

    /**
     * Created in initView; it stays null until then, so every use goes through a safe call.
     */
    private var peachBlossomDetailsAdapter: PeachBlossomDetailsAdapter? = null

    // 添加刷新相关组件
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.srl_peach_blossom_details) }

    /**
     * Footer row inflated in initView. In score mode it is shown only after the last page; in
     * peach mode it is shown once a non-empty list is displayed.
     */
    private var footerView: TextView? = null

    // 当前页面类型
    private var currentType = TYPE_PEACH_BLOSSOM

    // 分页相关变量
    private var currentPage = 1
    /**
     * Sent as the per-page size of each score request.
     */
    private val pageSize = 30
    /**
     * Page count from the last score response, compared against currentPage to set hasMoreData.
     */
    private var totalPages = 0
    /**
     * Read by onLoadMoreData before it moves to the next page, and by finishRefreshOrLoadMore to
     * decide on the footer.
     */
    private var hasMoreData = true

    override fun getLayoutId(): Int {
        return R.layout.activity_peach_blossom_details
    }

    override fun initView() {
        // 获取传入的类型参数
        currentType = intent.getIntExtra(EXTRA_TYPE, TYPE_PEACH_BLOSSOM)

        // Routes taps on the rules icon to onClick.
        setOnClickListener(rulesBtn)
        rcvPeachBlossomDetails?.layoutManager = LinearLayoutManager(this)
        peachBlossomDetailsAdapter = PeachBlossomDetailsAdapter(this)
        rcvPeachBlossomDetails?.adapter = peachBlossomDetailsAdapter

        // 添加底部提示文本
        footerView = rcvPeachBlossomDetails?.addFooterView(R.layout.peach_blossom_details_footer_item) as TextView?
        footerView?.visibility = View.GONE

        // 设置下拉刷新和上拉加载
        setupRefreshLayout()

        // 根据页面类型设置不同的UI配置
        setupPageByType()
    }

    /**
     * 设置下拉刷新和上拉加载
     */
    private fun setupRefreshLayout() {
        // 设置刷新和加载监听器
        refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            // Fired by a pull-down gesture on the refresh layout.
            override fun onRefresh(refreshLayout: RefreshLayout) {
                Log.d("PeachBlossomDetails", "下拉刷新")
                onRefreshData()
            }

            // Fired when the list is scrolled to the bottom while load-more is enabled.
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                Log.d("PeachBlossomDetails", "上拉加载更多")
                onLoadMoreData()
            }
        })
    }

    /**
     * 刷新数据
     */
    private fun onRefreshData() {
        // Peach mode has no paging, so a refresh simply repeats the full request. Score mode first
        // rewinds to page 1 and turns load-more back on, because earlier end-of-data handling may
        // have switched it off.
        when (currentType) {
            TYPE_PEACH_BLOSSOM -> loadTransactionRecords()
            TYPE_POINTS -> {
                currentPage = 1
                hasMoreData = true
                refreshLayout?.resetNoMoreData()
                refreshLayout?.setEnableLoadMore(true)
                loadScoreRecords()
            }
        }
    }

    /**
     * 加载更多数据
     */
    private fun onLoadMoreData() {
        when (currentType) {
            TYPE_POINTS -> {
                // hasMoreData comes from the previous response, so the last page is detected
                // without sending another request.
                if (!hasMoreData) {
                    // 没有更多数据，显示footerView并禁用加载更多
                    footerView?.visibility = View.VISIBLE
                    refreshLayout?.setEnableLoadMore(false)
                    refreshLayout?.finishLoadMore()
                    Log.d("PeachBlossomDetails", "没有更多数据，显示footerView并禁用加载更多")
                    return
                }
                // Incremented before the request is sent, and loadScoreRecords rolls it back on
                // failure. Example: after page 2 of 3 has loaded, this moves to 3.
                currentPage++
                loadScoreRecords()
            }
            else -> {
                // 非积分明细无分页，直接结束
                refreshLayout?.finishLoadMore()
            }
        }
    }

    /**
     * 根据页面类型设置不同的UI和功能
     */
    private fun setupPageByType() {
        // Sets the title text and whether load-more is allowed. The data itself is loaded
        // separately in initData.
        when (currentType) {
            TYPE_POINTS -> {

                Log.d("PeachBlossomDetails", "当前页面类型：积分明细")
                titleBar?.title = "积分明细"
                // 启用分页
                refreshLayout?.setEnableLoadMore(true)
                // 重置分页参数
                currentPage = 1
                hasMoreData = true
            }
            TYPE_PEACH_BLOSSOM -> {
                Log.d("PeachBlossomDetails", "当前页面类型：桃花明细")
                titleBar?.title = "桃花明细"
                // 桃花明细禁用分页加载
                refreshLayout?.setEnableLoadMore(false)
            }
        }
    }

    /**
     * Only the first load happens here; later pull refreshes go through onRefreshData.
     */
    override fun initData() {
        // 根据页面类型加载不同的数据
        when (currentType) {
            TYPE_POINTS -> loadScoreRecords()
            TYPE_PEACH_BLOSSOM -> loadTransactionRecords()
        }
    }

    /**
     * 点击事件
     */
    @SingleClick
    override fun onClick(view: View) {
        // The rules type is 0 in score mode and 1 otherwise, the same values as TYPE_POINTS and
        // TYPE_PEACH_BLOSSOM.
        when(view.id) {
            R.id.iv_rules -> {
                // 根据页面类型显示不同的规则对话框
                PeachBlossomPointsRulesDialog.Builder(context)
                    .setRulesType(if (currentType == TYPE_POINTS) 0 else 1)
                    .show()
            }
        }
    }



    /**
     * 加载用户积分明细记录
     */
    private fun loadScoreRecords() {
        // Used both for the first page and for every load-more page.
        Log.d("PeachBlossomDetails", "加载积分记录: 页码=$currentPage")
        // 只在第一页显示加载弹窗
        if (currentPage == 1) {
            // Later pages show the load-more footer spinner instead, but hideDialog is still
            // called in both callbacks.
            showDialog()
        }

        // The request is bound to this activity's lifecycle.
        EasyHttp.post(this)
            .api(UserScoresApi()
                .setUserAccountId(Constants.currentUserId)
                .setPage(currentPage)
                .setPerPage(pageSize))
            .request(object : OnHttpListener<HttpData<UserScoresApi.Bean>> {
                override fun onSucceed(result: HttpData<UserScoresApi.Bean>?) {
                    // Closes the first-page dialog before the result is checked.
                    hideDialog()
                    result?.let { httpData ->
                        if (httpData.isRequestSucceed()) {
                            // 处理积分明细数据
                            updateScoreRecords(httpData.data)
                        } else {
                            Log.d("PeachBlossomDetails", "请求失败: ${httpData.message}")
                            // 请求失败时结束刷新状态
                            finishRefreshOrLoadMore(currentPage == 1)
                            // A failed first page shows the empty state. A failed later page
                            // undoes the increment from onLoadMoreData so the next load-more asks
                            // for the same page; for example, if page 3 fails, currentPage goes
                            // back to 2.
                            if (currentPage == 1) {
                                showEmptyData()
                            } else {
                                currentPage--
                            }
                        }
                    }
                }

                // Covers transport errors, as opposed to a server reply that reports failure.
                override fun onFail(e: Exception?) {
                    Log.d("PeachBlossomDetails", "网络请求失败: ${e?.message}")
                    hideDialog()
                    // 网络请求失败时结束刷新状态
                    finishRefreshOrLoadMore(currentPage == 1)
                    if (currentPage == 1) {
                        showEmptyData()
                    } else {
                        currentPage--
                    }
                }
            })
    }

    /**
     * 更新积分明细记录
     */
    private fun updateScoreRecords(scoresData: UserScoresApi.Bean?) {   
        // The record list and pagination block may each be null; both cases are handled below.
        val scoreRecords = scoresData?.scoreNote

        // 解析分页信息
        val paginationInfo = scoresData?.pagination
        Log.d("PeachBlossomDetails", "更新积分记录: 数据大小=${scoreRecords?.size ?: 0}")
        Log.d("PeachBlossomDetails", "分页信息: 当前页=${paginationInfo?.page}, 总页数=${paginationInfo?.pages}, 总记录数=${paginationInfo?.total}")

        // 更新分页信息
        totalPages = paginationInfo?.pages ?: 0
        // Example: currentPage 2 with 3 pages gives true, and currentPage 3 gives false. A missing
        // pagination block makes totalPages 0, so hasMoreData becomes false.
        hasMoreData = currentPage < totalPages

        // An empty later page forces hasMoreData to false, so finishRefreshOrLoadMore shows the
        // footer and turns load-more off.
        if (scoreRecords.isNullOrEmpty()) {
            if (currentPage == 1) {
                showEmptyData()
            } else {
                // 没有更多数据，禁用加载更多
                hasMoreData = false
            }
            // 结束刷新/加载状态
            finishRefreshOrLoadMore(currentPage == 1)
            return
        }

        // 显示列表
        pointsDetailNoData?.visibility = View.GONE
        rcvPeachBlossomDetails?.visibility = View.VISIBLE
        // Hides any footer left over from an earlier end-of-data state while more pages may still
        // come.
        footerView?.visibility = View.GONE

        // 更新当前积分（从最新的记录中获取）
        if (currentPage == 1) {
            // The balance comes from afterScore of the first record on page 1, treated as the
            // newest record. Later pages leave the label unchanged.
            val latestRecord = scoreRecords.firstOrNull()
            if (latestRecord != null) {
                val currentScore = TextFormatUtils.formatScores(latestRecord.afterScore?.toDouble())
                val currentText = when (currentType) {
                    TYPE_POINTS -> "当前积分：$currentScore"
                    TYPE_PEACH_BLOSSOM -> "当前桃花：$currentScore"  // 桃花金额显示
                    else -> "当前积分：$currentScore"
                }
                currentPointsText?.text = currentText
            }
        }

        // 转换数据格式
        val displayRecords = scoreRecords.map { record ->
            val dateTime = formatDateTime(record.operateTime)
            // A missing or unparseable amount becomes 0, and 0 counts as not positive.
            val operateScore = record.operateScore?.toFloatOrNull() ?: 0f
            // An exact match on this reason text overrides the sign of operateScore.
            val isPositive = if (record.reason == "积分兑换") {
                false  // 积分兑换时必定为负数
            } else {
                operateScore > 0  // 其他情况按正负判断
            }
            // toInt drops the fraction before abs is applied, so -12.7 is shown as 12.
            val amount = abs(operateScore.toInt()) // 取绝对值显示
            val description = record.reason ?: ""

            // Score rows pass -1 as the order type, where peach rows pass order_type.
            PeachBlossomDetailsAdapter.PointsRecord(
                description,
                dateTime,
                amount,
                isPositive,
                -1
            )
        }

        // 根据当前页更新数据
        if (currentPage == 1) {
            // 第一页，替换所有数据
            peachBlossomDetailsAdapter?.setData(displayRecords.toMutableList())
        } else {
            // 加载更多，追加数据
            val currentData = peachBlossomDetailsAdapter?.data?.toMutableList() ?: mutableListOf()
            currentData.addAll(displayRecords)
            peachBlossomDetailsAdapter?.setData(currentData)
        }

        // 结束刷新/加载状态
        finishRefreshOrLoadMore(currentPage == 1)
    }

    /**
     * 格式化日期时间
     */
    private fun formatDateTime(dateTime: String?): String {
        // Returns an empty string for null, empty or unparseable input, and also when parse yields
        // null.
        if (dateTime.isNullOrEmpty()) return ""
        
        try {
            // New formatters are built on each call. Only the date part of the input is kept,
            // written slash-separated, and the time is dropped.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val outputFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            val date = inputFormat.parse(dateTime)
            return outputFormat.format(date ?: return "")
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * 加载桃花记录
     */
    private fun loadTransactionRecords() {
        Log.d("PeachBlossomDetails", "加载桃花记录")
        showDialog()
        // Casts the context to LifecycleOwner so that the request is tied to this screen.
        EasyHttp.post(context as LifecycleOwner)
            .api(QueryPeachHistoricalRecordsApi()
                .setCurrencyType("b")) // 查询桃花流水
            .request(object : OnHttpListener<HttpData<QueryPeachHistoricalRecordsApi.Bean>> {
                
                // Replaces the whole list; this mode has no pages to merge.
                override fun onSucceed(result: HttpData<QueryPeachHistoricalRecordsApi.Bean>?) {
                    hideDialog()
                    result?.let { httpData ->
                        if (httpData.isRequestSucceed()) {
                            // 处理桃花流水数据
                            updateTransactionRecords(httpData.data)
                        } else {
                            showEmptyData()
                        }
                    }
                    // Runs after every success callback, including a null result, because this
                    // mode only uses pull refresh and never load-more.
                    refreshLayout?.finishRefresh()
                }

                override fun onFail(e: Exception?) {
                    // Closes the loading dialog even when the request fails.
                    hideDialog()
                    showEmptyData()
                    refreshLayout?.finishRefresh()

                }
            })
    }

    /**
     * 更新桃花记录
     */
    private fun updateTransactionRecords(transactionData: QueryPeachHistoricalRecordsApi.Bean?) {
        // An empty transaction list is handled the same way as a missing body.
        if (transactionData == null || transactionData.peach_refill_order_list.isEmpty()) {
            showEmptyData()
            return
        }

        // 显示列表
        pointsDetailNoData?.visibility = View.GONE
        rcvPeachBlossomDetails?.visibility = View.VISIBLE
        // 桃花明细显示footerView
        footerView?.visibility = View.VISIBLE

        // 更新当前桃花金额
        val currentPeach = transactionData.current_currency
        // current_currency is shown as received, without the formatting used for the score
        // balance.
        currentPointsText?.text = "当前桃花：$currentPeach"

        // 转换data数据格式
        val displayRecords = transactionData.peach_refill_order_list.map { transaction ->
            val dateTime = formatDateTime(transaction.order_time)
            // order_type 为 1 或 8 时为正数，其余为负数
            val isPositive = transaction.order_type == 1 || transaction.order_type == 8
            // actual_peach is passed through unchanged as the row amount.
            val amount = transaction.actual_peach
            // 优先显示备注，没有备注时显示支付方式
            val description = (if (!TextUtils.isEmpty(transaction.remark)) transaction.remark else transaction.pay_way).toString()

            PeachBlossomDetailsAdapter.PointsRecord(
                description,
                dateTime,
                amount,
                isPositive,
                transaction.order_type // 传入订单类型
            )
        }

        // Replaces all rows on every successful load.
        peachBlossomDetailsAdapter?.setData(displayRecords.toMutableList())
    }

    /**
     * 显示空数据状态
     */
    private fun showEmptyData() {
        
        // Swaps the list for the placeholder.
        pointsDetailNoData?.visibility = View.VISIBLE
        rcvPeachBlossomDetails?.visibility = View.GONE
        
        // 根据页面类型设置不同的footerView显示逻辑
        when (currentType) {
            TYPE_POINTS -> {
                // 积分明细：没有数据时隐藏footerView
                footerView?.visibility = View.GONE
                Log.d("PeachBlossomDetails", "积分明细显示空数据状态，隐藏footerView")
            }
            else -> {
                // 桃花明细：没有数据时隐藏footerView
                footerView?.visibility = View.GONE
                Log.d("PeachBlossomDetails", "桃花明细显示空数据状态，隐藏footerView")
            }
        }
        
        // 根据页面类型显示默认值
        val currentText = when (currentType) {
            // Resets the balance label so that it does not keep a value from an earlier load.
            TYPE_POINTS -> "当前积分：0"
            TYPE_PEACH_BLOSSOM -> "当前桃花：0"
            else -> "当前积分：0"
        }
        currentPointsText?.text = currentText
    }

    /**
     * 结束刷新或加载更多状态
     * @param isRefresh 是否是刷新状态，true=刷新，false=加载更多
     */
    private fun finishRefreshOrLoadMore(isRefresh: Boolean) {
        // Callers pass currentPage == 1, so a failed or empty first page also goes down the
        // refresh path.
        if (isRefresh) {
            // 刷新状态
            refreshLayout?.finishRefresh()
            // 刷新时检查当前页面类型来决定footerView显示逻辑
            if (currentType == TYPE_POINTS) {
                // 积分明细：刷新时隐藏footerView并启用加载更多
                footerView?.visibility = View.GONE
                // Turns load-more back on after a first-page load, in case an earlier end-of-data
                // state disabled it.
                refreshLayout?.setEnableLoadMore(true)
            } else {
                // 桃花明细：刷新时禁用加载更多
                refreshLayout?.setEnableLoadMore(false)
            }
        } else {
            // 加载更多状态
            refreshLayout?.finishLoadMore()

            // 检查是否还有更多数据
            if (hasMoreData) {
                // More pages remain, so the footer stays hidden and scrolling can trigger the next
                // page.
                footerView?.visibility = View.GONE
                refreshLayout?.setEnableLoadMore(true)
            } else {
                // No more pages remain, so the footer is shown and load-more stops until the next
                // pull refresh turns it back on.
                footerView?.visibility = View.VISIBLE
                refreshLayout?.setEnableLoadMore(false)
                Log.d("PeachBlossomDetails", "显示footerView并禁用加载更多 - 没有更多数据")
            }
        }
    }

}

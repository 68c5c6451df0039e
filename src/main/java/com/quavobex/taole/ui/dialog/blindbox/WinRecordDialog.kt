/*
 * Shows a bottom-anchored dialog listing the win records of one box, fetched page by page from
 * ShowOpenBoxNoteApi, with pull-to-refresh and load-more. The Builder's constructor inflates the
 * layout, sizes the dialog and wires the list, the refresh layout and the close button. Setting a
 * box id starts the first page load. Later refresh and load-more gestures call back into
 * loadWinRecords, which shares currentPage, totalPages and recordList with its success and failure
 * handlers. Each response is converted to WinRecordBean, pushed to the adapter, and used to switch
 * between the list and the empty layout before the refresh indicator is finished.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.bean.WinRecordBean
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.http.api.box.ShowOpenBoxNoteApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.WinRecordDialogAdapter
import com.quavobex.taole.ui.decoration.WinRecordItemDecoration

/**
 * Holds no state of its own and only groups the Builder with the OnListener callback interface.
 */
class WinRecordDialog {
    /**
     * The Builder is its own refresh and load-more listener, so both gestures come back through
     * onRefresh and onLoadMore below.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context), OnRefreshLoadMoreListener {
        /**
         * Views are looked up lazily from the content view, so they resolve only after
         * setContentView in init has run.
         */
        private val titleTextView by lazy { findViewById<ShapeTextView>(R.id.tv_win_record_title) }
        private val closeImageView by lazy { findViewById<ImageView>(R.id.iv_close) }
        private val refreshLayout by lazy { findViewById<SmartRefreshLayout>(R.id.rl_win_record_refresh) }
        private val recordRecyclerView by lazy { findViewById<RecyclerView>(R.id.rv_win_records) }
        private val noDataLayout by lazy { findViewById<View>(R.id.win_record_no_data) }

        private var listener: OnListener? = null
        private var recordAdapter: WinRecordDialogAdapter? = null
        private var boxId: String? = null
        private var prizeList: Array<String>? = null

        // 数据管理
        private val recordList = mutableListOf<WinRecordBean>()

        // 分页相关
        private var currentPage = 1
        /**
         * Starts at 1, so a load-more before any successful response stops at once, because
         * currentPage 1 is already >= 1.
         */
        private var totalPages = 1
        /**
         * Set when a load-more request starts and cleared when that request returns with data or
         * fails.
         */
        private var isLoadingMore = false

        companion object {
            private const val TAG = "WinRecordDialog"
        }

        init {
            setContentView(R.layout.win_record_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)

            // 允许点击外部区域关闭弹窗
            setCancelable(true)

            // 设置对话框尺寸
            val metrics = context.resources.displayMetrics
            setWidth(metrics.widthPixels)
            // 设置弹窗高度为屏幕高度的70%
            setHeight((metrics.heightPixels * 0.7).toInt())

            // 初始化RecyclerView
            initRecyclerView()

            // 初始化下拉刷新
            initRefreshLayout()

            // 添加关闭按钮点击事件
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                // The listener is told before dismiss; with no listener set, the click only closes
                // the dialog.
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onClose(dialog)
                    dismiss()
                }
            })

            // Applies the stroke to the layout's default title text; setTitle applies it again
            // after changing the text.
            titleTextView?.applyTextStrokeBlackEffect()
        }

        /**
         * 初始化RecyclerView
         */
        private fun initRecyclerView() {
            // The adapter is created once here and later refilled through setData with recordList.
            recordAdapter = WinRecordDialogAdapter(context)
            recordRecyclerView?.apply {
                layoutManager = LinearLayoutManager(context)
                // Converts the dp_8 dimension into pixels for the spacing between items.
                val spacing = resources.getDimensionPixelSize(R.dimen.dp_8)
                addItemDecoration(
                    WinRecordItemDecoration(
                        itemSpacing = spacing
                    )
                )
                adapter = recordAdapter
                overScrollMode = View.OVER_SCROLL_NEVER
            }

            // Forwards only the record to the outer listener and drops the adapter position.
            recordAdapter?.setOnRecordClickListener(object : WinRecordDialogAdapter.OnRecordClickListener {
                override fun onRecordItemClick(position: Int, record: WinRecordBean) {
                    listener?.onRecordItemClick(record)
                }
            })
        }

        /**
         * 初始化下拉刷新
         */
        private fun initRefreshLayout() {
            // Both gestures are enabled; which one fired decides the isRefresh flag passed to
            // loadWinRecords.
            refreshLayout?.setOnRefreshLoadMoreListener(this)
            refreshLayout?.setEnableRefresh(true)
            refreshLayout?.setEnableLoadMore(true)
        }

        /**
         * Starts a refresh load immediately, so the dialog's context must already be usable as a
         * LifecycleOwner when this is called.
         */
        fun setBoxId(boxId: String?): Builder {
            this.boxId = boxId
            loadWinRecords()
            return this
        }

        /**
         * Behaves like setBoxId, and also stores prizeList before the load starts.
         */
        fun setBoxIdAndPrizeList(boxId: String?, prizeList: Array<String>?): Builder {
            this.boxId = boxId
            this.prizeList = prizeList
            loadWinRecords()
            return this
        }

        fun setTitle(title: String): Builder {
            titleTextView?.text = title
            // 应用黑色描边效果
            titleTextView?.applyTextStrokeBlackEffect()
            return this
        }

        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }


        /**
         * 加载获奖记录（支持分页）
         * @param isRefresh 是否为刷新模式（true=刷新，false=加载更多）
         */
        private fun loadWinRecords(isRefresh: Boolean = true) {
            // 如果没有boxId，不进行网络请求
            if (boxId.isNullOrEmpty()) {
                // With a null or empty id, no request is sent, the empty layout is shown and the
                // pending refresh or load-more indicator is closed.
                Log.d("ddddd", "盲盒ID为空，无法加载获奖记录")
                showNoDataState()
                finishRefreshOrLoadMore(isRefresh)
                return
            }

            // 分页逻辑处理
            if (isRefresh) {
                // 刷新模式：重置到第1页
                currentPage = 1
            } else {
                // 加载更多模式：检查是否还有更多数据
                if (currentPage >= totalPages) {
                    // Example: with currentPage 3 and totalPages 3, no request is made and the
                    // footer switches to its no-more-data state.
                    Log.d("ddddd", "已经是最后一页，无更多数据")
                    refreshLayout?.finishLoadMoreWithNoMoreData()
                    return
                }
                // 增加页码
                currentPage++
                isLoadingMore = true
            }

            // By this point currentPage has already been advanced for a load-more; onFail rolls it
            // back.
            Log.d("ddddd", "开始加载获奖记录，盲盒ID: $boxId, 页码: $currentPage, 是否刷新: $isRefresh")

            // The cast requires the dialog's context to implement LifecycleOwner; EasyHttp binds
            // the request to that lifecycle.
            val lifecycleOwner = context as LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(
                    ShowOpenBoxNoteApi()
                        .setBoxId(this@Builder.boxId)
                        .setPage(currentPage)
                        .setPerPage(30)
                )
                .request(object : OnHttpListener<HttpData<ShowOpenBoxNoteApi.PaginatedResponse>> {
                    // Runs with the isRefresh captured from this call, so a refresh and a
                    // load-more that overlap each apply their own branch.
                    override fun onSucceed(result: HttpData<ShowOpenBoxNoteApi.PaginatedResponse>?) {
                        val data = result?.data
                        if (data != null) {
                            // 提取openNote列表
                            val apiRecords = data.getOpenNote() ?: emptyList<ShowOpenBoxNoteApi.Bean>()

                            // 更新总页数
                            totalPages = data.pagination?.pages ?: 1

                            // 将API数据转换为WinRecordBean列表
                            val newWinRecords = convertApiDataToWinRecords(apiRecords)

                            // A refresh discards every earlier page; a load-more keeps them and
                            // appends this page.
                            if (isRefresh) {
                                // 刷新模式：清空现有数据，添加新数据
                                recordList.clear()
                                recordList.addAll(newWinRecords)
                            } else {
                                // 加载更多模式：添加新数据到末尾
                                recordList.addAll(newWinRecords)
                                // 重置加载状态
                                isLoadingMore = false
                            }

                            // 更新适配器
                            recordAdapter?.setData(recordList)

                            // 检查数据是否为空
                            if (recordList.isEmpty()) {
                                showNoDataState()
                            } else {
                                showRecordListState()
                            }

                            // 更新抽奖进度（仅在刷新时）
                            if (isRefresh && apiRecords.isNotEmpty()) {
                                updateDrawProgress(apiRecords)
                            }

                            Log.d("ddddd", "获奖记录加载成功，当前页: $currentPage, 总页数: $totalPages, 本次记录数: ${newWinRecords.size}, 总记录数: ${recordList.size}")
                        } else {
                            // 数据为空
                            if (isRefresh) {
                                recordList.clear()
                                recordAdapter?.setData(recordList)
                                showNoDataState()
                            }
                            Log.d("ddddd", "获奖记录数据为空")
                        }

                        // Reached on every success path with a non-blank id, so the indicator
                        // never stays spinning after a response.
                        finishRefreshOrLoadMore(isRefresh)
                    }

                    override fun onFail(e: Exception?) {
                        // 失败时根据情况显示无数据状态
                        if (isRefresh) {
                            // A failed refresh hides the list even if records from an earlier load
                            // are still held.
                            showNoDataState()
                        } else {
                            // 加载更多失败，回退页码
                            currentPage--
                            isLoadingMore = false
                        }

                        finishRefreshOrLoadMore(isRefresh)
                        Log.e("ddddd", "加载获奖记录失败: ${e?.message}", e)
                    }
                })
        }

        /**
         * 完成刷新或加载更多操作
         * @param isRefresh 是否为刷新模式
         */
        private fun finishRefreshOrLoadMore(isRefresh: Boolean) {
            if (isRefresh) {
                // Only the header indicator is finished here; the footer keeps its earlier
                // no-more-data state.
                refreshLayout?.finishRefresh()
            } else {
                // 检查是否还有更多数据
                if (currentPage >= totalPages) {
                    refreshLayout?.finishLoadMoreWithNoMoreData()
                } else {
                    refreshLayout?.finishLoadMore()
                }
            }
        }


        /**
         * 将API数据转换为WinRecordBean列表
         * @param apiRecords API返回的记录列表
         * @return WinRecordBean列表
         */
        private fun convertApiDataToWinRecords(apiRecords: List<ShowOpenBoxNoteApi.Bean>): List<WinRecordBean> {
            // mapNotNull drops records without a user or commodity, and any record whose mapping
            // throws, so a page can yield fewer than 30 items.
            return apiRecords.mapNotNull { record ->
                try {
                    val user = record.getOpenNoteUser()
                    val sku = record.getOpenNoteSku()
                    val commodity = sku?.commodity

                    if (user != null && commodity != null) {
                        // Missing ids, names and images become empty strings, the image is the
                        // sku's first path, rarity is the prize type as text, and prizeType is
                        // always empty.
                        WinRecordBean(
                            recordId = record.getId()?.toString() ?: "",
                            userId = user.getId()?.toString() ?: "",
                            userName = user.nick ?: "",
                            userAvatar = user.getHeadPortrait() ?: "",
                            productName = commodity.name ?: "",
                            productImage = sku?.getImgPath()?.firstOrNull() ?: "",
                            winTime = formatOpenBoxTime(record.getOpenBoxTime()),
                            rarity = record.getPrizeType().toString(),
                            prizeType = ""
                        )
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            }
        }
        /**
         * 格式化开奖时间
         * @param openBoxTime 原始时间字符串
         * @return 格式化后的时间字符串
         */
        private fun formatOpenBoxTime(openBoxTime: String?): String {
            // Null or empty input gives an empty string without any parsing.
            if (openBoxTime.isNullOrEmpty()) return ""

            // Parses with the seconds pattern and reformats without seconds; when parsing fails or
            // yields null, the input string is returned unchanged.
            return try {
                // 简单处理，将 yyyy-MM-dd HH:mm:ss 格式化为 yyyy-MM-dd HH:mm
                val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
                val date = inputFormat.parse(openBoxTime)
                date?.let { outputFormat.format(it) } ?: openBoxTime
            } catch (e: Exception) {
                openBoxTime
            }
        }

        /**
         * 更新抽奖进度
         * @param apiRecords API返回的记录列表
         */
        private fun updateDrawProgress(apiRecords: List<ShowOpenBoxNoteApi.Bean>) {
            // Only the first record's openNoteBox is read, and any exception thrown while reading
            // it is caught and ignored.
            try {
                // 从第一条记录的openNoteBox中获取总抽奖次数
                val firstRecord = apiRecords.firstOrNull()
                val openNoteBox = firstRecord?.getOpenNoteBox()

                if (openNoteBox != null) {
                    val totalDrawNum = openNoteBox.getTotalDrawNum()
                    val currentDrawNum = openNoteBox.getDownNum()
                }
            } catch (e: Exception) {

            }
        }

        /**
         * 显示记录列表状态
         */
        private fun showRecordListState() {
            // The list and the empty layout are always switched together, so exactly one of them
            // is visible after each call.
            recordRecyclerView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            Log.d(TAG, "显示获奖记录列表状态")
        }

        /**
         * 显示缺省页状态
         */
        private fun showNoDataState() {
            // Also used on a missing box id and on a refresh failure, not only on an empty result.
            recordRecyclerView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
            Log.d(TAG, "显示缺省页状态")
        }

        /**
         * 下拉刷新回调
         */
        override fun onRefresh(refreshLayout: RefreshLayout) {
            Log.d("ddddd", "下拉刷新获奖记录")
            // A pull-down always restarts from page 1 through the refresh branch.
            this.loadWinRecords(true)
        }

        /**
         * 上拉加载更多回调
         */
        override fun onLoadMore(refreshLayout: RefreshLayout) {
            Log.d("ddddd", "上拉加载更多获奖记录")
            // A pull-up goes through the page check and advances currentPage only when more pages
            // remain.
            this.loadWinRecords(false)
        }

    }

    /**
     * 单击事件监听器
     */
    interface OnListener {
        /**
         * Called from the close button before the dialog dismisses itself; the dialog argument may
         * be null.
         */
        fun onClose(dialog: BaseDialog?)
        /**
         * Receives the converted WinRecordBean of the tapped row, not the raw API record.
         */
        fun onRecordItemClick(record: WinRecordBean)
    }
}

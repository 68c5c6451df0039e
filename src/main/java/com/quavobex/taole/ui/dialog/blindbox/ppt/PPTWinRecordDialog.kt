/*
 * Builds a bottom sheet that lists paged win records for a sequence of blind boxes and lets the
 * user step between boxes. Callers configure it through chained setters. Both setBoxId and
 * setBoxListAndPrizeList can end in loadWinRecords, which posts ShowOpenBoxNoteApi for the box
 * picked by currentBoxIndex and fills the adapter from the response. The left and right buttons
 * move currentBoxIndex between 0 and initialBoxIndex, refresh the label and the button alpha, then
 * reload from page 1. Pull-down and pull-up gestures on the SmartRefreshLayout use the same load
 * method, which shares currentPage, totalPages and recordList across calls.
 */
package com.quavobex.taole.ui.dialog.blindbox.ppt

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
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
import com.quavobex.taole.ext.toChineseNumber
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.http.api.box.ShowOpenBoxNoteApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.PPTWinRecordDialogAdapter
import com.quavobex.taole.ui.decoration.WinRecordItemDecoration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * PPT获奖记录弹窗
 */
class PPTWinRecordDialog {

    /**
     * Callbacks the host passes in through setListener. onClose fires before the dialog dismisses
     * itself, and onRecordItemClick receives the tapped record from the adapter.
     */
    interface OnListener {
        fun onClose(dialog: BaseDialog)
        fun onRecordItemClick(record: WinRecordBean)
    }

    /**
     * Serves as the refresh and load-more listener of its own SmartRefreshLayout, so onRefresh and
     * onLoadMore below are the entry points for gestures. The view fields are resolved lazily by
     * id from the content view set in init.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context),
        OnRefreshLoadMoreListener {

        companion object {
            private const val TAG = "WinRecordDialog"
        }

        /**
         * Null until setListener is called, and both callbacks are skipped while it is null.
         */
        private var listener: OnListener? = null
        /**
         * Read only by the remaining-draw checks. When it is null the remaining count is taken as
         * 0, so the box being drawn is treated as sold out and its records load.
         */
        private var showBlindBoxDetail: ShowBlindBoxApi.Bean? = null
        private val titleTextView: ShapeTextView? by lazy { findViewById(R.id.tv_win_record_title) }
        private val closeImageView: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_win_record_refresh) }
        private val recordRecyclerView: RecyclerView? by lazy { findViewById(R.id.rv_win_records) }
        /**
         * Created once in initRecyclerView and reused for every box; each response hands it the
         * same recordList instance through setData.
         */
        private var recordAdapter: PPTWinRecordDialogAdapter? = null
        /**
         * Accumulates records across pages. A refresh clears and refills it, and a successful
         * load-more appends to it.
         */
        private val recordList: MutableList<WinRecordBean> = ArrayList()
        private val noDataLayout: View? by lazy { findViewById(R.id.win_record_no_data) }
        /**
         * 1-based page number sent to the API. A load-more increments it before the request, and a
         * failed load-more steps it back.
         */
        private var currentPage: Int = 1
        /**
         * Page count from the pagination of the last successful response, or 1 when that is
         * absent. Load-more stops once currentPage reaches it.
         */
        private var totalPages: Int = 1
        /**
         * Fallback id, used when the box list is missing or currentBoxIndex points outside it.
         */
        private var boxId: String? = null
        /**
         * A non-empty array is sent as it is; a null or empty one is replaced in loadWinRecords by
         * a one-element list holding an empty string.
         */
        private var prizeList: Array<String>? = emptyArray() // PPT场景下传递空字符串数组
        private var isLoadingMore: Boolean = false // 是否正在加载更多
        /**
         * Stored sorted by sort in descending order, so index 0 is the box with the highest sort
         * value, and the label shows index + 1.
         */
        private var singleBlindBoxList: List<ShowBlindBoxApi.SingleBlindBox>? = null // 单个盲盒列表
        /**
         * Can be -1 after setBoxListAndPrizeList when the drawn box id is not found, and
         * getCurrentSelectedBoxId then falls back to boxId.
         */
        private var currentBoxIndex: Int = 0 // 当前查看的盲盒索引（默认0，表示第一个）
        /**
         * Upper bound for navigation: the user can move only between index 0 and this index. It
         * keeps its previous value when the list or the current id passed to
         * setBoxListAndPrizeList is empty.
         */
        private var initialBoxIndex: Int = 0 // 初始选中的盲盒索引（当前正在抽赏的箱子）
        private val leftSelectButton: View? by lazy { findViewById(R.id.ppt_win_record_left_select) }
        private val rightSelectButton: View? by lazy { findViewById(R.id.ppt_win_record_right_select) }
        private val selectInfoTextView: AppCompatTextView? by lazy { findViewById(R.id.tv_ppt_win_record_select_info) }

        /**
         * The content view must be set first, because the lazy view fields and setOnClickListener
         * look views up inside it. initRecyclerView and initRefreshLayout are the first to touch
         * those fields.
         */
        init {
            setContentView(R.layout.ppt_win_record_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)

            // 设置高度为屏幕高度的70%
            val displayMetrics = context.resources.displayMetrics
            setWidth(displayMetrics.widthPixels)
            // Full screen width and 70% of screen height, truncated to an int; a 2400 px tall
            // screen gives a 1680 px sheet.
            setHeight((displayMetrics.heightPixels * 0.7).toInt())

            initRecyclerView()
            initRefreshLayout()

            // 设置事件监听
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                // The listener runs before dismiss, so the host gets the callback while the dialog
                // is still showing.
                override fun onClick(dialog: BaseDialog, view: View) {
                    listener?.onClose(dialog)
                    dismiss()
                }
            })

            // 设置切换按钮监听
            leftSelectButton?.setOnClickListener {
                // Alpha only dims the buttons. Clicks still arrive here, and switchToPreviousBox
                // does its own bounds check.
                switchToPreviousBox()
            }

            rightSelectButton?.setOnClickListener {
                // switchToNextBox refuses to move past initialBoxIndex, whatever the alpha of the
                // button.
                switchToNextBox()
            }

            // 为标题文字设置带有黑色描边效果的文字
            titleTextView?.applyTextStrokeBlackEffect()
        }

        /**
         * 初始化RecyclerView
         */
        private fun initRecyclerView() {
            recordAdapter = PPTWinRecordDialogAdapter(context)
            recordRecyclerView?.apply {
                layoutManager = LinearLayoutManager(context)
                val spacing = resources.getDimensionPixelSize(R.dimen.dp_8)
                addItemDecoration(WinRecordItemDecoration(spacing))
                adapter = recordAdapter
                overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            }

            recordAdapter?.setOnRecordClickListener(object :
                PPTWinRecordDialogAdapter.OnRecordClickListener {
                // The adapter position is dropped, and only the record reaches the host listener.
                override fun onRecordItemClick(position: Int, record: WinRecordBean) {
                    listener?.onRecordItemClick(record)
                }
            })
        }

        /**
         * 初始化刷新组件
         */
        private fun initRefreshLayout() {
            refreshLayout?.apply {
                // Registers this Builder, so a pull-down calls onRefresh and a pull-up calls
                // onLoadMore.
                setOnRefreshLoadMoreListener(this@Builder)
                setEnableRefresh(true)
                setEnableLoadMore(true)
            }
        }

        /**
         * 设置盲盒ID并加载获奖记录数据
         */
        fun setBoxId(boxId: String?): Builder {
            // Sends a request at once. This id is used only when no valid list index is selected;
            // while one is selected, the id of that list entry takes its place.
            this.boxId = boxId
            loadWinRecords()
            return this
        }

        /**
         * 设置盲盒列表
         * @param singleBlindBoxList 盲盒列表
         * @param currentBoxId 当前正在抽赏的盲盒ID
         * @param prizeList 稀有度列表
         * @param isDrawn 当前箱子是否抽完
         * @param showBlindBoxDetail 盲盒详细信息，用于判断当前正在抽赏的箱子是否已售罄
         */
        fun setBoxListAndPrizeList(
            singleBlindBoxList: List<ShowBlindBoxApi.SingleBlindBox>?,
            currentBoxId: String?,
            prizeList: Array<String>?,
            isDrawn: Boolean = false,
            showBlindBoxDetail: ShowBlindBoxApi.Bean? = null
        ): Builder {
            // 按sort字段降序排序
            this.singleBlindBoxList =
                singleBlindBoxList?.sortedByDescending { it.sort ?: 0 }
            // Kept for the remaining-draw checks in loadWinRecords and in both switch methods.
            this.showBlindBoxDetail = showBlindBoxDetail
            this.prizeList = prizeList

            // 找到当前正在抽赏的箱子索引
            val currentDrawingBoxIndex = if (!this.singleBlindBoxList.isNullOrEmpty() && !currentBoxId.isNullOrEmpty()) {
                // indexOfFirst gives -1 when no id matches, and that -1 becomes initialBoxIndex
                // too. Example: sorts 5, 9, 7 become 9, 7, 5, and if the drawn box has sort 7,
                // both indexes are 1.
                this.singleBlindBoxList!!.indexOfFirst { it.id == currentBoxId }.also {
                    // 设置初始选中的箱子索引
                    initialBoxIndex = it
                }
            } else {
                -1
            }

            // 设置默认显示的箱子
            if (isDrawn) {
                // 当前箱子已抽完，默认显示当前箱子（currentBoxIndex）
                this.currentBoxIndex = currentDrawingBoxIndex
                // When isDrawn is true the index is used as is, and -1 is possible.
                // updateBoxSelectInfo only indexes the list when the index lies inside it.
                updateBoxSelectInfo()
                updateBoxSelectButtons()
                // When the id was found, currentBoxIndex equals initialBoxIndex here.
                // loadWinRecords therefore still shows the empty state unless the drawn box
                // reports no remaining draws.
                loadWinRecords()
                Log.d("ddddd", "设置已抽完箱子记录查看: 箱子索引=$currentDrawingBoxIndex")
            } else {
                // 当前箱子未抽完
                // 如果当前抽赏的箱子是第一个箱子（索引0）或未找到，则没有之前的箱子记录可查看，显示"第一弹"
                if (currentDrawingBoxIndex <= 0) {
                    // Covers both the first box (0) and a missing id (-1). currentBoxIndex is left
                    // unchanged, no request is sent, and the method returns before the debug
                    // logging below.
                    Log.d("ddddd", "当前箱子是第一个或未找到，没有之前的箱子记录可查看")
                    // 显示"第一弹"
                    selectInfoTextView?.text = "第一弹"
                    // 禁用切换按钮
                    leftSelectButton?.alpha = 0.3f
                    // Only alpha is set here. Button visibility stays whatever the layout or an
                    // earlier updateBoxSelectButtons call left it.
                    rightSelectButton?.alpha = 0.3f
                    showNoDataState()
                    return this
                } else {
                    // 当前箱子不是第一个，默认查看当前正在抽赏的箱子，但不显示其记录
                    this.currentBoxIndex = currentDrawingBoxIndex
                    // The label and buttons show the drawn box. At this index left is enabled and
                    // right is dimmed, because right only moves up to initialBoxIndex.
                    updateBoxSelectInfo()
                    updateBoxSelectButtons()
                    Log.d("ddddd", "当前正在抽赏的箱子不显示记录，显示暂无记录页面")
                    // No request is made here. Records appear only after the user steps left to an
                    // earlier box.
                    showNoDataState()
                }

                Log.d(
                    "ddddd",
                    "设置箱子列表: 总数=${this.singleBlindBoxList?.size}, 当前正在抽赏索引=$currentDrawingBoxIndex, 默认查看索引=${this.currentBoxIndex}"
                )

                // 打印箱子列表信息用于调试
                val prizeListStr = this.prizeList?.joinToString(", ") ?: "空"
                Log.d("ddddd", "设置稀有度列表: ${prizeListStr}")
                // Debug dump only. Each box is tagged as the drawn box or the default view, and
                // the drawn tag takes precedence when both apply.
                this.singleBlindBoxList?.forEachIndexed { index, box ->
                    val isDrawing = index == currentDrawingBoxIndex
                    val isDefault = index == this.currentBoxIndex
                    val tag = when {
                        isDrawing -> "【当前正在抽赏】"
                        isDefault -> "【默认查看】"
                        else -> ""
                    }
                    Log.d(
                        "ddddd",
                        "箱子[$index]: ID=${box.id}, sort=${box.sort}, 列表位置=第${index + 1}弹, $tag"
                    )
                }
            }

            return this
        }

        /**
         * 设置标题
         */
        fun setTitle(title: String): Builder {
            // Sets the text on the title view that received the black stroke effect in init.
            titleTextView?.text = title
            return this
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * 加载获奖记录数据
         */
        private fun loadWinRecords(isRefresh: Boolean = true) {
            // 获取当前选中的箱子ID（展示箱子的ID）
            val selectedBoxId = getCurrentSelectedBoxId()

            // An empty id means there is no usable list entry and no boxId fallback. The spinner
            // is still stopped so that a pull gesture does not hang.
            if (selectedBoxId.isNullOrEmpty()) {
                Log.d("ddddd", "当前箱子ID为空，无法加载获奖记录")
                showNoDataState()
                finishRefreshOrLoadMore(isRefresh) // 结束刷新或加载更多
                return
            }

            // 如果当前正在抽赏的箱子，检查是否可以查看记录
            // 注意：currentBoxIndex 是列表索引（从0开始），但接口参数 boxNumber 需要从1开始
            if (singleBlindBoxList != null && currentBoxIndex == initialBoxIndex) {
                // getPPTRemainingDrawCount的参数为箱子序号，从1开始
                val remainingCount = showBlindBoxDetail?.getPPTRemainingDrawCount(currentBoxIndex + 1) ?: 0
                // 检查是否已售罄：如果当前箱子的剩余抽数为0，则允许查看；否则不允许
                if (remainingCount != 0) {
                    // Reached when the viewed box is the one being drawn and it still has draws
                    // left. The count is requested with the 1-based number currentBoxIndex + 1, so
                    // index 2 asks about box 3.
                    Log.d("ddddd", "不能查看当前正在抽赏的箱子记录（当前索引: $currentBoxIndex, 正在抽赏索引: $initialBoxIndex, 剩余抽数: $remainingCount）")
                    showNoDataState()
                    finishRefreshOrLoadMore(isRefresh)
                    return
                } else {
                    Log.d("ddddd", "当前箱子已抽完，可以查看记录（当前索引: $currentBoxIndex, 剩余抽数: $remainingCount）")
                }
            }

            // Example: with totalPages 3, a load-more from page 2 requests page 3. The next
            // load-more finds 3 >= 3 and ends with the no-more-data footer without sending a
            // request.
            if (isRefresh) {
                // 刷新时重置页码
                currentPage = 1
            } else {
                // 加载更多时，检查是否还有更多数据
                if (currentPage >= totalPages) {
                    Log.d("ddddd", "已经是最后一页，无更多数据")
                    refreshLayout?.finishLoadMoreWithNoMoreData()
                    return
                }
                currentPage++
                isLoadingMore = true
            }

            // 获取稀有度列表
            // PPP场景下，如果prizeList为空，使用包含空字符串的数组，确保字段存在
            val actualPrizeList: List<String> = if (!prizeList.isNullOrEmpty()) {
                // The array is copied into a List for the request.
                Log.d("ddddd", "使用实际稀有度列表: ${prizeList!!.joinToString(", ")}")
                prizeList!!.toList()
            } else {
                // PPP场景下，prizeList可以为空，使用包含一个空字符串的数组
                // 这样序列化后字段存在，值为空串
                Log.d("ddddd", "稀有度列表为空，传递包含空字符串的数组以确保字段存在")
                // Null and empty both land here, so the request always carries a non-empty prize
                // list.
                listOf("")
            }

            Log.d(
                "ddddd",
                "开始加载获奖记录，箱子ID: $selectedBoxId, 页码: $currentPage, 是否刷新: $isRefresh"
            )

            // Either branch casts context, so the Context given to Builder must implement
            // LifecycleOwner; EasyHttp binds the request to that owner.
            val owner = if (context is LifecycleOwner) {
                context as LifecycleOwner
            } else {
                context as LifecycleOwner
            }

            // Fixed page size of 30. selectedBoxId and currentPage are captured now, so a later
            // box switch does not change what this request asks for.
            EasyHttp.post(owner)
                .api(
                    ShowOpenBoxNoteApi()
                        .setBoxId(selectedBoxId)
                        .setPrizeList(actualPrizeList)
                        .setPage(currentPage)
                        .setPerPage(30)
                )
                .request(object :
                    OnHttpListener<HttpData<ShowOpenBoxNoteApi.PaginatedResponse>> {
                    override fun onSucceed(result: HttpData<ShowOpenBoxNoteApi.PaginatedResponse>?) {
                        // The response belongs to a box the user has since left. Only the spinner
                        // is stopped, and recordList, totalPages and the views for the new box
                        // stay untouched.
                        if (selectedBoxId != getCurrentSelectedBoxId()) {
                            if (isRefresh) refreshLayout?.finishRefresh() else refreshLayout?.finishLoadMore()
                            return
                        }
                        result?.data?.let { responseData ->
                            val apiRecords = responseData.getOpenNote() ?: emptyList()

                            // 更新分页信息
                            totalPages = responseData.pagination?.pages ?: 1

                            // 转换数据格式
                            val newRecords = convertApiDataToWinRecords(apiRecords)

                            // A refresh replaces the list and a load-more appends to it. There can
                            // be fewer converted records than API records, because incomplete
                            // entries are dropped.
                            if (isRefresh) {
                                recordList.clear()
                                recordList.addAll(newRecords)
                            } else {
                                recordList.addAll(newRecords)
                                isLoadingMore = false // 加载完成，重置标志
                            }

                            // The whole accumulated list is handed over on every response, not
                            // only the new page.
                            recordAdapter?.setData(recordList)

                            // The empty check runs on the accumulated list, so an empty later page
                            // keeps earlier records visible.
                            if (recordList.isEmpty()) {
                                showNoDataState()
                            } else {
                                showRecordListState()
                            }

                            // 从第一条记录中获取进度数据（仅在刷新时）
                            if (isRefresh && apiRecords.isNotEmpty()) {
                                updateDrawProgress(apiRecords)
                            }

                            Log.d(
                                "ddddd",
                                "获奖记录加载成功，当前页: $currentPage, 总页数: $totalPages, 本次记录数: ${newRecords.size}, 总记录数: ${recordList.size}"
                            )
                        } ?: run {
                            // There is no data body. A refresh clears whatever an earlier box left
                            // on screen, while a load-more keeps the existing rows.
                            if (isRefresh) {
                                recordList.clear()
                                recordAdapter?.setData(recordList)
                                showNoDataState()
                            }
                            Log.d("ddddd", "获奖记录数据为空")
                        }

                        finishRefreshOrLoadMore(isRefresh)
                    }

                    override fun onFail(e: Exception?) {
                        if (selectedBoxId != getCurrentSelectedBoxId()) {
                            if (isRefresh) refreshLayout?.finishRefresh() else refreshLayout?.finishLoadMore()
                            return
                        }
                        // A failed refresh hides the list but keeps recordList. A failed load-more
                        // steps currentPage back, for example from 3 to 2, so the next pull-up
                        // asks for page 3 again.
                        if (isRefresh) {
                            showNoDataState()
                        } else {
                            // 加载更多失败时，回退页码
                            currentPage--
                            isLoadingMore = false
                        }

                        finishRefreshOrLoadMore(isRefresh)
                        Log.e(
                            "ddddd",
                            "加载获奖记录失败: ${e?.message}",
                            e
                        )
                    }
                })

        }

        /**
         * 完成刷新或加载更多
         */
        private fun finishRefreshOrLoadMore(isRefresh: Boolean) {
            // A load-more ends with the no-more-data footer once currentPage reaches totalPages.
            // resetPaginationAndRefresh clears that state when the box changes.
            if (isRefresh) {
                refreshLayout?.finishRefresh()
            } else {
                // 检查是否还有更多数据
                if (currentPage >= totalPages) {
                    // 没有更多数据了
                    refreshLayout?.finishLoadMoreWithNoMoreData()
                } else {
                    // 还有更多数据，正常完成加载
                    refreshLayout?.finishLoadMore()
                }
            }
        }

        /**
         * 转换API数据格式为WinRecordBean
         */
        private fun convertApiDataToWinRecords(
            apiRecords: List<ShowOpenBoxNoteApi.Bean>
        ): List<WinRecordBean> {
            // Maps each API entry to a WinRecordBean and keeps the input order.
            val records = mutableListOf<WinRecordBean>()

            apiRecords.forEach { apiRecord ->
                try {
                    val user = apiRecord.getOpenNoteUser()
                    val sku = apiRecord.getOpenNoteSku()
                    val commodity = sku?.commodity

                    // Entries that lack a user or a sku commodity are skipped. Other missing
                    // fields become empty strings, and the image is the first sku image path.
                    if (user != null && commodity != null) {
                        val winRecord =
                            WinRecordBean(
                                recordId = apiRecord.getId()?.toString() ?: "",
                                userId = user.getId()?.toString() ?: "",
                                userName = user.nick ?: "",
                                userAvatar = user.getHeadPortrait() ?: "",
                                productName = commodity.name ?: "",
                                productImage = sku.getImgPath()?.firstOrNull() ?: "",
                                winTime = formatOpenBoxTime(apiRecord.getOpenBoxTime()),
                                rarity = apiRecord.getPrizeType().toString(),
                                prizeType = ""
                            )

                        records.add(winRecord)
                    }
                } catch (e: Exception) {
                }
            }

            return records
        }

        /**
         * 格式化开箱时间
         */
        private fun formatOpenBoxTime(openBoxTime: String?): String {
            // Drops the seconds from a "yyyy-MM-dd HH:mm:ss" time by parsing it and formatting it
            // again with the default locale. Null or empty input gives an empty string.
            return try {
                if (openBoxTime.isNullOrEmpty()) {
                    ""
                } else {
                    val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    val date: Date? = inputFormat.parse(openBoxTime)
                    date?.let { outputFormat.format(it) } ?: openBoxTime
                }
            } catch (e: Exception) {
                // Input that does not match the pattern makes SimpleDateFormat.parse throw
                // ParseException, so such input is returned unchanged.
                openBoxTime ?: ""
            }
        }

        /**
         * 读取抽赏进度
         */
        private fun updateDrawProgress(apiRecords: List<ShowOpenBoxNoteApi.Bean>) {
            try {
                // 从第一条记录中获取盲盒数据
                apiRecords.firstOrNull()?.getOpenNoteBox()?.apply {
                    val totalDrawNum = getTotalDrawNum()?.toInt() ?: 0
                    val downNum = getDownNum()?.toInt() ?: 0
                }
            } catch (e: Exception) {
            }
        }

        /**
         * 显示获奖记录列表状态
         */
        private fun showRecordListState() {
            // Shows the list and hides the empty placeholder. showNoDataState does the exact
            // inverse.
            recordRecyclerView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            Log.d(TAG, "显示获奖记录列表状态")
        }

        /**
         * 显示缺省页状态
         */
        private fun showNoDataState() {
            recordRecyclerView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
            Log.d(TAG, "显示缺省页状态")
        }

        /**
         * 获取当前选中的箱子ID（展示箱子的ID）
         */
        private fun getCurrentSelectedBoxId(): String? {
            // Example: with three boxes and currentBoxIndex 1, this returns the id of the middle
            // box. With an index of -1 or an empty list, it returns boxId.
            return if (!singleBlindBoxList.isNullOrEmpty() && currentBoxIndex >= 0 && currentBoxIndex < singleBlindBoxList!!.size) {
                singleBlindBoxList!![currentBoxIndex].id
            } else {
                boxId
            }
        }

        /**
         * 检查是否有可查看的记录
         */
        private fun hasViewableRecords(): Boolean {
            return if (singleBlindBoxList.isNullOrEmpty()) {
                !boxId.isNullOrEmpty()
            } else {
                initialBoxIndex > 0
            }
        }

        /**
         * 切换到上一个箱子（左侧按钮）
         */
        private fun switchToPreviousBox() {
            if (singleBlindBoxList.isNullOrEmpty()) {
                Log.d("ddddd", "箱子列表为空，无法切换")
                return
            }

            // 如果当前选中的是第一个箱子（索引0），左侧按钮不能向前切换
            if (currentBoxIndex == 0) {
                Log.d("ddddd", "当前是第1箱，左按钮不能向前切换")
                return
            }

            // Moves one step toward index 0. Whether a request follows depends on whether the new
            // index is the box being drawn.
            if (currentBoxIndex > 0) {
                currentBoxIndex--
                val currentBox = singleBlindBoxList!![currentBoxIndex]
                Log.d(
                    "ddddd",
                    "左边切换：索引减小到 $currentBoxIndex，列表位置第${currentBoxIndex + 1}弹，sort: ${currentBox.sort ?: 0}"
                )
                // The label and buttons update before any request, so the UI switches even if the
                // request fails.
                updateBoxSelectInfo()
                updateBoxSelectButtons()

                // 如果切换到了当前正在抽赏的箱子（索引等于initialBoxIndex），需要检查是否已售罄
                // 注意：currentBoxIndex 是列表索引（从0开始），但接口参数 boxNumber 需要从1开始
                if (currentBoxIndex == initialBoxIndex) {
                    // 使用当前索引对应的 boxNumber（索引+1）
                    val remainingCount = showBlindBoxDetail?.getPPTRemainingDrawCount(currentBoxIndex + 1) ?: 0
                    // Same remaining-draw rule as in loadWinRecords. Records load only when the
                    // drawn box reports 0 remaining; otherwise the empty state is shown without a
                    // request.
                    if (remainingCount == 0) {
                        Log.d("ddddd", "切换到当前正在抽赏的箱子，但已售罄，加载记录（remainingCount: $remainingCount）")
                        resetPaginationAndRefresh()
                    } else {
                        Log.d("ddddd", "切换到当前正在抽赏的箱子，未售罄，显示暂无记录（remainingCount: $remainingCount）")
                        showNoDataState()
                    }
                } else {
                    // 未到达当前正在抽赏的箱子，正常加载记录
                    resetPaginationAndRefresh()
                }
            } else {
                Log.d("ddddd", "已经是列表第一个，无法继续向前切换")
            }
        }

        /**
         * 切换到下一个箱子（右侧按钮），最多切换到当前正在抽赏的箱子
         */
        private fun switchToNextBox() {
            if (singleBlindBoxList.isNullOrEmpty()) {
                Log.d("ddddd", "箱子列表为空，无法切换")
                return
            }

            // 如果当前显示的是第一个箱子（默认显示），右侧按钮也不能切换
            if (currentBoxIndex == 0 && initialBoxIndex == 0) {
                Log.d("ddddd", "默认选中第1箱，右按钮不能切换")
                return
            }

            // 如果当前索引小于初始索引（当前正在抽赏的箱子），可以向后切换
            if (currentBoxIndex < initialBoxIndex) {
                // Example: with initialBoxIndex 3, pressing right from 1 moves to 2 and loads it.
                // The next press moves to 3, where the remaining-draw check decides; at 3 a
                // further press does nothing.
                currentBoxIndex++
                val currentBox = singleBlindBoxList!![currentBoxIndex]
                Log.d(
                    "ddddd",
                    "右边切换：索引增大到 $currentBoxIndex，列表位置第${currentBoxIndex + 1}弹，sort: ${currentBox.sort ?: 0}"
                )
                updateBoxSelectInfo()
                updateBoxSelectButtons()

                // 如果切换到了当前正在抽赏的箱子，需要检查是否已售罄
                // 注意：currentBoxIndex 是列表索引（从0开始），但接口参数 boxNumber 需要从1开始
                if (currentBoxIndex == initialBoxIndex) {
                    // 使用当前索引对应的 boxNumber（索引+1）
                    val remainingCount = showBlindBoxDetail?.getPPTRemainingDrawCount(currentBoxIndex + 1) ?: 0
                    // Reloads through resetPaginationAndRefresh, so paging and the no-more-data
                    // footer start fresh for the new box.
                    if (remainingCount == 0) {
                        Log.d("ddddd", "切换到当前正在抽赏的箱子，但已售罄，加载记录（remainingCount: $remainingCount）")
                        resetPaginationAndRefresh()
                    } else {
                        Log.d("ddddd", "切换到当前正在抽赏的箱子，未售罄，显示暂无记录（remainingCount: $remainingCount）")
                        showNoDataState()
                    }
                } else {
                    // 其他箱子正常加载记录
                    resetPaginationAndRefresh()
                }
            } else {
                Log.d("ddddd", "已经到达当前正在抽赏的箱子，无法继续向后切换")
            }
        }

        /**
         * 更新箱子选择信息显示
         */
        private fun updateBoxSelectInfo() {
            // Uses the 1-based list position, not the sort value; for index 2, toChineseNumber
            // receives 3.
            if (!singleBlindBoxList.isNullOrEmpty() && currentBoxIndex in singleBlindBoxList!!.indices) {
                // 显示拼接的"第X弹"格式，X是列表位置（从1开始）
                val listPosition = currentBoxIndex + 1
                val displayText =
                    "第${listPosition.toChineseNumber()}弹"
                selectInfoTextView?.text = displayText
                // Indexes the list directly; the check above keeps currentBoxIndex inside it.
                val currentBox = singleBlindBoxList!![currentBoxIndex]
                Log.d(
                    "ddddd",
                    "更新箱子选择信息: $displayText (列表位置: $listPosition, 列表索引: $currentBoxIndex, sort字段: ${currentBox.sort ?: 0})"
                )
            } else {
                // Fallback label for an empty list or an index outside it, such as -1.
                selectInfoTextView?.text = "第一弹"
            }
        }

        /**
         * 更新箱子选择按钮状态
         */
        private fun updateBoxSelectButtons() {
            // The buttons are hidden rather than dimmed when there is nothing to switch between.
            if (singleBlindBoxList.isNullOrEmpty()) {
                leftSelectButton?.visibility = View.GONE
                rightSelectButton?.visibility = View.GONE
                return
            }

            val totalBoxes = singleBlindBoxList!!.size

            // 如果只有1个箱子或没有箱子，隐藏切换按钮
            if (totalBoxes <= 1) {
                leftSelectButton?.visibility = View.GONE
                rightSelectButton?.visibility = View.GONE
                Log.d("ddddd", "箱子数量不足，隐藏切换按钮（总数量: $totalBoxes）")
                return
            }

            // Visibility is set back to VISIBLE on each call, which undoes an earlier hide.
            leftSelectButton?.visibility = View.VISIBLE
            rightSelectButton?.visibility = View.VISIBLE

            // 如果当前选中的是第一个箱子（索引0），左侧按钮不能向前切换
            if (currentBoxIndex == 0) {
                // Index 0 cannot move left. Right is usable only when the drawn box lies further
                // along the list.
                leftSelectButton?.alpha = 0.3f
                // 如果初始选中也是第一个（即默认显示第1箱），右侧也不能切换
                if (initialBoxIndex == 0) {
                    rightSelectButton?.alpha = 0.3f
                    Log.d("ddddd", "默认选中第1箱，左右按钮都禁用")
                } else {
                    rightSelectButton?.alpha = 1.0f
                    Log.d("ddddd", "切换到第1箱，左按钮禁用，右按钮可用")
                }
            } else {
                // 检查是否可以向前切换（必须大于0）
                val canSwitchLeft = currentBoxIndex > 0

                // 检查是否可以向后切换（必须小于initialBoxIndex，即当前正在抽赏的箱子）
                val canSwitchRight = currentBoxIndex < initialBoxIndex

                // Example with initialBoxIndex 2: at index 1 both buttons are at 1.0; at index 2,
                // left is 1.0 and right is 0.3.
                leftSelectButton?.alpha = if (canSwitchLeft) 1.0f else 0.3f
                rightSelectButton?.alpha = if (canSwitchRight) 1.0f else 0.3f
            }
        }

        /**
         * 下拉刷新
         */
        override fun onRefresh(refreshLayout: RefreshLayout) {
            // A pull-down reloads page 1 of the selected box, under the same drawn-box rule as any
            // other load.
            Log.d("ddddd", "下拉刷新获奖记录")
            loadWinRecords(isRefresh = true)
        }

        /**
         * 上拉加载更多
         */
        override fun onLoadMore(refreshLayout: RefreshLayout) {
            Log.d("ddddd", "上拉加载更多获奖记录")
            // A pull-up asks for currentPage + 1, or ends with no more data when the last page is
            // already loaded.
            loadWinRecords(isRefresh = false)
        }

        /**
         * 重置分页信息并刷新数据
         */
        private fun resetPaginationAndRefresh() {
            // totalPages drops to 1 until the response of the new request sets the real count.
            currentPage = 1
            totalPages = 1
            isLoadingMore = false
            // Without this reset, a box that had reached its last page would leave the layout
            // refusing further load-more for the next box.
            refreshLayout?.resetNoMoreData() // 重置没有更多数据状态
            loadWinRecords(isRefresh = true)
        }
    }
}

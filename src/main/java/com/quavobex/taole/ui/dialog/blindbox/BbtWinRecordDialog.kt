/*
 * Builds a centered dialog that lists one box's per-user join records and shows either a
 * RecyclerView of them or an empty-state view. Construction fixes the size and close handling and
 * installs the pending-state adapter. Callers set the box id and then call setDrawnStatus, which
 * rebuilds the adapter for that state and starts the HTTP request only if a box id is already
 * stored. The response is turned into WinRecordBean items, sorted with MVP entries first and then
 * by newest first-order time, and passed to the adapter matching the drawn flag.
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
import com.quavobex.taole.R
import com.quavobex.taole.bean.WinRecordBean
import com.quavobex.taole.http.api.product.BbtGroupNoteApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.BbtWinRecordDialogAdapter
import com.quavobex.taole.ui.adapter.BbtWinRecordEndDialogAdapter
import java.text.SimpleDateFormat
import java.util.Locale

/**
 *    desc   : 中奖记录弹窗（支持已开奖和待开奖状态）
 */
class BbtWinRecordDialog {

    /**
     * Close taps always reach onClose; onRecordItemClick is only wired up while the adapter for
     * the not-drawn state is installed.
     */
    interface OnListener {
        fun onClose(dialog: BaseDialog)
        fun onRecordItemClick(record: WinRecordBean)
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        companion object {
            private const val TAG = "BbtWinRecordDialog"
        }

        /**
         * These lookups run on first access, which happens after setContentView in init, so the
         * views come from the dialog layout; each stays null if its id is missing and every use is
         * null-safe.
         */
        private val titleTextView: ShapeTextView? by lazy { findViewById(R.id.tv_win_record_title) }
        private val closeImageView: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val recordRecyclerView: RecyclerView? by lazy { findViewById(R.id.rv_win_records) }
        private val noDataLayout: View? by lazy { findViewById(R.id.win_record_no_data) }
        
        // 两个适配器
        private var recordAdapter: BbtWinRecordDialogAdapter? = null
        /**
         * Both adapters can be non-null at once, because init always creates the pending one, so
         * code picks between them by isDrawn rather than by nullness.
         */
        private var recordEndAdapter: BbtWinRecordEndDialogAdapter? = null

        private var listener: OnListener? = null
        /**
         * Defaults to false, so the adapter built during init is always the pending-state one
         * until setDrawnStatus(true) is called.
         */
        private var isDrawn: Boolean = false
        /**
         * Single backing list handed to whichever adapter is active; it is cleared and refilled on
         * every successful load.
         */
        private var recordList = mutableListOf<WinRecordBean>()
        private var boxId: String? = null

        init {
            // Must run before initRecyclerView below, since the lazy view lookups need the content
            // view in place.
            setContentView(R.layout.bbt_win_record_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            setCancelable(true)

            // 宽度铺满屏幕，高度为屏幕高度的70%
            val displayMetrics = context.resources.displayMetrics
            val width = displayMetrics.widthPixels
            // Example: a 1080x2400 screen gives a dialog of 1080 by 1680 pixels.
            val height = (displayMetrics.heightPixels * 0.7).toInt()
            setWidth(width)
            setHeight(height)

            initRecyclerView()
            // Notifies the listener before dismissing, so onClose still receives a live dialog.
            setOnClickListener(R.id.iv_close) { dialog, _ ->
                listener?.onClose(dialog)
                dismiss()
            }
        }

        /**
         * Every call creates a fresh adapter and replaces the current one, so rows shown before
         * stay gone until loadWinRecords fills the new adapter.
         */
        private fun initRecyclerView() {
            recordRecyclerView?.apply {
                layoutManager = LinearLayoutManager(context)
                overScrollMode = View.OVER_SCROLL_NEVER
                
                // 根据当前状态决定使用哪个适配器
                if (isDrawn) {
                    // 已开奖状态，使用已开奖适配器
                    recordEndAdapter = BbtWinRecordEndDialogAdapter(context)
                    adapter = recordEndAdapter
                    Log.d("ddddd", "已开奖状态，使用BbtWinRecordEndDialogAdapter")
                } else {
                    // 待开奖状态，使用普通适配器
                    recordAdapter = BbtWinRecordDialogAdapter(context)
                    adapter = recordAdapter
                    Log.d("ddddd", "待开奖状态，使用BbtWinRecordDialogAdapter")
                    
                    // 设置点击监听器
                    recordAdapter?.setOnRecordClickListener(object : BbtWinRecordDialogAdapter.OnRecordClickListener {
                        override fun onRecordItemClick(position: Int, record: WinRecordBean) {
                            listener?.onRecordItemClick(record)
                        }
                    })
                }
            }
        }

        fun setBoxId(boxId: String) = apply {
            this.boxId = boxId
        }

        /**
         * setBoxId must come first: with no box id the adapter is swapped but nothing loads and
         * the list stays empty. Each repeat call rebuilds the adapter and reloads.
         */
        fun setDrawnStatus(isDrawn: Boolean) = apply {
            this.isDrawn = isDrawn
            Log.d("ddddd", "设置开奖状态: $isDrawn")
            // 重新设置适配器
            initRecyclerView()
            // 加载参团记录
            if (boxId != null) {
                loadWinRecords()
            }
        }
        
        fun isDrawnStatus(): Boolean = isDrawn

        fun setTitle(title: String) = apply {
            titleTextView?.text = title
        }

        fun setListener(listener: OnListener) = apply {
            this.listener = listener
        }

        private fun loadWinRecords() {
            // Returns silently without changing visibility when no box id is set.
            val boxId = this.boxId ?: return
            
            Log.d("ddddd", "开始加载参团记录，boxId: $boxId")
            
            // 调用参团记录接口
            EasyHttp.post(getContext() as? LifecycleOwner)
                .api(BbtGroupNoteApi()
                    .setSingleBoxId(boxId)
                )
                .request(object : OnHttpListener<HttpData<BbtGroupNoteApi.GroupNoteInfo>> {
                    override fun onSucceed(responseData: HttpData<BbtGroupNoteApi.GroupNoteInfo>?) {
                        // A null body or null data shows the empty state; so does data that
                        // converts to no records.
                        responseData?.data?.let { groupNoteInfo ->
                            Log.d("ddddd", "参团记录加载成功，用户数量: ${groupNoteInfo.getUserCount()}")
                            
                            // 转换数据格式
                            val winRecords = convertGroupNoteToWinRecords(groupNoteInfo)
                            Log.d("ddddd", "转换后的参团记录数量: ${winRecords.size}")
                            
                            if (winRecords.isNotEmpty()) {
                                updateWinRecordList(winRecords)
                                // 更新进度
                                updateDrawProgress()
                                showRecordListState()
                            } else {
                                Log.d("ddddd", "转换后的参团记录为空，显示无数据状态")
                                showNoDataState()
                            }
                        } ?: run {
                            Log.w("ddddd", "参团记录数据为空")
                            showNoDataState()
                        }
                    }

                    // On failure the list is hidden, and any rows already held by the adapter stay
                    // there unseen.
                    override fun onFail(e: Exception?) {
                        Log.e("ddddd", "加载参团记录失败: ${e?.message}")
                        showNoDataState()
                    }
                })
        }

        /**
         * 将参团记录数据转换为WinRecordBean列表
         */
        private fun convertGroupNoteToWinRecords(groupNoteInfo: BbtGroupNoteApi.GroupNoteInfo): List<WinRecordBean> {
            val records = mutableListOf<WinRecordBean>()
            
            try {
                // 遍历所有用户的参团记录
                groupNoteInfo.forEach { (userId, userGroupInfo) ->
                    // 获取用户名
                    val displayName = userGroupInfo.getDisplayName()
                    
                    // 创建WinRecordBean
                    val record = WinRecordBean(
                        userId,
                        userId,
                        displayName,
                        userGroupInfo.getAvatarUrl(),
                        "参团记录", // 固定标题
                        "",
                        userGroupInfo.getFormattedFirstOrderTime(),
                        if (userGroupInfo.MVP == true) "MVP" else "普通", // 根据MVP字段判断稀有度
                        address = "参团次数: ${userGroupInfo.num ?: 0}", // 参团次数
                        prize = userGroupInfo.prize // 传递奖品信息
                    )
                    
                    Log.d("ddddd", "转换用户记录: ${record.userName}, 商品: ${record.productName}, 稀有度: ${record.rarity}, MVP: ${userGroupInfo.MVP}, 时间: ${userGroupInfo.first_order_time}")
                    records.add(record)
                }
                
                // 按照MVP优先、时间倒序排序
                val sortedRecords = records.sortedWith(Comparator<WinRecordBean> { a, b ->
                    // 首先按照MVP优先排序
                    val aIsMvp = a.rarity == "MVP"
                    val bIsMvp = b.rarity == "MVP"
                    
                    when {
                        aIsMvp && !bIsMvp -> -1 // MVP用户排在前面
                        !aIsMvp && bIsMvp -> 1  // 非MVP用户排在后面
                        else -> {
                            // 同样是MVP或同样是非MVP，按照时间排序（时间晚的排在前面）
                            try {
                                val aTime = parseOrderTime(a.winTime)
                                val bTime = parseOrderTime(b.winTime)
                                // Descending order: if a parses to 1000 and b to 2000, the result
                                // is 1, so a goes after b. Times that cannot be parsed become 0
                                // and sink to the end of their group.
                                bTime.compareTo(aTime)
                            } catch (e: Exception) {
                                Log.e("ddddd", "时间排序失败: ${e.message}")
                                0 // 保持原顺序
                            }
                        }
                    }
                })
                
                Log.d("ddddd", "转换并排序完成，总记录数: ${sortedRecords.size}")
                
                // 输出前3个用户的信息用于调试
                val topUsers = sortedRecords.take(3).map { "${it.userName}(${it.rarity})" }
                Log.d("ddddd", "排序后前3个用户: $topUsers")
                
                return sortedRecords
                
            } catch (e: Exception) {
                Log.e("ddddd", "转换参团记录数据时出错: ${e.message}")
                // Returns whatever was collected before the error, unsorted.
                return records
            }
        }
        
        /**
         * 解析订单时间字符串为时间戳
         */
        private fun parseOrderTime(timeString: String?): Long {
            return try {
                // The return inside try gives 0 for null or empty input without building a
                // formatter.
                if (timeString.isNullOrEmpty()) return 0L
                
                // 解析时间格式：Sun, 07 Dec 2025 08:54:23 GMT
                val inputFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH)
                val date = inputFormat.parse(timeString)
                date?.time ?: 0L
            } catch (e: Exception) {
                Log.e("ddddd", "解析时间失败: $timeString, 错误: ${e.message}")
                0L
            }
        }

        /**
         * 格式化开奖时间
         */
        private fun formatOpenBoxTime(openBoxTime: String?): String {
            return try {
                if (openBoxTime.isNullOrEmpty()) return "未知时间"
                
                // 尝试解析时间格式
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val outputFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                
                val date = inputFormat.parse(openBoxTime)
                date?.let { outputFormat.format(it) } ?: openBoxTime
            } catch (e: Exception) {
                Log.e("ddddd", "时间格式化失败: ${e.message}")
                openBoxTime ?: "未知时间"
            }
        }

        /**
         * The adapter gets the shared recordList instead of the incoming list, and
         * notifyDataSetChanged redraws every row.
         */
        private fun updateWinRecordList(records: List<WinRecordBean>) {
            recordList.clear()
            recordList.addAll(records)
            
            // 根据当前状态更新对应的适配器
            if (isDrawn) {
                // 已开奖状态，使用WinRecordEndAdapter
                recordEndAdapter?.setData(recordList)
                recordEndAdapter?.notifyDataSetChanged()
                Log.d("ddddd", "更新已开奖记录列表，数量: ${recordList.size}")
            } else {
                // 待开奖状态，使用WinRecordAdapter
                recordAdapter?.setData(recordList)
                recordAdapter?.notifyDataSetChanged()
                Log.d("ddddd", "更新待开奖记录列表，数量: ${recordList.size}")
            }
        }

        /**
         * Called after each non-empty load but only logs, because the join-record response carries
         * no progress data.
         */
        private fun updateDrawProgress() {
            // 参团记录接口不提供进度信息，这里不做更新
            Log.d("ddddd", "参团记录接口不提供进度信息，跳过进度更新")
        }

        /**
         * The list and the empty-state view are always toggled together, so exactly one of them is
         * visible after a load finishes.
         */
        private fun showRecordListState() {
            recordRecyclerView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
        }

        private fun showNoDataState() {
            recordRecyclerView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
        }
    }
}

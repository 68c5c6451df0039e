/*
 * Shows a bottom-anchored dialog listing blind boxes in a three-column grid, with one tile for
 * each entry in the single-blind-box list. The setters only store values. Callers must set the
 * listener, the box list, the detail bean and the current box number, then call refreshData to
 * build the tiles. Tiles are sorted with available boxes first, then by their original order.
 * Tapping any tile reports its 1-based box number to the listener and dismisses the dialog; the
 * close button reports onClose and dismisses too.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.bean.BoxItemBean
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.ui.adapter.BoxAdapter
import com.quavobex.taole.ui.decoration.GridSpacingItemDecoration

class BoxSelectionDialog {

    /**
     * 选箱弹窗监听事件接口
     */
    interface OnListener {
        /**
         * boxNumber is 1-based. Sold-out boxes also reach this callback, with isSoldOut true, so
         * the listener decides how to treat them.
         */
        fun onBoxSelected(boxId: String, boxName: String, boxNumber: Int, isSoldOut: Boolean)
        fun onClose(dialog: BaseDialog?)
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var listener: OnListener? = null

        // 盲盒数据相关
        private var singleBlindBoxList: List<ShowBlindBoxApi.SingleBlindBox>? = null
        private var showBlindBoxDetail: ShowBlindBoxApi.Bean? = null
        /**
         * Holds a 1-based box number that is compared with index + 1 when tiles are built. The
         * default of 0 matches no box, so no tile is marked selected.
         */
        private var currentBoxIndex: Int = 0

        /**
         * Both views are looked up lazily, so they must first be read after setContentView; init
         * keeps that order by calling initRecyclerView after setting the layout.
         */
        private val closeImageView: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val rvBoxList: RecyclerView? by lazy { findViewById(R.id.rv_box_list) }

        private var boxAdapter: BoxAdapter? = null

        init {

            // 设置布局
            setContentView(R.layout.box_selection_dialog)

            // 设置动画
            setAnimStyle(AnimAction.ANIM_BOTTOM)

            // 设置对齐方式
            setGravity(Gravity.BOTTOM)

            // 设置弹窗可取消
            setCancelable(true)

            // 设置宽度为屏幕宽度
            val displayMetrics = getContext().resources.displayMetrics
            // Full screen width. The height below is 70% of the screen height; for example, 2400
            // px tall gives 1680 px.
            setWidth(displayMetrics.widthPixels)

            // 设置高度为屏幕高度的70%
            setHeight((displayMetrics.heightPixels * 0.7).toInt())

            // 初始化RecyclerView
            initRecyclerView()

            // 初始化点击事件
            initClickListeners()
        }

        /**
         * The adapter is created empty here; tiles only arrive later through setupBoxData.
         */
        private fun initRecyclerView() {
            // 创建Adapter
            boxAdapter = BoxAdapter(getContext())

            // 设置3列网格布局
            rvBoxList?.layoutManager = GridLayoutManager(getContext(), 3)
            rvBoxList?.adapter = boxAdapter

            // 添加网格间距装饰
            val spacing = getContext().resources.getDimensionPixelSize(R.dimen.dp_10)
            // The first argument matches the GridLayoutManager span count of 3 and must change
            // with it.
            val itemDecoration = GridSpacingItemDecoration(3, spacing, false)
            rvBoxList?.addItemDecoration(itemDecoration)

            // 设置点击监听
            boxAdapter?.setOnBoxClickListener(object : BoxAdapter.OnBoxClickListener {
                // Both adapter callbacks forward the same fields to handleBoxClick, so sold-out
                // and available tiles behave alike here.
                override fun onBoxSelected(boxItem: BoxItemBean, position: Int) {
                    handleBoxClick(boxItem.boxId, boxItem.boxName, boxItem.boxIndex, boxItem.isSoldOut)
                }

                override fun onSoldOutBoxClick(boxItem: BoxItemBean, position: Int) {
                    handleBoxClick(boxItem.boxId, boxItem.boxName, boxItem.boxIndex, boxItem.isSoldOut)
                }
            })
        }

        private fun setupBoxData() {
            // 根据singleBlindBoxList和当前选中的箱子索引生成盒子数据
            val boxList = mutableListOf<BoxItemBean>()

            Log.d("BoxSelectionDialog", "开始设置盲盒数据, singleBlindBoxList size: ${singleBlindBoxList?.size}")
            Log.d("BoxSelectionDialog", "showBlindBoxDetail是否为null: ${showBlindBoxDetail == null}")

            // 获取头图URL字符串
            val imgPath = showBlindBoxDetail?.getImgPath()
            Log.d("BoxSelectionDialog", "getImgPath()返回值: $imgPath")
            // Every tile uses only the first image path. If the detail bean is null or the path
            // list is empty, the URL falls back to an empty string.
            val boxImageUrl = imgPath?.firstOrNull() ?: ""
            Log.d("dddd", "boxImageUrl" + currentBoxIndex.toString())


            singleBlindBoxList?.forEachIndexed { index, box ->
                Log.d("BoxSelectionDialog", "处理第${index + 1}个盲盒数据: $box")

                // 根据prize_msg判断是否售罄
                // 如果所有sku的数量都为0，则认为该箱子已售罄
                val prizeMsg = box.prizeMsg ?: emptyMap()
                // all() is true on an empty map, so a box whose prizeMsg is null or empty counts
                // as sold out. Counts {0, 2} give false; counts {0, 0} give true.
                val isSoldOut = prizeMsg.values.all { it == 0 }

                Log.d("BoxSelectionDialog", "第${index + 1}箱售罄状态: $isSoldOut, prize_msg: $prizeMsg")

                // 判断是否为当前选中的箱子（根据传入的currentBoxIndex匹配）
                // currentBoxIndex应该是从1开始的箱子号 (如 1, 2, 3)
                val boxNumber = index + 1  // 当前箱子的号码 (从1开始)
                // For example, index 1 gives box number 2, which is selected only when
                // currentBoxIndex is 2.
                val isSelected = boxNumber == currentBoxIndex

                // The id and name come from the list position, not from the box data; boxIndex
                // keeps the 0-based position for handleBoxClick.
                val boxItem = BoxItemBean(
                    boxId = "box_${boxNumber}",
                    boxName = "第${boxNumber}箱",
                    imageUrl = boxImageUrl, // 使用头图URL
                    isSoldOut = isSoldOut,
                    isSelected = isSelected,
                    description = "第${boxNumber}箱盲盒",
                    singleBlindBox = box,
                    boxIndex = index, // 使用0开始的数组索引
                    single_box_special_num = showBlindBoxDetail?.singleBlindBoxSpecialNum ?: 0
                )
                Log.d("BoxSelectionDialog", "dddd" + showBlindBoxDetail?.singleBlindBoxSpecialNum.toString())


                Log.d("BoxSelectionDialog", "第${boxNumber}箱选中状态: $isSelected (currentBoxIndex: $currentBoxIndex)")
                Log.d("BoxSelectionDialog", "创建BoxItem: boxId=${boxItem.boxId}, imageUrl=${boxItem.imageUrl}, isSoldOut=${boxItem.isSoldOut}, remainingCount=${boxItem.getRemainingDrawCount()}, totalCount=${boxItem.getTotalDrawCount()}")

                boxList.add(boxItem)
            }

            // 按售罄状态排序：未售罄的排在前面，售罄的排在后面；然后按箱子号升序排列
            val sortedBoxList = boxList.sortedWith(compareBy<BoxItemBean> { it.isSoldOut }.thenBy { it.boxIndex })

            // 添加调试日志，显示排序前后的盒子顺序
            val beforeSort = boxList.map { "${it.boxName}(售完:${it.isSoldOut})" }
            Log.d("BoxSelectionDialog", "排序前盲盒顺序: $beforeSort")

            val afterSort = sortedBoxList.map { "${it.boxName}(售完:${it.isSoldOut})" }
            Log.d("BoxSelectionDialog", "排序后盲盒顺序: $afterSort")

            // 设置数据到Adapter
            Log.d("BoxSelectionDialog", "设置盲盒数据: 共${sortedBoxList.size}个盲盒, boxAdapter: $boxAdapter")
            // The adapter gets the sorted copy. If boxes 1 and 3 are sold out, the order becomes
            // 2, 1, 3. Adapter positions then differ from boxIndex, which is why the click
            // callbacks pass boxItem.boxIndex instead of position.
            boxAdapter?.setData(sortedBoxList.toMutableList())
            // Forces a full rebind after the data is replaced, so repeated refreshData calls
            // redraw every tile.
            boxAdapter?.notifyDataSetChanged()
            Log.d("BoxSelectionDialog", "盲盒数据设置完成, adapter数据量: ${boxAdapter?.itemCount}")
        }

        @SingleClick
        private fun initClickListeners() {
            // 关闭按钮
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    Log.d("BoxSelectionDialog", "点击关闭按钮")
                    // The listener is notified before the dialog is dismissed.
                    listener?.onClose(dialog)
                    dismiss()
                }
            })
        }

        private fun handleBoxClick(boxId: String, boxName: String, boxIndex: Int, isSoldOut: Boolean) {
            // For example, boxIndex 0 is reported as box 1, the same numbering used for
            // currentBoxIndex.
            val boxNumber = boxIndex + 1  // boxIndex是0开始，转换为1开始的箱子号
            Log.d("BoxSelectionDialog", "选择盲盒: $boxName, 第${boxNumber}箱, 是否售罄: $isSoldOut")
            listener?.onBoxSelected(boxId, boxName, boxNumber, isSoldOut)
            dismiss()
        }

        fun setOnListener(listener: OnListener): Builder {
            // Returns the builder so setters can be chained before refreshData.
            this.listener = listener
            return this
        }

        /**
         * 设置单个盲盒列表数据
         */
        fun setSingleBlindBoxList(singleBlindBoxList: List<ShowBlindBoxApi.SingleBlindBox>): Builder {
            this.singleBlindBoxList = singleBlindBoxList
            return this
        }

        /**
         * 设置盲盒详细信息
         */
        fun setShowBlindBoxDetail(detail: ShowBlindBoxApi.Bean): Builder {
            this.showBlindBoxDetail = detail
            return this
        }

        /**
         * 设置当前箱子号码（用于匹配选中状态）
         */
        fun setCurrentBoxIndex(boxIndex: Int): Builder {
            // Only stores the number; tiles pick it up on the next refreshData call.
            this.currentBoxIndex = boxIndex
            Log.d("BoxSelectionDialog", "设置当前箱子索引: $boxIndex")
            return this
        }

        /**
         * 刷新盲盒数据
         */
        fun refreshData(): Builder {
            // Both values must have been set, otherwise nothing is built and the grid stays empty.
            // Each call rebuilds all tiles from the current fields.
            if (singleBlindBoxList != null && showBlindBoxDetail != null) {
                setupBoxData()
            }
            return this
        }
    }
}

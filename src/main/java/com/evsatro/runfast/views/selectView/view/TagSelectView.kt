/*
 * Shows a list of selectable tags in a RecyclerView, chooses the layout manager from a config, and
 * leaves the selection rules to subclasses through abstract hooks. renderView stores the config,
 * background and optional click interceptor, then builds the controller through initController. It
 * copies the source items into dataList, calling checkChildSelectBean for each, and then installs
 * a layout manager and an adapter that binds each item with the default or the alternate theme
 * layout. Clicks on enabled items go first to the interceptor and, unless it returns true, then to
 * the abstract selectItem with the item's current index and the adapter. The adapter, the click
 * handlers and the add, remove and update methods all share dataList, so each change reaches the
 * screen only after a notify call.
 */
package com.evsatro.runfast.views.selectView.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayoutManager
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseCommonAdapter
import com.evsatro.runfast.base.BaseCommonViewHolder
import com.evsatro.runfast.databinding.ItemTagSingleSelectViewBinding
import com.evsatro.runfast.databinding.ViewTagSingleSelectBinding
import com.evsatro.runfast.databinding.WzItemTagSingleSelectViewBinding
import com.evsatro.runfast.themeUI.ThemeUIManager
import com.evsatro.runfast.utils.throttleClicks
import com.evsatro.runfast.views.selectView.controller.base.BaseSelectViewController

/**
 * 单选标签view
 *
 */
abstract class TagSelectView<BC : BaseSelectViewController<BC>> : FrameLayout {

    /**
     * Only the XML constructor exists; the binding below is inflated while the object is being
     * constructed.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Working list that the adapter renders. checkSelectIndex fills it with copies of the caller's
     * beans, while addData4Id adds the passed bean itself, and getDateSourceList hands out this
     * same list.
     */
    protected val dataList = ArrayList<ItemSingleSelectBean>()

    /**
     * Inflated with attachToParent set to true, so the tag RecyclerView becomes a child of this
     * FrameLayout as soon as the view is constructed.
     */
    private val viewBinding =
        ViewTagSingleSelectBinding.inflate(LayoutInflater.from(context), this, true)

    //列表布局的配置
    private var layoutConfig: TagSelectViewLayoutConfig? = null

    //根布局view的背景图
    private var rootBackgroundRes: Int = R.color.transparent

    //默认选中
    private var doFirstSelect: Boolean = false

    //拦截点击，返回true就结束，false就继续
    private var interceptorSelectItem: ((pos: Int, selectItem: ItemSingleSelectBean, mController: BC) -> Boolean)? =
        null

    /**
     * Assigned only in init, which runs from renderView; the click lambdas read it, so touching it
     * before renderView throws, because it is lateinit.
     */
    protected lateinit var mController: BC

    /**
     * 需渲染数据
     * */
    fun renderView(
        layoutConfig: TagSelectViewLayoutConfig,
        rootBackgroundRes: Int,
        sourceList: ArrayList<ItemSingleSelectBean>,
        doFirstSelect: Boolean = false
    ) {
        // Passes a null interceptor, which also clears any interceptor set earlier with
        // setInterceptorSelectItem.
        renderView(layoutConfig, rootBackgroundRes, sourceList, doFirstSelect, null)
    }

    /**
     * 需渲染数据
     * */
    fun renderView(
        layoutConfig: TagSelectViewLayoutConfig,
        rootBackgroundRes: Int,
        sourceList: ArrayList<ItemSingleSelectBean>,
        doFirstSelect: Boolean = false,
        interceptorSelectItem: ((pos: Int, selectItem: ItemSingleSelectBean, mController: BC) -> Boolean)?
    ) {
        // These fields are stored before init and checkSelectIndex run, so the controller and the
        // subclass hooks called from them see the new values rather than those of an earlier
        // render.
        this.doFirstSelect = doFirstSelect

        this.rootBackgroundRes = rootBackgroundRes
        this.layoutConfig = layoutConfig

        this.interceptorSelectItem = interceptorSelectItem

        //初始化
        this.init()

        //校核选中、未选中的position
        this.checkSelectIndex(sourceList)

        // By this point init has created mController and checkSelectIndex has filled dataList, so
        // the layout manager and adapter below are set on data that is already prepared.
        when(layoutConfig.type){
            // Both linear types share one branch and differ only in orientation; for example
            // LINEARLAYOUT_HORIZONTAL gives a single row that scrolls sideways, never reversed.
            TagSelectViewLayoutType.LINEARLAYOUT_HORIZONTAL,TagSelectViewLayoutType.LINEARLAYOUT_VERTICAL->{
                //横向布局or纵向布局
                viewBinding.rvTagSingleSelect.layoutManager = LinearLayoutManager(
                    context,
                    if(layoutConfig.type==TagSelectViewLayoutType.LINEARLAYOUT_HORIZONTAL) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL,
                    false
                )
            }
            // spanCount columns; convert gives grid items MATCH_PARENT width, so each tag fills
            // its cell.
            TagSelectViewLayoutType.GRIDLAYOUT->{
                //宫格布局
                viewBinding.rvTagSingleSelect.layoutManager =
                    GridLayoutManager(context, layoutConfig.spanCount)
            }
            // Flexbox wraps tags onto new rows by their own width, which is why items outside the
            // grid keep WRAP_CONTENT.
            TagSelectViewLayoutType.FLOWLAYOUT->{
                //流式布局
                viewBinding.rvTagSingleSelect.layoutManager =
                    FlexboxLayoutManager(context)
            }
        }
        // The background goes on the RecyclerView, not on this FrameLayout.
        viewBinding.rvTagSingleSelect.setBackgroundResource(rootBackgroundRes)

        // The item layout is picked once here, and convert re-checks the same flag to cast the
        // holder's binding to the class of that layout. The adapter is given dataList itself, so
        // later edits to the list appear after a notify.
        viewBinding.rvTagSingleSelect.adapter = object : BaseCommonAdapter<ItemSingleSelectBean>(
            if (ThemeUIManager.isDefaultUI()) R.layout.item_tag_single_select_view else R.layout.wz_item_tag_single_select_view,
            dataList,
        ) {
            // Every visual property is set on each bind, for both states, because recycled holders
            // still carry the look of the item they showed before.
            override fun convert(holder: BaseCommonViewHolder, item: ItemSingleSelectBean) {
                super.convert(holder, item)
                if (ThemeUIManager.isDefaultUI()) {
                    val itemBinding = holder.binding as ItemTagSingleSelectViewBinding
                    // Margins come from the item, and the width depends on the layout type, as
                    // described at the layout manager branches.
                    itemBinding.llRoot.updateLayoutParams<RecyclerView.LayoutParams> {
                        setMargins(
                            item.margin.start,item.margin.top,item.margin.end,item.margin.bottom
                        )
                        width =
                            if (layoutConfig.type==TagSelectViewLayoutType.GRIDLAYOUT) {
                                RecyclerView.LayoutParams.MATCH_PARENT
                            } else {
                                RecyclerView.LayoutParams.WRAP_CONTENT
                            }
                    }
                    itemBinding.llRoot.setPadding(item.padding.start,item.padding.top,item.padding.end,item.padding.bottom)

                    // Image size, start margin and tint are applied only when the item has a
                    // textImg; otherwise the icon is removed from layout with GONE.
                    if (item.textImg != null) {
                        itemBinding.ivImg.visibility = View.VISIBLE
                        itemBinding.ivImg.setImageResource(item.textImg!!.imgRes)
                        itemBinding.ivImg.updateLayoutParams<LinearLayout.LayoutParams> {
                            width = item.textImg!!.width
                            height = item.textImg!!.height
                            setMargins(item.textImg!!.marginStart,0,0,0)
                        }
                        // The filter is cleared first, because the holder may have been tinted for
                        // another item; when no tint resource exists for the current state, the
                        // icon shows its own colors.
                        itemBinding.ivImg.colorFilter = null
                        if (item.isSelect) {
                            if (item.textImg!!.selectTintImgRes != null) {
                                itemBinding.ivImg.setColorFilter(ContextCompat.getColor(context,item.textImg!!.selectTintImgRes!!))
                            }
                        } else {
                            if (item.textImg!!.unSelectTintImgRes != null) {
                                itemBinding.ivImg.setColorFilter(ContextCompat.getColor(context,item.textImg!!.unSelectTintImgRes!!))
                            }
                        }
                    } else {
                        itemBinding.ivImg.visibility = View.GONE
                    }

                    // A count of 0 or less is hidden; text that is not a plain number (a capped
                    // "99+") is shown as it is.
                    itemBinding.tvNum.visibility =
                        if (item.numberText.isNullOrEmpty() || (item.numberText?.toIntOrNull() ?: 1) <= 0) {
                            // For example, "0" or "-3" parse to numbers of 0 or less and hide the
                            // badge, "5" shows it, and "99+" fails toIntOrNull, falls back to 1
                            // and is shown.
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                    itemBinding.tvNum.text = item.numberText

                    itemBinding.tvText.text = item.text
                    itemBinding.tvText.typeface = if (item.isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT//是否加粗

                    // minimumWidth takes pixels, so item.minWidth is used as a pixel value.
                    itemBinding.llRoot.minimumWidth = item.minWidth

                    // 取消选中后为不可点击状态
                    if (item.isCantSelect) {
                        // Setting isEnabled to false keeps the root from taking presses, and this
                        // branch attaches no click handler.
                        itemBinding.llRoot.isEnabled = false
                        itemBinding.tvText.textSize = item.cantSelectTextSize
                        itemBinding.llRoot.setBackgroundResource(item.cantSelectBGRes)

                        itemBinding.tvText.setTextColor(context.resources.getColor(item.cantSelectTextColorRes))
                    } else {
                        itemBinding.llRoot.isEnabled = true

                        // TextView treats this float as sp.
                        itemBinding.tvText.textSize =
                            if (item.isSelect) item.selectTextSize else item.unSelectTextSize

                        itemBinding.llRoot.setBackgroundResource(if (item.isSelect) item.selectBGRes else item.unSelectBGRes)

                        itemBinding.tvText.setTextColor(
                            context.resources.getColor(
                                if (item.isSelect) {
                                    item.selectTextColorRes
                                } else {
                                    item.unSelectTextColorRes
                                }
                            )
                        )
                        // The index is looked up with indexOf at click time, not captured at bind,
                        // so it reflects the item's place after adds or removes. indexOf compares
                        // with equals, so if two entries are equal it returns the first.
                        itemBinding.llRoot.throttleClicks {
                            // If the interceptor returns true, the click is consumed; a false
                            // result or a null interceptor lets it go on to selectItem.
                            if (interceptorSelectItem?.invoke(
                                    dataList.indexOf(item),
                                    item,
                                    mController
                                ) == true
                            ) {
                                return@throttleClicks
                            }

                            // this is the anonymous adapter, the same object getAdapter returns.
                            selectItem(
                                dataList.indexOf(item),
                                item,
                                this
                            )
                        }
                    }
                }else{
                    // Alternate theme: bound the same way as the default branch except for the
                    // count badge.
                    val itemBinding = holder.binding as WzItemTagSingleSelectViewBinding
                    itemBinding.llRoot.updateLayoutParams<RecyclerView.LayoutParams> {
                        setMargins(
                            item.margin.start,item.margin.top,item.margin.end,item.margin.bottom
                        )
                        width =
                            if (layoutConfig.type==TagSelectViewLayoutType.GRIDLAYOUT) {
                                RecyclerView.LayoutParams.MATCH_PARENT
                            } else {
                                RecyclerView.LayoutParams.WRAP_CONTENT
                            }
                    }
                    itemBinding.llRoot.setPadding(item.padding.start,item.padding.top,item.padding.end,item.padding.bottom)

                    if (item.textImg != null) {
                        itemBinding.ivImg.visibility = View.VISIBLE
                        itemBinding.ivImg.setImageResource(item.textImg!!.imgRes)
                        itemBinding.ivImg.updateLayoutParams<LinearLayout.LayoutParams> {
                            width = item.textImg!!.width
                            height = item.textImg!!.height
                            setMargins(item.textImg!!.marginStart,0,0,0)
                        }
                        itemBinding.ivImg.colorFilter = null
                        if (item.isSelect) {
                            if (item.textImg!!.selectTintImgRes != null) {
                                itemBinding.ivImg.setColorFilter(ContextCompat.getColor(context,item.textImg!!.selectTintImgRes!!))
                            }
                        } else {
                            if (item.textImg!!.unSelectTintImgRes != null) {
                                itemBinding.ivImg.setColorFilter(ContextCompat.getColor(context,item.textImg!!.unSelectTintImgRes!!))
                            }
                        }
                    } else {
                        itemBinding.ivImg.visibility = View.GONE
                    }

                    // Here only null or empty text hides the badge, so "0" is shown, unlike in the
                    // default branch.
                    itemBinding.tvNum.visibility =
                        if (item.numberText.isNullOrEmpty()) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                    itemBinding.tvNum.text = item.numberText

                    itemBinding.tvText.text = item.text
                    itemBinding.tvText.typeface = if (item.isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

                    itemBinding.llRoot.minimumWidth = item.minWidth

                    // 取消选中后为不可点击状态
                    if (item.isCantSelect) {
                        itemBinding.llRoot.isEnabled = false
                        itemBinding.tvText.textSize = item.cantSelectTextSize
                        itemBinding.llRoot.setBackgroundResource(item.cantSelectBGRes)

                        itemBinding.tvText.setTextColor(context.resources.getColor(item.cantSelectTextColorRes))
                    } else {
                        itemBinding.llRoot.isEnabled = true

                        itemBinding.tvText.textSize =
                            if (item.isSelect) item.selectTextSize else item.unSelectTextSize

                        itemBinding.llRoot.setBackgroundResource(if (item.isSelect) item.selectBGRes else item.unSelectBGRes)

                        itemBinding.tvText.setTextColor(
                            context.resources.getColor(
                                if (item.isSelect) {
                                    item.selectTextColorRes
                                } else {
                                    item.unSelectTextColorRes
                                }
                            )
                        )

                        // Same click path as the default theme: the interceptor runs first, then
                        // the abstract selectItem with the item's current index.
                        itemBinding.llRoot.throttleClicks {
                            if (interceptorSelectItem?.invoke(
                                    dataList.indexOf(item),
                                    item,
                                    mController
                                ) == true
                            ) {
                                return@throttleClicks
                            }

                            selectItem(
                                dataList.indexOf(item),
                                item,
                                this
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Before renderView sets an adapter, this cast of null to a non-null type throws.
     */
    fun getAdapter(): BaseCommonAdapter<ItemSingleSelectBean> {
        return viewBinding.rvTagSingleSelect.adapter as BaseCommonAdapter<ItemSingleSelectBean>
    }

    /**
     * Returns a binding only for a holder that is currently laid out; it returns null when the
     * item is off screen or when the alternate theme binding is in use, since as? gives null then.
     */
    fun getItemViewBinding(itemPos:Int):ItemTagSingleSelectViewBinding?{
        val viewHold = viewBinding.rvTagSingleSelect.findViewHolderForLayoutPosition(itemPos)
        return if (viewHold!=null){
            (viewHold as BaseCommonViewHolder).binding as? ItemTagSingleSelectViewBinding
        }else{
            null
        }
    }

    /**
     * 切换控制器
     * */
    abstract fun initController():BC

    /**
     * 初始化
     * */
    private fun init(){
        // A new controller is made on every renderView. It receives the interceptor once, here, so
        // a later setInterceptorSelectItem changes only this view's field and not the
        // controller's.
        mController = initController()
        mController.setInterceptorSelectItem(interceptorSelectItem)
        this.initView()
    }

    /**
     * 初始化-view
     * 可重写
     * */
    open fun initView(){

    }

    /**
     * 单个元素选中
     * */
    fun selectItem(pos: Int) {
        // Ignores -1 and indices past the end. Valid ones go to the abstract selectItem with the
        // installed adapter, so renderView must have run first.
        if (pos != -1&&pos<dataList.size) {
            selectItem(pos, dataList[pos], getAdapter())
        }
    }

    /**
     * 设置点击拦截，可实现拦截前和拦截后的自定义逻辑
     * true:拦截，不继续原本的点击事件，反之
     * */
    fun setInterceptorSelectItem(interceptorSelectItem: ((pos: Int, selectItem: ItemSingleSelectBean, mController: BC) -> Boolean)?) {
        // Replaces only the callback the click handlers read; the controller keeps the one it
        // received in init.
        this.interceptorSelectItem = interceptorSelectItem
    }

    /**
     * Called from item clicks and from selectItem(pos). The subclass decides how isSelect changes
     * across items and which adapter refresh to issue.
     */
    abstract fun selectItem(
        selectPos: Int,
        selectItem: ItemSingleSelectBean,
        adapter: BaseCommonAdapter<ItemSingleSelectBean>
    )

    /**
     * 校核选中、未选中的position
     * */
    private fun checkSelectIndex(sourceList: ArrayList<ItemSingleSelectBean>) {
        // itemPos matches the copy's index in dataList only when dataList starts empty, as it does
        // after the clear in setData.
        var itemPos = 0
        for (lookItem in sourceList) {
            // Field-by-field copy, so changes to isSelect here do not touch the caller's beans;
            // textImg, margin, padding and customData are still the same objects as the source's.
            val item = ItemSingleSelectBean(
                lookItem.id,
                lookItem.text,
                lookItem.customData,
                lookItem.textImg,
                lookItem.numberText,
                lookItem.unSelectTextColorRes,
                lookItem.selectTextColorRes,
                lookItem.cantSelectTextColorRes,
                lookItem.unSelectBGRes,
                lookItem.selectBGRes,
                lookItem.cantSelectBGRes,
                lookItem.selectTextSize,
                lookItem.unSelectTextSize,
                lookItem.cantSelectTextSize,
                lookItem.isBold,
                lookItem.minWidth,
                lookItem.margin,
                lookItem.padding,
                lookItem.isSelect,
                lookItem.isCantSelect,
            )

            dataList.add(item)

            // The hook runs after the add, so the copy is already in dataList at itemPos when the
            // subclass sees it.
            checkChildSelectBean(itemPos, item)

            itemPos++
        }
        // Receives the caller's original list, not the copies in dataList.
        checkSelectIndexFinish(sourceList)

        // Runs only after every item has been copied and checked; the flag is the one stored by
        // the last renderView.
        if (doFirstSelect) {
            this.doFirstCallback()
        }
    }

    /**
     * 全局重置，解析数据解析完成
     * 可重写
     * */
    open fun checkSelectIndexFinish(sourceList: ArrayList<ItemSingleSelectBean>) {

    }

    /**
     * 全局重置，解析数据每个元素时
     * */
    abstract fun checkChildSelectBean(itemPos: Int, item: ItemSingleSelectBean)

    /**
     * 除去重制，删除，增加操作刷新数据
     * */
    open fun resolveDataSelectStatus() {
    }

    /**
     * 默认选中
     * 可重写
     * */
    open fun doFirstCallback() {

    }

    /**
     * 更新全部数据
     * */
    fun notifyDataChangeAll() {
        // Rebinds every visible holder, which also reattaches click handlers and resets styles.
        viewBinding.rvTagSingleSelect.adapter?.notifyDataSetChanged()
    }

    /**
     * Clears and then rebuilds from the new source, rerunning the per-item hook, the finish hook
     * and, when doFirstSelect was set, doFirstCallback, before redrawing everything.
     */
    fun setData(sourceList: ArrayList<ItemSingleSelectBean>){
        this.dataList.clear()
        checkSelectIndex(sourceList)
        notifyDataChangeAll()
    }

    /**
     * 增加数据--单个
     * */
    fun addData4Id(
        addData: ItemSingleSelectBean,
    ) {
        // Ids act as a uniqueness key: when one already exists, nothing is added and no refresh
        // happens.
        val addLook = dataList.firstOrNull { it.id == addData.id }

        if (addLook == null) {
            // The bean is added as passed: it is not copied, and checkChildSelectBean is not
            // called for it.
            dataList.add(addData)

            if (addData.isSelect) {
                // The new item sits at the last index; for example, with 3 items it is at 3 and
                // goes through the subclass selectItem.
                selectItem(dataList.size - 1)
            }

            notifyDataChangeAll()
        }
    }

    /**
     * 删除数据--单个
     * */
    fun removeData4Id(
        removeData: ItemSingleSelectBean,
    ) {
        // Matched by id, not by object, so an equal-id bean from elsewhere removes the stored one;
        // the list is redrawn even when no match is found.
        val removeLook = dataList.firstOrNull { it.id == removeData.id }
        if (removeLook != null) {
            dataList.remove(removeLook)
        }
        notifyDataChangeAll()
    }

    /**
     * 更新数据--单个
     * */
    fun notifyDataChangePos(
        pos: Int,
        text: String,
        isRefresh:Boolean=true
    ) {
        // An out-of-range pos is caught and printed, leaving the list unchanged; isRefresh set to
        // false lets a caller change several items and then refresh once.
        try {
            dataList[pos].text = text
            if (isRefresh){
                viewBinding.rvTagSingleSelect.adapter?.notifyItemChanged(pos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getItem(
        pos: Int
    ): ItemSingleSelectBean? {
        // Returns null instead of throwing for an index outside dataList.
        return try {
            dataList[pos]
        }catch (e:Exception){
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the live list, not a copy, so edits through it show only after a notify call.
     */
    fun getDateSourceList(): ArrayList<ItemSingleSelectBean>{
        return  dataList
    }

    /**
     * 更新数据--单个
     * */
    fun notifyDataChangePos(
        pos: Int,
        selectStatus: Boolean,
        isRefresh:Boolean=true
    ) {
        // Only this item's flag changes; other items keep their isSelect, so keeping a single
        // selection is up to the caller or the subclass selectItem.
        try {
            dataList[pos].isSelect = selectStatus
            if (isRefresh){
                viewBinding.rvTagSingleSelect.adapter?.notifyItemChanged(pos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

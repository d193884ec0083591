/*
 * Runs the order home screen that the three themed home fragments share. The active tab index
 * lives in the activity-scoped MainActivityViewModel, and its observer calls switchTab, which
 * resets batch mode, adjusts the filter tags and calls loadOrders. loadOrders cancels any request
 * tagged with this fragment and fetches the tab's URL with the store, filter and time parameters.
 * showOrders then refills the list and the select-all id list, sets the filter counts and posts
 * order_stat as an EventBus event. Store, merchant, push and poll signals arrive through LiveData
 * observers or EventBus and end in a reload. The batch selection is kept in viewModel.selectedIds
 * and read on every bind, so each change to it is followed by notifyDataSetChanged.
 */
package com.evsatro.runfast.themeUI

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseFragmentNoP
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.HomeFragmentBinding
import com.evsatro.runfast.databinding.ItemHomeOrderBinding
import com.evsatro.runfast.global.EventAction
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.MessageEvent
import com.evsatro.runfast.model.Order
import com.evsatro.runfast.model.OrderDownCount
import com.evsatro.runfast.model.OrderResult
import com.evsatro.runfast.model.OrderStat
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.evsatro.runfast.themeUI.helper.HomeHelper
import com.evsatro.runfast.ui.dialog.CommonViewMenuPop
import com.evsatro.runfast.ui.main.MainActivityViewModel
import com.evsatro.runfast.ui.orderDetail.OrderDetailActivity
import com.evsatro.runfast.utils.CommonUtils
import com.evsatro.runfast.utils.TimeUtils
import com.evsatro.runfast.views.selectView.view.ItemSingleSelectBean
import com.evsatro.runfast.views.selectView.view.TagSelectViewLayoutConfig
import com.evsatro.runfast.views.selectView.view.TagSelectViewLayoutType
import com.google.android.material.tabs.TabLayout
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 首页（三种主题共用）：订单状态tab及单数、筛选标签与时间菜单、当前tab的订单列表、切换门店、
 * 未读消息红点、异常提醒铃铛、批量操作；推送、轮询、订单操作之后刷新列表
 */
abstract class BaseHomeFragment : BaseFragmentNoP<HomeFragmentBinding>() {

    /**
     * TAB_TITLES and TAB_URLS are indexed by the same tab position, 0 to 5, and showOrderStat
     * builds its counts in the same order, so a reorder has to change all three together.
     */
    companion object {
        private val TAB_TITLES = arrayOf("待发单", "待接单", "待取件", "配送中", "已完成", "已取消")
        private val TAB_URLS = arrayOf(
            UrlConstants.GET_WAIT_SEND_ORDERS, UrlConstants.GET_GET_ORDERS, UrlConstants.GET_WAIT_TAKE_ORDERS,
            UrlConstants.GET_SEND_ORDERS, UrlConstants.GET_OVER_ORDERS, UrlConstants.GET_REPEAL_ORDERS
        )
        // 待取件及之前的订单可批量操作
        private const val LAST_BATCH_TAB = 2
        /**
         * Upper limit on the number of ids handed to a batch action; selectAll takes the first
         * 100, and the selection counts as complete once it reaches min(allIds.size, 100).
         */
        private const val MAX_SELECT = 100
    }

    protected val viewModel: MainActivityViewModel by activityViewModels()
    private val orders = ArrayList<Order>()
    /**
     * Ids of every order matching the current query, taken from res.ids when the server sends it,
     * so it can be longer than the visible list; select-all draws from it.
     */
    private var allIds: List<String> = emptyList()
    /**
     * Stays -1 until switchTab runs, and loadOrders does nothing while it is negative, so no
     * request goes out before the first tab index arrives.
     */
    private var currentTab = -1
    /**
     * Built on the first tap and reused afterwards, so the same popup instance is shown each time.
     */
    private var timeMenu: CommonViewMenuPop? = null
    private val adapter = OrderAdapter()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): HomeFragmentBinding =
        HomeFragmentBinding.inflate(inflater, container, false)

    override fun initView() {
        // Tabs are added without selecting them, so no selection callback fires during setup; the
        // first selection comes from switchTab.
        TAB_TITLES.forEach { binding.tabLayout.addTab(binding.tabLayout.newTab().setText(it), false) }
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only a tab the user picks reaches the view model; when switchTab selects a tab
                // itself, currentTab already equals that position, so setTabIndex is not called
                // again in a loop.
                if (tab.position != currentTab) viewModel.setTabIndex(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The filter tags come from viewModel.filterDateList; a click stores the tag id as
        // orderTimeType and reloads with the loading dialog.
        binding.tagSelectView.renderView(
            tagSelectViewLayoutConfig = TagSelectViewLayoutConfig(TagSelectViewLayoutType.LINEARLAYOUT_HORIZONTAL),
            backgroundColor = R.color.transparent,
            contentArrayList = viewModel.filterDateList,
            onItemClick = { _, item ->
                viewModel.orderTimeType = item.id
                loadOrders()
            }
        )
        binding.rvOrders.adapter = adapter
        binding.tvStoreName.setOnClickListener { viewModel.homeHelper.chooseStore() }
        binding.flBell.setOnClickListener { viewModel.homeHelper.showExceptionTips(this) }
        binding.tvTimeFilter.setOnClickListener { showTimeMenu(it) }
        // A null value counts as off, so the first tap turns batch mode on.
        binding.tvBatch.setOnClickListener { viewModel.isBatch.value = viewModel.isBatch.value != true }
        binding.tvSelectAll.setOnClickListener { selectAll() }
        // selectedIds() shows a toast and returns null when nothing is selected, so the batch
        // helpers only ever receive a non-empty list.
        binding.btnBatchCancel.setOnClickListener {
            selectedIds()?.let { viewModel.homeHelper.batchCancel(requireActivity(), it) }
        }
        binding.btnBatchSend.setOnClickListener {
            selectedIds()?.let { viewModel.homeHelper.batchSend(requireActivity(), it) }
        }
    }

    override fun initVariables() {
        // Registered here and unregistered in onDestroyView, so the subscription follows the
        // view's lifetime.
        EventBus.getDefault().register(this)
        // Observers tied to viewLifecycleOwner are removed when the view is destroyed, so a
        // recreated view does not collect duplicate observers.
        val owner = viewLifecycleOwner
        // A null index is skipped; fetchData sets 0 when no index exists yet.
        viewModel.tabIndex.observe(owner) { it?.let(::switchTab) }
        viewModel.orderStat.observe(owner) { showOrderStat(it ?: OrderStat()) }
        viewModel.orderDownCount.observe(owner) { showFilterCount(it ?: OrderDownCount()) }
        // showStore may switch to the first store and set storeId again, which runs this observer
        // a second time.
        viewModel.storeId.observe(owner) {
            showStore()
            loadOrders()
        }
        viewModel.notifyStore.observe(owner) { if (it) showStore() }
        viewModel.notifyList.observe(owner) { loadOrders(false) }
        // notifyOrderList is a counter that OrderLogDialog's callback increments; a value of 0
        // does not reload.
        viewModel.notifyOrderList.observe(owner) { if (it != 0) loadOrders(false) }
        viewModel.isShowRedPoint.observe(owner) { binding.vMsgDot.isVisible = it }
        viewModel.badinHandle.observe(owner) { binding.vBellDot.isVisible = it.hasAlert() }
        viewModel.loadMerchantInfo.observe(owner) { if (it) showMerchant() }
        viewModel.showBatchButton.observe(owner) { binding.tvBatch.isVisible = it }
        // Leaving batch mode clears the selection, and the rebind shows or hides the check boxes
        // on every row.
        viewModel.isBatch.observe(owner) { batch ->
            binding.llBatch.isVisible = batch
            binding.tvBatch.text = if (batch) "退出批量" else "批量操作"
            if (!batch) viewModel.clearSelectedId()
            adapter.notifyDataSetChanged()
        }
        viewModel.selectedIds.observe(owner) { ids ->
            val count = ids?.size ?: 0
            binding.tvSelectedCount.text = "已选${count}单"
            // Example: with 250 ids the selection is full at 100; with 30 ids it is full at 30; an
            // empty selection never counts as full.
            viewModel.isSelectAll.value = count > 0 && count >= minOf(allIds.size, MAX_SELECT)
            adapter.notifyDataSetChanged()
        }
        viewModel.isSelectAll.observe(owner) { binding.tvSelectAll.text = if (it) "取消全选" else "全选" }
    }

    override fun fetchData() {
        // Only the first start sets tab 0; a recreated view keeps the activity-scoped index, and
        // the tabIndex observer replays it and reloads.
        if (viewModel.tabIndex.value == null) viewModel.setTabIndex(0)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        // Cancels the pending list request so its callback cannot reach a destroyed binding;
        // onError skips the toast for cancelled calls.
        OkHttpUtils.getInstance().cancelTag(this)
        super.onDestroyView()
    }

    /** 推送的新订单和22秒轮询都刷新当前列表（不显示加载框） */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshOrders(event: MessageEvent<Any?>) {
        // Other actions on the shared bus are ignored by this subscriber.
        if (event.action == EventAction.PUSH_REFRESH_ORDERS || event.action == EventAction.REFRESH_ERROR_ORDERS) {
            loadOrders(false)
        }
    }

    private fun switchTab(index: Int) {
        currentTab = index
        // currentTab is set first and the tab is selected only when it is not already selected, so
        // the tab listener does not feed the index back.
        binding.tabLayout.getTabAt(index)?.takeIf { !it.isSelected }?.select()
        // Switching tabs always leaves batch mode, which also clears the selection through the
        // isBatch observer.
        viewModel.isBatch.value = false
        viewModel.showBatchButton.value = index <= LAST_BATCH_TAB
        // Batch send appears only on the waiting-to-send tab, while batch cancel is available on
        // tabs 0 to 2.
        binding.btnBatchSend.isVisible = index == HomeHelper.TAB_WAIT_SEND
        // 待出餐只出现在骑手取件之前的状态里
        if (index <= LAST_BATCH_TAB) {
            binding.tagSelectView.addData4Id(viewModel.waitMealBean)
        } else {
            binding.tagSelectView.removeData4Id(viewModel.waitMealBean)
        }
        // Adding or removing the wait-meal tag can remove the current orderTimeType, so the filter
        // is re-resolved before loading.
        selectFilter()
        loadOrders()
    }

    /** 选中 orderTimeType 对应的筛选标签，该标签不在时回到"总单" */
    private fun selectFilter() {
        val list = binding.tagSelectView.getDateSourceList()
        // indexOfFirst returns -1 when the id is absent, and that becomes 0. Example:
        // orderTimeType "3" on tab 3, where the wait-meal tag was removed, falls back to the first
        // tag. An empty list gives null and "0".
        val pos = list.indexOfFirst { it.id == viewModel.orderTimeType }.coerceAtLeast(0)
        viewModel.orderTimeType = list.getOrNull(pos)?.id ?: "0"
        // Marks exactly one tag as selected and clears the rest.
        list.indices.forEach { binding.tagSelectView.notifyDataChangePos(it, it == pos) }
    }

    private fun loadOrders(showLoading: Boolean = true) {
        if (currentTab < 0 || view == null) return
        // The tab is captured so that a response belonging to an earlier tab is dropped in
        // onResponse.
        val tab = currentTab
        // Only the latest query can deliver results; the cancelled call reaches onError with
        // isCanceled set and shows no toast.
        OkHttpUtils.getInstance().cancelTag(this)
        OkHttpUtils.get().url(TAB_URLS[tab]).tag(this)
            .addParams("store_id", GlobalVariables.storeId)
            .addParams("order_time_type", viewModel.orderTimeType)
            .addParams("time_select", viewModel.timeSelect)
            .build().execute(object : JSONCallBack() {
                override fun onBefore(request: Request, id: Int) {
                    if (showLoading) viewModel.setLoading(true)
                }

                override fun onAfter(id: Int) {
                    if (showLoading) viewModel.setLoading(false)
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    if (!call.isCanceled) CommonUtils.toast("网络异常")
                }

                override fun onResponse(response: JSONObject?, id: Int) {
                    // A null response compares as null != 200 and takes this branch, showing the
                    // server message, which may be null.
                    if (response?.getIntValue("code") != 200) {
                        CommonUtils.toast(response?.getString("message"))
                    } else if (tab == currentTab && view != null) {
                        showOrders(JSON.parseObject(response.getString("data"), OrderResult::class.java))
                    }
                }
            })
    }

    private fun showOrders(res: OrderResult) {
        orders.clear()
        orders.addAll(res.orders)
        // ids is a comma-separated string with empty pieces removed, for example "a,,b," gives [a,
        // b]; without it, the ids of the visible orders are used.
        allIds = res.ids?.split(",")?.filter { it.isNotEmpty() } ?: res.orders.map { it.order_id }
        adapter.notifyDataSetChanged()
        binding.tvEmpty.isVisible = orders.isEmpty()
        // Setting the backing LiveData triggers the orderDownCount observer, which updates the tag
        // counts.
        viewModel._orderDownCount.value = res.order_dow_count
        // The tab counts are not set here; they are posted as an UPDATE_ORDER_STAT event.
        EventBus.getDefault().post(MessageEvent(EventAction.UPDATE_ORDER_STAT, res.order_stat))
    }

    private fun showOrderStat(stat: OrderStat) {
        // Example: wait_send 3 labels the first tab "待发单(3)".
        val counts = intArrayOf(stat.wait_send, stat.wait_get, stat.wait_take, stat.send, stat.over, stat.repeal)
        counts.forEachIndexed { i, n -> binding.tabLayout.getTabAt(i)?.text = "${TAB_TITLES[i]}($n)" }
    }

    private fun showFilterCount(count: OrderDownCount) {
        // Maps tag ids to counts: "1" instant, "2" appointment, "3" wait_meal, "4" self_delivery;
        // any other id, including "0", gets the total.
        binding.tagSelectView.getDateSourceList().forEachIndexed { pos, item ->
            val n = when (item.id) {
                "1" -> count.instant
                "2" -> count.appointment
                "3" -> count.wait_meal
                "4" -> count.self_delivery
                else -> count.all
            }
            showFilterCount(pos, item, n)
        }
        // One full refresh after every item has been updated.
        binding.tagSelectView.notifyDataChangeAll()
    }

    /** 筛选标签上的单数，用角标显示 */
    protected open fun showFilterCount(pos: Int, item: ItemSingleSelectBean, count: Int) {
        // The badge is hidden for a count of zero.
        item.numberText = if (count > 0) count.toString() else null
    }

    /** 当前门店；没有选过或已不在列表里时取第一个门店 */
    private fun showStore() {
        val stores = viewModel.stores
        val store = stores.find { it.store_id == GlobalVariables.storeId }
        // When the saved store is not in a non-empty list, the code switches to the first store
        // and returns; the storeId observer then calls showStore again, which finds the store and
        // sets the label. With no stores it shows "全部门店".
        if (store == null && stores.isNotEmpty()) {
            GlobalVariables.storeId = stores[0].store_id
            viewModel.setStoreId(stores[0].store_id)
            return
        }
        binding.tvStoreName.text = "${store?.store_name ?: "全部门店"} ▾"
    }

    /** 商户信息：名称、剩余单量；未开通自配送时去掉"自配送"筛选 */
    private fun showMerchant() {
        val merchant = GlobalVariables.merchant ?: return
        // A null package_balance is shown as "0".
        binding.tvMerchantName.text = "${merchant.merchant_name}  剩余单量 ${merchant.package_balance ?: "0"}"
        if (merchant.is_open_self_delivery == "1") {
            binding.tagSelectView.addData4Id(viewModel.selfShippingBean)
        } else {
            binding.tagSelectView.removeData4Id(viewModel.selfShippingBean)
        }
        // Reloads only when the current filter was the removed self-delivery tag; selectFilter
        // then falls back to the first tag.
        if (binding.tagSelectView.getDateSourceList().none { it.id == viewModel.orderTimeType }) {
            selectFilter()
            loadOrders()
        }
    }

    private fun showTimeMenu(anchor: View) {
        // The callback dismisses the popup, stores the chosen time id, updates the label and
        // reloads.
        val menu = timeMenu ?: CommonViewMenuPop(requireContext(), CommonViewMenuPop.getMainFilterBean(), { popup, _, item ->
            popup?.dismiss()
            viewModel.timeSelect = item.id
            binding.tvTimeFilter.text = item.text
            loadOrders()
        }).also { timeMenu = it }
        menu.show(anchor)
    }

    private fun selectAll() {
        // A second tap on select-all clears the selection.
        if (viewModel.isSelectAll.value == true) {
            viewModel.clearSelectedId()
            return
        }
        // The toast only warns; the first 100 ids are still selected.
        if (allIds.size > MAX_SELECT) CommonUtils.toast("最多只能选择100个订单")
        viewModel.setAllSelectedId(allIds.take(MAX_SELECT).toMutableList())
    }

    private fun selectedIds(): List<String>? {
        val ids = viewModel.selectedIds.value
        if (ids.isNullOrEmpty()) {
            CommonUtils.toast("请选择订单")
            return null
        }
        // Returns a copy, so later selection changes do not alter the list already handed to a
        // batch call.
        return ids.toList()
    }

    /**
     * An inner class, so it binds straight from the fragment's orders and viewModel.
     */
    private inner class OrderAdapter : RecyclerView.Adapter<BaseViewHolder<ItemHomeOrderBinding>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BaseViewHolder(ItemHomeOrderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = orders.size

        override fun onBindViewHolder(holder: BaseViewHolder<ItemHomeOrderBinding>, position: Int) {
            val order = orders[position]
            // batch and selected are read at bind time; every change to isBatch or selectedIds
            // calls notifyDataSetChanged, so the click handler below sees the current values.
            val batch = viewModel.isBatch.value == true
            val selected = viewModel.selectedIds.value?.contains(order.order_id) == true
            with(holder.binding) {
                tvFromMark.text = "${order.order_from} #${order.order_mark}"
                tvStatus.text = order.status_desc
                TimeUtils.disMtOrderTime(tvTimeTop, tvTimeBottom, order)
                tvCustomer.text = "${order.customer_name} ${order.customer_tel}"
                tvAddress.text = order.customer_address
                // Joins the delivery name and courier with two spaces, leaving out an empty
                // delivery name or a missing courier.
                tvDelivery.text = listOfNotNull(
                    order.delivery_name.ifEmpty { null },
                    order.courier?.let { "${it.courier_name} ${it.courier_tel}" }
                ).joinToString("  ")
                ivSelect.isVisible = batch
                ivSelect.setImageResource(if (selected) R.drawable.select_on else R.drawable.select_off)
                viewModel.homeHelper.bindOrderActions(this@BaseHomeFragment, this, order)
                // Only status "1" rows show single send, and never in batch mode.
                tvSend.isVisible = !batch && order.status == "1"
                tvSend.setOnClickListener { viewModel.homeHelper.sendOrder(requireActivity(), order.order_id) }
                tvFeeDetail.isVisible = !batch && order.merchant_pay_fee.isNotEmpty()
                tvFeeDetail.setOnClickListener { viewModel.homeHelper.showFeeDetail(requireActivity(), order) }
                // 批量模式下点击勾选，否则打开订单详情
                root.setOnClickListener {
                    if (!batch) {
                        startActivity(Intent(root.context, OrderDetailActivity::class.java).putExtra("orderId", order.order_id))
                        return@setOnClickListener
                    }
                    // Toggles this order's membership in the selection.
                    if (selected) viewModel.removeSelectedId(order.order_id) else viewModel.addSelectedId(order.order_id)
                }
            }
        }
    }
}

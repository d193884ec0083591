/*
 * Base class for paged log lists: subclasses give the title, the page request, the row binding and
 * the type dialog, and this class does the paging, filtering and empty state. refresh resets
 * paging and loads page 1, and the endless-scroll listener loads mPage while nothing is loading
 * and the end has not been reached. Each response updates the shared logs list, which the inner
 * Adapter reads through LoadMoreWrapper.
 */
package com.evsatro.runfast.ui.merchantReserves

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.ItemFundLogBinding
import com.evsatro.runfast.databinding.LogListActivityBinding
import com.evsatro.runfast.listener.EndlessRecyclerOnScrollListener
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.utils.LoadMoreWrapper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * 分页流水页（储备金明细、订单条数明细共用）：按类型筛选，滑到底加载下一页
 */
abstract class LogListActivity<T : Any> : BaseActivityNoP<LogListActivityBinding>() {

    /**
     * Current filter type; it is sent with every page request and given to the type dialog as its
     * preselected value.
     */
    protected var type = 0
    /**
     * Next page to request, counting from 1; it only advances after a non-empty page, so a failed
     * page is asked for again with the same number.
     */
    private var mPage = 1
    private val logs = mutableListOf<T>()
    private lateinit var adapter: LoadMoreWrapper

    /**
     * isLoading stops overlapping scroll loads; isNoMore is set once an empty page after page 1
     * shows that the list has ended.
     */
    private var isLoading = false
    private var isNoMore = false

    /** 进行中的请求：重新筛选时取消，迟到的旧页不会覆盖新列表 */
    private var request: Disposable? = null

    protected abstract val pageTitle: String

    protected abstract fun getLogs(type: Int, page: Int): Observable<List<T>>

    protected abstract fun bindLog(binding: ItemFundLogBinding, log: T)

    protected abstract fun showTypeDialog()

    override fun getViewBinding(): LogListActivityBinding {
        return LogListActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding.rlHead.tvTitle.text = pageTitle
        binding.llType.setOnClickListener { showTypeDialog() }
    }

    override fun initVariables() {
        adapter = LoadMoreWrapper(Adapter())
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addOnScrollListener(object : EndlessRecyclerOnScrollListener() {
            override fun onLoadMore() {
                if (!isNoMore && !isLoading) {
                    // The footer shows loading before the request starts; onSuccess replaces that
                    // state and onFail hides it.
                    adapter.setLoadState(adapter.LOADING)
                    getLogs()
                }
            }
        })
    }

    override fun fetchData() {
        refresh()
    }

    /** 选定类型后从第一页重新加载 */
    protected fun setType(type: Int, desc: String) {
        this.type = type
        binding.tvType.text = desc
        refresh()
    }

    private fun refresh() {
        // Disposing the old request keeps a late page of the previous type out of the list;
        // isLoading is reset here instead of waiting for the disposed request to clear it.
        request?.dispose()
        isLoading = false
        isNoMore = false
        mPage = 1
        getLogs()
    }

    private fun getLogs() {
        // 每个请求记住自己的页码，结果按该页处理
        val page = mPage
        val observer = getLogs(type, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<T>>() {
                override fun onStart() {
                    super.onStart()
                    // Only page 1 blocks the screen with a progress dialog; later pages rely on
                    // the footer.
                    if (page == 1) showProgressDialog()
                    isLoading = true
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                    isLoading = false
                }

                override fun onFail(error: NetErrorException) {
                    super.onFail(error)
                    adapter.setLoadState(adapter.GONE)
                }

                override fun onSuccess(res: List<T>) {
                    // Page 1 replaces the list. If page 1 is empty, the no-data view is shown. A
                    // later empty page marks the end. Otherwise the rows are appended and mPage
                    // becomes page + 1, so page 2 with rows sets mPage to 3.
                    if (page == 1) logs.clear()
                    if (page == 1 && res.isEmpty()) {
                        binding.recyclerView.visibility = View.GONE
                        binding.llNoLog.visibility = View.VISIBLE
                        adapter.setLoadState(adapter.GONE)
                    } else {
                        binding.recyclerView.visibility = View.VISIBLE
                        binding.llNoLog.visibility = View.GONE
                        if (res.isEmpty()) {
                            adapter.setLoadState(adapter.LOADING_END)
                            isNoMore = true
                        } else {
                            logs.addAll(res)
                            adapter.setLoadState(adapter.LOADING_COMPLETE)
                            mPage = page + 1
                        }
                    }
                }
            })
        request = observer
        composite.add(observer)
    }

    /**
     * Plain adapter over logs that LoadMoreWrapper wraps to add the footer; the subclass's bindLog
     * fills each row.
     */
    inner class Adapter : RecyclerView.Adapter<BaseViewHolder<ItemFundLogBinding>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<ItemFundLogBinding> {
            return BaseViewHolder(ItemFundLogBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        override fun onBindViewHolder(holder: BaseViewHolder<ItemFundLogBinding>, position: Int) {
            bindLog(holder.binding, logs[position])
        }

        override fun getItemCount(): Int {
            return logs.size
        }
    }
}

/*
 * Backs the courier management screen. riderList pages couriers through RiderPagingSource. Add,
 * edit, delete and set-default all go through request, which runs the call on the IO scheduler and
 * invokes onSuccess on the main thread. Every subscription is held in compositeDisposable, which
 * onCleared clears, so no onSuccess runs after the ViewModel is gone.
 */
package com.evsatro.runfast.ui.rider

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import com.evsatro.runfast.model.EmptyData
import com.evsatro.runfast.model.Rider
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.utils.ToastUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * 配送员信息：分页列表，添加、修改、删除、设为默认；操作成功后在主线程回调
 */
class RiderManagerActivityViewModel : ViewModel() {
    private val edit = MutableLiveData(false)

    /** 是否在管理（编辑）模式 */
    fun isEdit(): MutableLiveData<Boolean> = edit

    /**
     * cachedIn keeps loaded pages in viewModelScope, so a recreated screen that collects again
     * reuses them instead of reloading.
     */
    val riderList: Flow<PagingData<Rider>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE)) { RiderPagingSource() }.flow.cachedIn(viewModelScope)

    private val compositeDisposable = CompositeDisposable()

    /**
     * The default flag is sent as the string "1" or "0", and a null id in edit, delete or
     * set-default is sent as an empty string.
     */
    fun addRider(name: String, tel: String, isDefault: Boolean, onSuccess: () -> Unit) =
        request(RetrofitWrap.api.addSelfCourier(name, tel, if (isDefault) "1" else "0"), onSuccess)

    fun editRider(id: String?, name: String, tel: String, isDefault: Boolean, onSuccess: () -> Unit) =
        request(RetrofitWrap.api.editSelfCourier(id ?: "", name, tel, if (isDefault) "1" else "0"), onSuccess)

    fun deleteRider(id: String?, onSuccess: () -> Unit) =
        request(RetrofitWrap.api.delSelfCourier(id ?: ""), onSuccess)

    fun setSelect(rider: Rider, onSuccess: () -> Unit) =
        request(RetrofitWrap.api.setDefaultSelfCourier(rider.id ?: ""), onSuccess)

    private fun request(observable: Observable<List<EmptyData>>, onSuccess: () -> Unit) {
        compositeDisposable.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<EmptyData>>() {
                override fun onSuccess(res: List<EmptyData>) {
                    onSuccess()
                }
            }))
    }

    override fun onCleared() {
        compositeDisposable.clear()
    }

    /** 按页加载，空页表示没有更多 */
    private class RiderPagingSource : PagingSource<Int, Rider>() {
        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Rider> {
            // Paging passes no key on the first load or a refresh, so numbering starts at 1.
            val page = params.key ?: 1
            return try {
                // blockingFirst blocks the calling thread, so it runs on Dispatchers.IO instead of
                // the paging coroutine's thread.
                val list = withContext(Dispatchers.IO) { RetrofitWrap.api.getSelfCouriers(page).blockingFirst() }
                // Page 1 with ten items gives prev null and next 2; an empty page 3 gives prev 2
                // and next null, which stops further appends.
                LoadResult.Page(list, if (page == 1) null else page - 1, if (list.isEmpty()) null else page + 1)
            } catch (e: Exception) {
                // blockingFirst 把 NetErrorException 包在 RuntimeException 里
                ToastUtils.toast((e.cause ?: e).message)
                LoadResult.Error(e)
            }
        }

        /**
         * Returning null makes every refresh start again from page 1.
         */
        override fun getRefreshKey(state: PagingState<Int, Rider>): Int? = null
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}

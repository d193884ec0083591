/*
 * Lists the couriers the user has blacklisted and lets each one be removed. fetchData loads the
 * list over HTTP into the blackLists LiveData. Its observer toggles the empty-state view, and the
 * inner Adapter reads blackLists.value directly for its row count and row contents. Tapping a
 * row's block control posts that row's courier_id. On success the entry is dropped from a copy of
 * the list, the copy is published, and the adapter is told which rows shifted. Both requests are
 * tagged with the activity class so that onDestroy can cancel any that are still running.
 */
package com.evsatro.runfast.ui.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.CourierBlackListActivityBinding
import com.evsatro.runfast.model.BlackList
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.evsatro.runfast.ui.dialog.SimpleDialog
import com.evsatro.runfast.utils.CommonUtils
import com.zhy.http.okhttp.OkHttpUtils

import okhttp3.Call
import okhttp3.Request

class CourierBlackListActivity :
    BaseActivityNoP<CourierBlackListActivityBinding>() {
    private var adapter: Adapter? = null
    /**
     * Starts as an empty list, so getItemCount returns 0 and the observer shows the empty view
     * before the first response arrives.
     */
    private val blackLists = MutableLiveData<List<BlackList>>(arrayListOf())

    override fun getViewBinding(): CourierBlackListActivityBinding = CourierBlackListActivityBinding.inflate(layoutInflater)

    override fun initView() {
        binding.tvTitle.text = "配送员黑名单"
        binding.btnInfo.setOnClickListener {
            SimpleDialog.Builder()
                .setTitle("规则说明")
                .setMessage("1.加入黑名单的配送员将无法收到您的后续订单；\n2.黑名单人数上限为10人")
                .setPositiveButton("我知道了") {
                    it.dismiss()
                }.show(this)
        }
        blackLists.observe(this) {
            // An empty list shows the no-blacklist layout. For example, removing the last
            // remaining courier publishes a list of size 0, which shows it.
            binding.llNoBlackList.visibility = if(it.size <1) View.VISIBLE else View.GONE
        }
    }

    override fun initVariables() {
        adapter = Adapter()
        binding.recyclerView.adapter = adapter
    }

    override fun fetchData() {
        getBlackLIst()
    }

    private fun getBlackLIst() {
        // Tagged with the activity class so that cancelTag in onDestroy can find this request.
        OkHttpUtils.get().url(UrlConstants.GET_COURIER_BLACK_LISTS).tag(CourierBlackListActivity::class.java)
            .build().execute(object: JSONCallBack(){
                override fun onBefore(request: Request, id: Int) {
                    super.onBefore(request, id)
                    showProgressDialog()
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    dismissProgressDialog()
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    CommonUtils.toast("网络异常")
                }

                override fun onResponse(response: JSONObject?, id: Int) {
                    if(response == null){
                        CommonUtils.toast("网络异常")
                        return
                    }
                    // Only code 200 counts as success. The rows sit under data.list and are parsed
                    // into BlackList objects. Any other code shows the server's message instead.
                    if(response.getIntValue("code") == 200){
                        val dataObject = JSON.parseObject(response.getString("data"))
                        val list = JSON.parseArray(dataObject.getString("list"),BlackList::class.java)
                        blackLists.value = list
                        // The adapter reads blackLists.value itself and does not observe it, so a
                        // full refresh is needed after assigning the new list.
                        adapter!!.notifyDataSetChanged()
                    }else{
                        CommonUtils.toast(response.getString("message"))
                    }
                }
            })
    }

    private fun detachCourierBlackList(position: Int) {
        // Works on a mutable copy, so the published list stays unchanged until the server confirms
        // the removal.
        val list = blackLists.value?.toMutableList()?: mutableListOf()
        // position is the value captured when the row was bound. If it is now past the end of the
        // list, the request is not sent and the user is asked to refresh.
        if(position >= list.size){
            CommonUtils.toast("请刷新重试")
            return
        }
        OkHttpUtils.post().url(UrlConstants.DETACH_COURIER_BLACK_LIST).tag(CourierBlackListActivity::class.java)
            .addParams("courier_id",list[position].courier_id).build().execute(object: JSONCallBack(){
                override fun onBefore(request: Request, id: Int) {
                    super.onBefore(request, id)
                    showProgressDialog()
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    dismissProgressDialog()
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    CommonUtils.toast("网络异常")
                }

                override fun onResponse(response: JSONObject?, id: Int) {
                    if(response == null){
                        CommonUtils.toast("网络异常")
                        return
                    }
                    if(response.getIntValue("code") != 200){
                        CommonUtils.toast(response.getString("message"))
                    }else{
                        CommonUtils.toast("移出黑名单成功")
                        // Reassigning the shortened copy triggers the observer, so removing the
                        // last entry also shows the empty view.
                        list.removeAt(position)
                        blackLists.value = list
                        runOnUiThread {
                            adapter?.notifyItemRemoved(position)
                            // Rows after the removed one move up by one, and rebinding them
                            // refreshes the position that each click listener captured. Example:
                            // removing position 1 of 4 leaves 3 items and rebinds 3 - 1 = 2 rows,
                            // at positions 1 and 2.
                            adapter?.notifyItemRangeChanged(position, list.size - position)
                        }
                    }
                }
            })
    }

    override fun onDestroy() {
        // Cancels both the list request and the removal request if they are still in flight, since
        // both use this tag.
        OkHttpUtils.getInstance().cancelTag(CourierBlackListActivity::class.java)
        blackLists.removeObservers(this)
        super.onDestroy()
    }

    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>(){

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvCourierName: TextView = itemView.findViewById(R.id.tv_courier_name)!!
            var tvBlock: TextView = itemView.findViewById(R.id.tv_block)!!

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.courier_black_list_item,
                    parent,
                    false
                )
            )

        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
           // Rows come straight from the current LiveData value, not from a list held by the
           // adapter.
           val item = blackLists.value?.get(position)
            holder.tvCourierName.text = item?.courier_name
            // The listener captures the bind-time position, not the item, which is why removals
            // rebind the rows that follow.
            holder.tvBlock.setOnClickListener {
                detachCourierBlackList(position)
            }
        }

        override fun getItemCount(): Int {
            // Returns 0 when the value is null.
            return blackLists.value?.size?:0
        }
    }
}

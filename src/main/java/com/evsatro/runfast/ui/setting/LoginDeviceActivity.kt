/*
 * Shows the device in use in a separate header, with the account's other recent login devices in a
 * list below it. initView attaches an adapter over the shared dataSource list and fills the header
 * from this phone's brand and model and the current date. fetchData requests the device list
 * through Retrofit and RxJava, with results delivered on the main thread. The device id cached in
 * SharedPreferences under "deviceId" is used to move the matching entry out of the response and
 * into the header, and the remaining entries fill dataSource before the adapter is refreshed.
 */
package com.evsatro.runfast.ui.setting

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.keloop.device.utils.OtherUtils
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.base.BaseCommonAdapter
import com.evsatro.runfast.base.BaseCommonViewHolder
import com.evsatro.runfast.databinding.ActivityLoginDeviceBinding
import com.evsatro.runfast.databinding.ItemLoginDeviceBinding
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.utils.dp2px
import com.evsatro.runfast.utils.throttleClicks
import com.evsatro.runfast.utils.yyyymmddFormat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

class LoginDeviceActivity : BaseActivityNoP<ActivityLoginDeviceBinding>() {
    /**
     * Backs the adapter directly and is changed in place by getLoginDeviceList, so the adapter has
     * to be notified after each change.
     */
    val dataSource = arrayListOf<LoginDeviceBean>()

    override fun getViewBinding(): ActivityLoginDeviceBinding =
        ActivityLoginDeviceBinding.inflate(layoutInflater)

    override fun initView() {
        binding.headBar.btnBack.throttleClicks { finish() }
        binding.headBar.tvTitle.text = "最近登录设备"
        binding.inLoginDevice.root.setBackgroundResource(R.drawable.bg_corner_8dp_white)
        binding.rvLoginDevice.layoutManager = LinearLayoutManager(this)
        binding.rvLoginDevice.adapter = object : BaseCommonAdapter<LoginDeviceBean>(R.layout.item_login_device,dataSource){
            override fun convert(holder: BaseCommonViewHolder, item: LoginDeviceBean?) {
                super.convert(holder, item)
                // The holder's binding is for the item_login_device layout passed to this adapter,
                // which is why the cast holds.
                val bind = holder.binding as ItemLoginDeviceBinding
                bind.loginDeviceBean = item
                // Hide the divider under the last item
                bind.vLine.visibility =
                    if (dataSource.indexOf(item) == dataSource.size - 1) View.INVISIBLE else View.VISIBLE

            }
        }.apply {
            emptyView = TextView(
                this@LoginDeviceActivity
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                text = "暂无其他登录设备"
                // Left padding is 15dp, top and bottom are 10dp, and right is 0, each converted to
                // pixels by dp2px.
                setPadding(dp2px(15), dp2px(10), 0, dp2px(10))
                textSize = 13f


            }
        }
        // The header is filled before any response arrives, with an empty id, this phone's brand
        // and model, and today's date. onSuccess builds the same bean when no returned entry
        // matches.
        binding.inLoginDevice.loginDeviceBean = LoginDeviceBean(
            "",
            Build.BRAND,
            Build.MODEL,
            Date().yyyymmddFormat()

        )
    }

    override fun initVariables() {}

    override fun fetchData() {
        getLoginDeviceList()
    }

    private fun getLoginDeviceList() {
        // The id is read from SharedPreferences first. When it is empty, it is fetched from
        // OtherUtils and stored so later calls reuse it.
        var deviceId = SharedPreferenceUtil.getString("deviceId")
        if (deviceId.isEmpty()){
            deviceId = try {
                OtherUtils.getDeviceid().apply {
                    SharedPreferenceUtil.putString("deviceId",this)
                }

            }catch (ex: Exception){
                ""
            }
        }
        RetrofitWrap.getApi().getDeviceList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<MutableList<LoginDeviceBean>>(){
                override fun onSuccess(res: MutableList<LoginDeviceBean>) {
                    // Clearing first keeps repeated fetches from piling up entries.
                    dataSource.clear()
                    dataSource.addAll(res)
                    // The current device is shown separately, not in the list
                    val currentDevice = dataSource.firstOrNull { it.device_id == deviceId }
                    currentDevice?.let {
                        dataSource.remove(it)
                    }
                    // A matched entry fills the header with its server data. Otherwise the header
                    // is rebuilt from this phone's brand, model and the current date.
                    binding.inLoginDevice.loginDeviceBean = currentDevice ?: LoginDeviceBean(
                        "",
                        Build.BRAND,
                        Build.MODEL,
                        Date().yyyymmddFormat()

                    )
                    // A full refresh is needed because dataSource was cleared and refilled in
                    // place.
                    binding.rvLoginDevice.adapter?.notifyDataSetChanged()
                }
            })
    }
}

/*
 * Lets the user pick a delivery address by typing a keyword and choosing from AMap input tips
 * limited to one city, or by opening a map-picking screen. The city comes from the merchant's
 * region in GlobalVariables; when that yields nothing, fetchData asks for location permission and
 * a one-shot device location fills it in. Typed text drives searchAddress, whose results replace
 * the shared addresses list that the adapter renders and that addressSelect marks. Confirming asks
 * the server whether the selected point is in range, and only then returns name, address and a
 * "longitude,latitude" tag as the result. The map screen's result, or an empty "ignore" result, is
 * passed back through the same result channel.
 */
package com.evsatro.runfast.ui.searchAddress

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.services.core.AMapException
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.AddressItemBinding
import com.evsatro.runfast.databinding.InputSearchAddressActivityBinding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.map.routeOverlay.AMapUtil
import com.evsatro.runfast.model.Address
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.pop.PermissionNotifyPop
import com.evsatro.runfast.pop.PermissionNotifyType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import permissions.dispatcher.ktx.LocationPermission
import permissions.dispatcher.ktx.PermissionsRequester
import permissions.dispatcher.ktx.constructLocationPermissionRequest

class InputSearchAddressActivity : BaseActivityNoP<InputSearchAddressActivityBinding>(),
    View.OnClickListener {
    /**
     * Only "3" changes behaviour here, by showing the ignore button; the value is also forwarded
     * to the map screen.
     */
    private var from = "0" //0代表输入，3代表不合理情况下选择
    private val addresses = mutableListOf<Address>()
    private lateinit var adapter: Adapter
    /**
     * The adapter compares each row with this by equality to decide which row is drawn as checked,
     * and checkTag and returnAddress read its coordinates.
     */
    private var addressSelect = Address()
    /**
     * Used as the search city with cityLimit on; when it is still empty after initVariables,
     * fetchData falls back to the device location.
     */
    private var city = ""
    private var keyword = ""
    private var mLocationClient:AMapLocationClient? = null
    override fun getViewBinding(): InputSearchAddressActivityBinding {
        return InputSearchAddressActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding.ivClear.setOnClickListener(this)
        binding.btnConfirm.setOnClickListener(this)
        binding.llMap.setOnClickListener(this)
    }

    override fun initVariables() {
        from = intent?.getStringExtra("from") ?: "0"
        // Picks the region name to search in: when the city name is one of the two generic values,
        // the province name is used, and when it contains "省直辖" the area name is used. For
        // example, city_name "县" with province_name P gives city = P.
        if (GlobalVariables.merchant != null) {
            val merchant = GlobalVariables.merchant!!
            city = merchant.city_name ?: ""
            if (city == "市辖区" || city == "县") {
                city = merchant.province_name ?: ""
            } else if (city.contains("省直辖")) {
                city = merchant.area_name ?: ""
            } else {
                city = merchant.city_name ?: ""
            }
        }

        // A list passed in by the caller is shown before any typing, and notifyAddress below
        // preselects its first entry.
        if (intent.getParcelableArrayListExtra<Address>("addressList") != null) {
            intent.getParcelableArrayListExtra<Address>("addressList")?.let { addresses.addAll(it) }
        }
        adapter = Adapter()
        binding.recyclerView.adapter = adapter
        notifyAddress()
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Clearing the text does not restore the list passed in; notifyAddress re-shows
            // whatever addresses holds now, which may be the last search's results.
            override fun afterTextChanged(s: Editable?) {
                keyword = s.toString()
                if (!TextUtils.isEmpty(keyword)) {
                    searchAddress()
                    binding.ivClear.visibility = View.VISIBLE
                } else {
                    notifyAddress()
                    binding.ivClear.visibility = View.GONE
                }
            }
        })

        if (TextUtils.equals(from, "3")) {
            binding.btnIgnoreAddress.visibility = View.VISIBLE
            binding.btnIgnoreAddress.setOnClickListener(this)
        } else {
            binding.btnIgnoreAddress.visibility = View.GONE
        }

    }

    /**
     * The permission request, and with it the location lookup, runs only when no city could be
     * taken from the merchant.
     */
    override fun fetchData() {
        if (TextUtils.isEmpty(city)) {
            showLocation.launch()
        }
    }

    /**
     * Makes the first entry the default choice and shows the confirm button; on an empty list the
     * current selection and button state are left unchanged.
     */
    private fun notifyAddress() {
        if (addresses.isNotEmpty()) {
            addressSelect = addresses[0]
            binding.btnConfirm.visibility = View.VISIBLE
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Builds a tip query for the current keyword and city; the listener checks query.keyword
     * against the live keyword to tell which request a callback belongs to.
     */
    private fun searchAddress() {
        val query = InputtipsQuery(keyword, city)
        query.cityLimit = true
        val inputtips = Inputtips(this, query)

        // Results are applied only when the search succeeds and they answer the text typed now (an older
        // keyword's answer that arrives late is dropped); otherwise the list, the row visibility
        // and the empty-state view are left as they were.
        inputtips.setInputtipsListener { tipList, code ->
            if (code == AMapException.CODE_AMAP_SUCCESS && query.keyword == keyword) {
                addresses.clear()
                tipList.indices.forEach { i ->
                    val tip = tipList[i]
                    // Tips without a point are skipped, because confirming needs coordinates; for
                    // example, 5 tips of which 2 have no point give 3 rows.
                    if (tip.point != null) {
                        val address = Address()
                        address.name = tip.name
                        // The shown address line is the district followed by the street address,
                        // with no separator.
                        address.address = tip.district + tip.address
                        address.latLng = AMapUtil.convertToLatLng(tip.point)
                        addresses.add(address)
                    }

                }
                notifyAddress()
                // A new result list starts at its top instead of the previous scroll offset.
                binding.recyclerView.scrollToPosition(0)
                if (addresses.size == 0) {
                    binding.recyclerView.visibility = View.GONE
                    binding.llNoAddress.visibility = View.VISIBLE
                } else {
                    binding.recyclerView.visibility = View.VISIBLE
                    binding.llNoAddress.visibility = View.GONE
                }
            }

        }
        // The request is asynchronous, so until results arrive nothing is selected and confirm
        // stays hidden.
        inputtips.requestInputtipsAsyn()
        // A new object, so the row that was selected keeps its text.
        addressSelect = Address()
        binding.btnConfirm.visibility = View.GONE
    }

    /**
     * Requests a single fix; the listener only updates city, so it affects searches started after
     * the fix arrives, not one already sent. The client is kept in a field so onDestroy can
     * release it.
     */
    fun getMyCity() {
        mLocationClient = AMapLocationClient(this)
        val option = AMapLocationClientOption().apply {
            locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
            isOnceLocation = true
        }
        mLocationClient?.setLocationOption(option)
        mLocationClient?.setLocationListener {
            city = it.city
        }
        mLocationClient?.startLocation()
    }

    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

        inner class ViewHolder(binding: AddressItemBinding) :
            BaseViewHolder<AddressItemBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(AddressItemBinding.inflate(LayoutInflater.from(parent.context),
                parent,
                false))
        }

        /**
         * Rows matching addressSelect get the check icon and blue text, others get the normal
         * colours.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val address = addresses[position]
            holder.binding.tvName.text = address.name
            holder.binding.tvAddress.text = address.address
            if (address == addressSelect) {
                holder.binding.ivCheck.visibility = View.VISIBLE
                holder.binding.tvName.setTextColor(resources.getColor(R.color.blue_text))
                holder.binding.tvAddress.setTextColor(resources.getColor(R.color.blue_text))
            } else {
                holder.binding.ivCheck.visibility = View.GONE
                holder.binding.tvName.setTextColor(resources.getColor(R.color.black_text_main))
                holder.binding.tvAddress.setTextColor(resources.getColor(R.color.grey_light_text))
            }

            // Tapping a row makes it the selection, shows confirm and hides the keyboard. The
            // whole list is rebound so the previously checked row is redrawn unchecked.
            holder.binding.llItem.setOnClickListener {
                addressSelect = address
                binding.btnConfirm.visibility = View.VISIBLE
                val inputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(binding.ivClear.windowToken, 0)
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return addresses.size
        }
    }

    /**
     * The address is returned only when it lies in the delivery range.
     */
    private fun confirm() {
        checkTag()
    }

    /**
     * Sends the selected point as "longitude,latitude" to the range check. A progress dialog is
     * shown on start and dismissed on finish. The subscription is added to composite.
     */
    private fun checkTag() {
        val disposable = RetrofitWrap.api.checkTagInRange(
            addressSelect.latLng.longitude.toString() + "," + addressSelect.latLng.latitude.toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onSuccess(res: JSONObject) {
                    // Only an inner_range of "1" returns the address; any other value, such as
                    // "0", shows a toast and keeps the screen open.
                    if (TextUtils.equals(res.getString("inner_range"), "1")) {
                        returnAddress()
                    } else {
                        toast("选择的地址不在配送范围内")
                    }
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }
            })
        composite.add(disposable)
    }

    /**
     * Packs the selection under the keys the caller reads, using the same "longitude,latitude" tag
     * format sent to the range check.
     */
    private fun returnAddress() {
        val intent = Intent()
        intent.putExtra("name", addressSelect.name)
        intent.putExtra("address", addressSelect.address)
        intent.putExtra(
            "tag",
            addressSelect.latLng.longitude.toString() + "," + addressSelect.latLng.latitude.toString()
        )
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 10000001 is the request code used when opening the map screen; its data is passed back
        // unchanged as this screen's result.
        if (resultCode == Activity.RESULT_OK && requestCode == 10000001) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_clear -> {
                // Setting empty text fires afterTextChanged, which hides this clear icon and
                // re-shows the list.
                binding.etSearch.setText("")
                val inputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(binding.ivClear.windowToken, 0)
            }
            R.id.btn_confirm -> {
                confirm()
            }
            R.id.ll_map -> {
                val intent = Intent(this, MapSearchAddressActivity::class.java)
                intent.putExtra("from", from)
                // The current selection is forwarded only when it has coordinates.
                if (addressSelect.latLng != null) {
                    intent.putExtra("addressSelect", addressSelect)
                }
                startActivityForResult(intent, 10000001)
            }

            // Still reports RESULT_OK, but with empty strings under all three keys.
            R.id.btn_ignore_address -> {
                val intent = Intent()
                intent.putExtra("name", "")
                intent.putExtra("address", "")
                intent.putExtra("tag", "")
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    // Shows the permission notice, then requests fine location; once granted, locates the current city
    private val showLocation: PermissionsRequester by lazy {
        PermissionNotifyPop.show(this, PermissionNotifyType.LOCATION)
        constructLocationPermissionRequest(
            LocationPermission.FINE,
            onPermissionDenied = {
                PermissionNotifyPop.dismiss()
            }, onNeverAskAgain = {
                PermissionNotifyPop.dismiss()
            }
        ) {
            PermissionNotifyPop.dismiss()
            getMyCity()
        }
    }

    /**
     * Releases the location client if getMyCity created one before the activity is torn down.
     */
    override fun onDestroy() {
        if (mLocationClient != null) {
            mLocationClient!!.onDestroy()
        }
        super.onDestroy()
    }
}

/*
 * Lets the user pick an address on a map, either by moving the map centre or by typing a search,
 * and returns the chosen name, address and a "longitude,latitude" tag to the caller. Camera moves
 * disable confirm and, once they settle, run a POI search around the new centre. Typing runs a
 * tips search near the last known location, and both searches refill the shared addresses list
 * that the inner Adapter draws. addressSelect is the single current choice: list taps, an address
 * passed in by the opener or the first POI result set it, and typing resets it. The marker, the
 * highlighted rows and the returned result all read it. isForceSelect carries a chosen address
 * across the camera animation it triggers, so the next POI result keeps that choice first instead
 * of replacing it.
 */
package com.evsatro.runfast.ui.searchAddress

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.gyf.immersionbar.ImmersionBar
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.AddressItemBinding
import com.evsatro.runfast.databinding.MapSearchAddressActivityBinding
import com.evsatro.runfast.event.SearchCitySelectEvent
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.listener.AfterTextChangedListener
import com.evsatro.runfast.map.interfaces.IMapListener
import com.evsatro.runfast.model.Address
import com.evsatro.runfast.pop.PermissionNotifyPop
import com.evsatro.runfast.pop.PermissionNotifyType
import com.evsatro.runfast.utils.DisplayUtils
import com.evsatro.runfast.utils.EventBus
import com.evsatro.runfast.utils.SoftKeyboardStateHelper
import com.evsatro.runfast.utils.dp2px
import com.evsatro.runfast.utils.throttleClicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.regex.Pattern
import permissions.dispatcher.ktx.LocationPermission
import permissions.dispatcher.ktx.PermissionsRequester
import permissions.dispatcher.ktx.constructLocationPermissionRequest

class MapSearchAddressActivity : BaseActivityNoP<MapSearchAddressActivityBinding>(),
    View.OnClickListener {
    private var adapter: Adapter? = null
    private var behavior: BottomSheetBehavior<*>? = null
    private var city = ""
    private var keyword = ""
    /**
     * Rows shown by the Adapter. Both searches clear and refill this list in place, so the adapter
     * always reads the latest results.
     */
    private val addresses: MutableList<Address?> = ArrayList()
    /**
     * The current choice. Rows are highlighted by comparing their name to this object's name, and
     * returnAddress reads its latLng.
     */
    private var addressSelect: Address? = Address()
    /**
     * Only the value "3" changes behaviour: it shows the ignore button.
     */
    private var from: String? = "0"
    private var selectCityEvent: Disposable? = null
    /**
     * Stays at 0,0 until the map reports a location. Until then, tips searches are centred on that
     * point.
     */
    var myLocal = LatLng(0.0, 0.0)
    /**
     * Set after a choice that moves the camera. The POI search run when the camera settles then
     * keeps addressSelect first, and afterwards clears this flag.
     */
    private var isForceSelect = false
    private var softKeyboardStateHelper: SoftKeyboardStateHelper? = null

    override fun getViewBinding(): MapSearchAddressActivityBinding {
        return MapSearchAddressActivityBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view needs each lifecycle call forwarded to it, starting with onCreate and the
        // saved state.
        binding!!.mapView.map.onCreate(savedInstanceState)
    }

    override fun initView() {
        setContentView(binding!!.root)
        binding!!.myLocation.setOnClickListener(this)
        binding!!.ivClear.setOnClickListener(this)
        binding!!.btnConfirm.setOnClickListener(this)
        initMap()
        //初始化沉浸式
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(true)
            .navigationBarDarkIcon(true)
            .navigationBarColor(R.color.white)
            .titleBar(binding!!.topView)
            .init()
        // posted so llContent is laid out before it is measured. The logo margin is the screen
        // height minus the panel's top, plus 30dp. For example, a 2000px screen with the panel top
        // at 1400 and dp2px(30)=90 gives a margin of 690, which keeps the logo just above the
        // panel.
        val location = intArrayOf(0, 0)
        binding?.llContent?.post {
            binding?.llContent?.getLocationInWindow(location)
            binding!!.mapView.map.setLogoBottomMargin(
                DisplayUtils.getScreenHeight() - location[1] + dp2px(30)
            )
        }
    }

    override fun initVariables() {
        initEvent()
        from = intent.getStringExtra("from")

        val merchant = GlobalVariables.merchant
        if (merchant != null) {
            // The city used to scope searches is taken from the merchant. When city_name equals
            // either of the two given values, the province name is used instead. When city_name
            // contains the third value, the area name is used. In every other case, city_name
            // itself is used.
            city = if (merchant.city_name == "\u5e02\u8f96\u533a" || merchant.city_name == "\u53bf") {
                merchant.province_name ?: ""
            } else if (merchant.city_name.contains("\u7701\u76f4\u8f96")) {
                merchant.area_name ?: ""
            } else {
                merchant.city_name ?: ""
            }
        }
        refreshCurrentCityView()
        adapter = Adapter()
        binding!!.recyclerView.setAdapter(adapter)
        behavior = BottomSheetBehavior.from(binding!!.llBottomSheet)

        // Only callers passing from "3" get the button that returns empty fields with RESULT_OK.
        if (TextUtils.equals(from, "3")) {
            binding!!.btnIgnoreAddress.visibility = View.VISIBLE
            binding!!.btnIgnoreAddress.setOnClickListener(this)
        } else {
            binding!!.btnIgnoreAddress.visibility = View.GONE
        }

        // The search button and the keyboard's search action both run a keyword POI search with
        // null coordinates, and only when the trimmed text is non-empty.
        binding!!.btnSearch.setOnClickListener {
            if (binding!!.etSearch.getText().toString().trim().length > 0) {
                getAddressFromCoordinate(null, null, keyword)
            }
        }

        binding!!.tvCity.throttleClicks {
            startActivity(Intent(this@MapSearchAddressActivity, SearchAddressCityActivity::class.java))
        }
        addListener()
    }

    private fun initEvent() {
        // Listens to every bus object and reacts only to SearchCitySelectEvent, updating the city
        // on the main thread. The subscription is released in onDestroy.
        selectCityEvent = EventBus.getInstance().toObservable(Any::class.java).subscribeOn(
            Schedulers.newThread()
        ).observeOn(AndroidSchedulers.mainThread()).subscribe { o ->
            if (o is SearchCitySelectEvent) {
                city = o.selectCity
                refreshCurrentCityView()
            }
        }
    }

    private fun refreshCurrentCityView() {
        binding!!.tvCity.setText(city)
    }

    override fun fetchData() {
        // An address handed in by the opener is centred and kept first in the list.
        if (intent.hasExtra("addressSelect")) focusInputAddress()
        showLocation.launch()
        // Posted so the map view has its width when the marker position is computed.
        binding!!.mapView.post { addMarker() }
    }

    /**
     * lazy, so the permission notice is shown once, on first access from fetchData, and the
     * request is built at the same time. Every outcome dismisses the notice, but only a grant goes
     * on to getMyCity.
     */
    private val showLocation: PermissionsRequester by lazy {
        PermissionNotifyPop.show(this@MapSearchAddressActivity, PermissionNotifyType.LOCATION)
        constructLocationPermissionRequest(
            LocationPermission.FINE,
            // the notice stays up only while the system prompt is pending
            onPermissionDenied = { PermissionNotifyPop.dismiss() },
            onNeverAskAgain = { PermissionNotifyPop.dismiss() },
            requiresPermission = { PermissionNotifyPop.dismiss(); getMyCity() }
        )
    }

    private fun initMap() {
        binding!!.mapView.map.initMap(object : IMapListener {
            // Kept for tips searches, which are centred on the last reported location.
            override fun onLocationChanged(latitude: Double, longitude: Double) {
                myLocal = LatLng(latitude, longitude)
            }

            override fun getCityCallback(cityString: String) {
                city = cityString
                refreshCurrentCityView()
            }

            // Confirm is disabled as soon as the map starts moving, so an address from the old
            // centre can't be returned mid-drag.
            override fun onCameraChange() {
                runOnUiThread {
                    binding!!.btnConfirm.isEnabled = false
                }
            }

            // When the camera stops, the new centre is reverse-searched, which refills the list
            // and may re-enable confirm.
            override fun onCameraChangeFinish(latitude: Double, longitude: Double) {
                getAddressFromCoordinate(latitude, longitude)
            }

        })
    }

    fun focusInputAddress() {
        // Moves the camera to the address passed in, when it has non-zero coordinates. The flag
        // then makes the settled search keep this address as the first row.
        selectAddress(intent.getParcelableExtra<Address>("addressSelect"))
        isForceSelect = true
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(binding!!.ivClear.windowToken, 0)
        adapter!!.notifyDataSetChanged()
    }

    fun locationMyPlace() {
        binding?.mapView?.map?.locationMyPlace()
    }

    fun getMyCity() {
        // Skips the map's city lookup when the merchant or an event already set a city. Otherwise
        // the result arrives through getCityCallback.
        if (!TextUtils.isEmpty(city)) {
            return
        }
        binding?.mapView?.map?.getCity()
    }

    private fun addListener() {
        binding!!.etSearch.addTextChangedListener(object : AfterTextChangedListener() {
            override fun onAfterTextChanged(s: Editable) {
                keyword = s.toString()
                // An empty keyword just redraws the current list and hides the clear icon. The
                // last results stay visible.
                if (!TextUtils.isEmpty(keyword)) {
                    searchAddressByTips()
                    binding!!.ivClear.visibility = View.VISIBLE
                } else {
                    adapter!!.notifyDataSetChanged()
                    binding!!.ivClear.visibility = View.GONE
                }
            }
        })
        binding!!.etSearch.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                //执行搜索
                if (binding!!.etSearch.getText().toString().trim().length > 0) {
                    getAddressFromCoordinate(null, null, keyword)
                }
                return@OnEditorActionListener true
            }
            false
        })
        behavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Keeps the marker and logo positioned against the panel's current top while the
                // sheet is dragged.
                addMarker()
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {}
        })
        softKeyboardStateHelper =
            SoftKeyboardStateHelper(findViewById<View>(R.id.cl_root)!!)
        softKeyboardStateHelper!!.addSoftKeyboardStateListener(object :
            SoftKeyboardStateHelper.SoftKeyboardStateListener {
            override fun onSoftKeyboardOpened(keyboardHeightInPx: Int) {
                // Expands the sheet when the keyboard opens, so the results stay visible above it.
                behavior!!.state = BottomSheetBehavior.STATE_EXPANDED
            }

            override fun onSoftKeyboardClosed() {}
        })
    }

    /**
     * With null coordinates and a keyword this is a keyword search in city. Otherwise it searches
     * around the given point. An empty result leaves the list unchanged and confirm disabled; only
     * the progress dialog is dismissed.
     */
    private fun getAddressFromCoordinate(
        latitude: Double?,
        longitude: Double?,
        keyword: String = ""
    ) {
        showProgressDialog()
        binding!!.btnConfirm.setEnabled(false)
        binding!!.mapView.map.poiSearch(latitude, longitude, keyword, city) {
            if (it.isNotEmpty()) {
                binding!!.btnConfirm.isEnabled = true
                addresses.clear()
                try {
                    for (address in it) {
                        address?.let {
                            /* 强制选中时跳过与选中地址同名的项，之后把选中的地址置于首位 */
                            if (isForceSelect && address.name == addressSelect?.name) {
                                return@let
                            }
                            addresses.add(it)
                        }
                    }
                    if (isForceSelect) {
                        addresses.add(0, addressSelect)
                        isForceSelect = false
                    } else {
                        // Without a forced choice, the nearest result becomes the selection. Every
                        // row with the same name is then highlighted.
                        addressSelect = addresses[0]
                        binding!!.btnConfirm.isEnabled = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                binding!!.llNoAddress.visibility = View.GONE
                adapter!!.notifyDataSetChanged()
                binding!!.recyclerView.smoothScrollToPosition(0)
            }
            dismissProgressDialog()
        }
    }

    private fun searchAddressByTips() {
        // Typing drops the current selection, so confirm stays off until a tip is picked. A new
        // object, so the row that was selected keeps its text.
        addressSelect = Address()
        binding!!.btnConfirm.isEnabled = false
        binding!!.mapView.map.tipsSearch(
            myLocal.latitude, myLocal.longitude, keyword, city
        ) { address ->
            addresses.clear()
            address.forEach {
                // Tips without coordinates are dropped, because selecting them could not move the
                // map or give a tag to return.
                if (it?.latLng != null) {
                    addresses.add(it)
                }
            }
            adapter!!.notifyDataSetChanged()
            binding!!.recyclerView.scrollToPosition(0)
            // Tips searches switch between the list and the no-address view, whereas the POI
            // search only hides the no-address view when it has results.
            if (addresses.size == 0) {
                binding!!.recyclerView.visibility = View.GONE
                binding!!.llNoAddress.visibility = View.VISIBLE
            } else {
                binding!!.recyclerView.visibility = View.VISIBLE
                binding!!.llNoAddress.visibility = View.GONE
            }
        }

    }

    private fun selectAddress(address: Address?) {
        addressSelect = address
        binding!!.btnConfirm.isEnabled = true
        // Confirm is enabled for any choice, but the camera moves only when both coordinates are
        // non-zero. For example, a latLng of (0.0, 116.4) selects the address without moving the
        // map.
        if (address != null && address.latLng != null
            && (address.latLng?.latitude != 0.0 && address.latLng?.longitude != 0.0)) {
            binding?.mapView?.map?.animateCamera(address.latLng!!.latitude, address.latLng!!.longitude)
        }
    }

    private fun addMarker() {
        val location = IntArray(2)
        binding!!.llContent.getLocationInWindow(location)
        // x is the map's horizontal centre and y is half the panel's top, i.e. the middle of the
        // map area left visible above the sheet. With the top at 1400, the marker is placed at
        // y=700.
        val finalTop = location[1]
        val x = binding!!.mapView.width / 2
        val y = finalTop / 2
        binding!!.mapView.map.setLogoBottomMargin(
            DisplayUtils.getScreenHeight() - location[1] + dp2px(
                30
            )
        )
        binding?.mapView?.map?.addMarker(x, y, addressSelect)
    }

    private fun confirm() {
        returnAddress()
    }

    private fun returnAddress() {
        // A result is set only for a non-null choice with non-zero coordinates. The tag lists
        // longitude first, e.g. "116.4,39.9". A choice with a zero coordinate finishes without
        // calling setResult.
        val latLng = addressSelect?.latLng
        if (addressSelect != null && latLng != null) {
            if (latLng.longitude != 0.0 && latLng.latitude != 0.0) {
                intent.putExtra("name", addressSelect!!.name ?: "")
                intent.putExtra("address", addressSelect!!.address ?: "")
                intent.putExtra(
                    "tag",
                    latLng.longitude.toString() + "," + latLng.latitude
                )
                setResult(RESULT_OK, intent)
            }
            finish()
        } else {
            // These extras go on the activity's own intent, and setResult is not called on this
            // path.
            intent.putExtra("name", "")
            intent.putExtra("address", "")
            intent.putExtra("tag", "")
            finish()
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_confirm -> confirm()
            R.id.btn_ignore_address -> {
                val ignore = Intent()
                ignore.putExtra("name", "")
                ignore.putExtra("address", "")
                ignore.putExtra("tag", "")
                setResult(RESULT_OK, ignore)
                finish()
            }
            R.id.iv_clear -> {
                // Clearing the text fires the text listener with an empty keyword, which hides the
                // clear icon. The sheet then collapses so more of the map shows.
                binding!!.etSearch.setText("")
                val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(binding!!.ivClear.windowToken, 0)
                behavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            R.id.my_location -> locationMyPlace()
        }
    }

    private inner class Adapter :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        inner class ViewHolder(binding: AddressItemBinding) :
            BaseViewHolder<AddressItemBinding?>(
                binding
            )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                AddressItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val address = addresses[position]
            holder.binding!!.tvName.text = address!!.name
            holder.binding!!.tvAddress.text =
                if (TextUtils.isEmpty(address.address)) "" else address.address
            // The check mark and blue colours follow name equality with addressSelect, not object
            // identity. So after typing resets addressSelect, no row is marked.
            if (address.name == addressSelect?.name) {
                holder.binding!!.ivCheck.visibility = View.VISIBLE
                holder.binding!!.tvName.setTextColor(resources.getColor(R.color.blue_text))
                holder.binding!!.tvAddress.setTextColor(resources.getColor(R.color.blue_text))
            } else {
                holder.binding!!.ivCheck.visibility = View.GONE
                holder.binding!!.tvName.setTextColor(resources.getColor(R.color.black_text_main))
                holder.binding!!.tvAddress.setTextColor(resources.getColor(R.color.grey_light_text))
            }
            holder.binding!!.llItem.setOnClickListener {
                // A row tap moves the camera to that address. The flag makes the search that runs
                // when the camera settles keep this row first rather than picking the nearest
                // result.
                selectAddress(address)
                isForceSelect = true
                val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(binding!!.ivClear.windowToken, 0)
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return addresses.size
        }
    }

    private fun setTextColor(tv: TextView, keyword: String, text: String) {
        val style = SpannableString(text)
        // The keyword is compiled as a regular expression, and every match gets the colour span.
        val pattern = Pattern.compile(keyword)
        val matcher = pattern.matcher(style)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            style.setSpan(ForegroundColorSpan(-0xdd7505), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = style
    }

    override fun onResume() {
        super.onResume()
        binding!!.mapView.map.onResume()
    }

    override fun onPause() {
        // The map is paused before the superclass pause, and destroyed before the superclass
        // teardown below.
        binding!!.mapView.map.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        binding!!.mapView.map.onDestroy()
        // Releases the city-select subscription made in initEvent.
        EventBus.getInstance().unRegister(selectCityEvent)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the map save its own state into the same bundle, which onCreate passes back to it.
        binding!!.mapView.map.onSaveInstanceState(outState)
    }
}

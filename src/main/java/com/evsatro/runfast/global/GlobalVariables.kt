/*
 * Keeps app-wide session state in one singleton. Token, store id and alias load from
 * SharedPreferenceUtil when their in-memory value is empty, and every set writes through to
 * storage. Setting merchant stores it as fastjson JSON, or clears the stored key when set to null.
 * init restores the merchant from storage, and logout empties all four values. The object also
 * holds fixed version values, identifiers read from app resources, the province/city/area picker
 * lists and one shared Gson.
 */
package com.evsatro.runfast.global

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.evsatro.runfast.R
import com.evsatro.runfast.application.KeloopApplication
import com.evsatro.runfast.model.Merchant
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.ui.personalInfo.ProvinceJsonBean

object GlobalVariables {

    /**
     * Empty means not loaded yet, so if the stored value is also empty, every read hits storage
     * again.
     */
    var token: String = ""
        get(){
            if(TextUtils.isEmpty(field)){
                field = SharedPreferenceUtil.getString(SPConst.TOKEN)
            }
            return field
        }
        set(value){
            field = value
            SharedPreferenceUtil.putString(SPConst.TOKEN, value)
        }

    var storeId: String = ""
        get(){
            if(TextUtils.isEmpty(field)){
                field = SharedPreferenceUtil.getString(SPConst.STORE_ID)
            }
            return field
        }
        set(value){
            field = value
            SharedPreferenceUtil.putString(SPConst.STORE_ID, value)
        }

    /**
     * 保存已登陆的商家账户的个人信息
     */
    var merchant: Merchant? = null
        set(value){
            field = value
            if(value == null){
                SharedPreferenceUtil.clearValue(SPConst.MERCHANT)
            }else{
                SharedPreferenceUtil.putString(SPConst.MERCHANT, JSON.toJSONString(value))
                // Passes the team alias to saveGreyLevelFlg, or an empty string when the alias is
                // null.
                SharedPreferenceUtil.saveGreyLevelFlg(value.team.alias ?:"")
            }
        }

    var ttsInitSuc: Boolean = false

    /**
     * NONE does no locking, so two threads reading at the same moment may both run the
     * initializer; each run yields the same constant.
     */
    val versionName: String by lazy(LazyThreadSafetyMode.NONE) {
        "8.3.3"
    }

    val versionCode: Int by lazy(LazyThreadSafetyMode.NONE) {
        833
    }

    val packageName: String by lazy(LazyThreadSafetyMode.NONE) {
        KeloopApplication.getInstance().packageName
    }

    val OEM: String by lazy(LazyThreadSafetyMode.NONE) {
        KeloopApplication.getInstance().getString(R.string.oem)
    }

    /**
     * This value is not lazy. It is computed when GlobalVariables is first touched, so
     * KeloopApplication.getInstance() must already work then. It is true only when the resource
     * string is exactly "1".
     */
    val isUseBaiduMap = KeloopApplication.getInstance().getString(R.string.use_baidu_map) == "1"

    /**
     * Nothing stored means merchant stays null. A parse failure assigns null through the setter,
     * which also erases the bad stored JSON. A successful parse rewrites the JSON and saves the
     * grey-level flag again.
     */
    fun init() {
        if (TextUtils.isEmpty(SharedPreferenceUtil.getString(SPConst.MERCHANT))) {
            return
        }
        try {
            merchant =
                JSON.parseObject(SharedPreferenceUtil.getString(SPConst.MERCHANT), Merchant::class.java)
        } catch (e: Exception) {
            merchant = null
        }
    }

    fun logout() {
        // Each assignment goes through its setter, so logout also writes empty strings to storage
        // and removes the stored merchant.
        token = ""
        alias = ""
        storeId = ""
        merchant = null
    }

    var alias: String = ""
        get() {
            if (TextUtils.isEmpty(field)) {
                field = SharedPreferenceUtil.getString(SPConst.ALIAS)
            }
            return field
        }
        set(value) {
            field = value
            SharedPreferenceUtil.putString(SPConst.ALIAS, value)
        }

    /**
     * 保存省级选择数据
     */
    var provinceItems: List<ProvinceJsonBean> = ArrayList()

    /**
     * 保存市级选择数据
     */
    var cityItems = ArrayList<MutableList<ProvinceJsonBean.CityBean>>()

    var cityNameItems = ArrayList<MutableList<String>>()

    /**
     * 保存县级选择数据
     */
    var areaItems = ArrayList<MutableList<MutableList<ProvinceJsonBean.Area>>>()

    var areaNameItems = ArrayList<MutableList<MutableList<String>>>()

    /*****************************************************************************************************************************************************************************
     * gson
     */
    val gson = Gson()
}

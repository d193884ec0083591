package com.evsatro.runfast.ui.setting

/**
 * 登录过的设备：设备号、品牌、型号和最近登录日期（yyyy-MM-dd）。
 */
data class LoginDeviceBean(
    val device_id: String = "",
    val brand: String = "",
    val model: String = "",
    val login_time: String = ""
)

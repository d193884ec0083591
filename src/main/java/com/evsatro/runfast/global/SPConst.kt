/*
 * Collects the SharedPreferenceUtil key names for first-time permission prompts, session data, the
 * grey-level flag, device id and agreement display, plus a service phone string.
 */
package com.evsatro.runfast.global

object SPConst {

    /**
     * 第一次相机权限申请
     */
    const val FIRST_CAMERA_STORAGE_PERMISSION = "camera_storage_permission"

    /**
     * 第一次相机权限申请
     */
    const val FIRST_CAMERA_PERMISSION = "camera_permission"

    /**
     * 第一次主动申请存储权限
     */
    const val FIRST_STORAGE_PERMISSION = "storage_permission"

    /**
     * 第一次主动申请定位权限
     */
    const val FIRST_LOCATION_PERMISSION = "location_permission"

    /**
     * GlobalVariables reads and writes TOKEN, STORE_ID, MERCHANT and ALIAS. Renaming any of them
     * leaves values saved under the old key unread.
     */
    const val TOKEN = "token"

    const val STORE_ID = "store_id"

    /**
     * 保存已登陆的商家账户的个人信息
     */
    const val MERCHANT = "merchant"

    const val ALIAS = "alias"

    /**
     * 灰度标识
     */
    const val GREY_LEVEL_FLG = "CanaryKeloopApp"

    const val DEVICE_ID = "deviceId"

    const val SERVICE_PHONE = "028-00000000"

    const val SHOW_AGREEMENT = "show_agreement"
}

/*
 * Holds the names shared with the Flutter side of the app: two channel names and the method names
 * passed over them. The constants above MODULE_CHANNEL_NAME are grouped under CHANNEL_NAME and
 * those after it under MODULE_CHANNEL_NAME, though the object itself ties no method to a channel.
 * Several names come as a request name and a matching callback name.
 */
package com.evsatro.runfast.ui.flutter

/**
 * Each value is matched as an exact string against the method name on the Dart side, so changing a
 * value here alone stops that call from being recognised, while the Kotlin names can be renamed
 * freely.
 */
object MethodChannelConst {

    // 渠道名
    const val CHANNEL_NAME = "channel_polymerize_app"

    const val REFRESH_MERCHANT_INFO = "refresh_merchant_info"

    /**
     * Pairs by name with UPLOAD_IMG, which is listed under the module channel.
     */
    const val UPLOAD_IMG_BACK = "upload_img_back"

    const val TURN_ON_CAMERA = "turn_on_camera"

    const val INVOKE_SELECT_COUPON = "invoke_select_coupon"

    // 关闭flutter界面
    const val FINISH_FLUTTER = "dismiss_methon"

    const val MAKING_CALL = "making_call"

    const val LOGOUT = "logout"

    // 二次配送
    const val ORDER_AGAIN_DELIVERY = "order_again_delivery"

    // 重新登录
    const val RE_LOGIN = "re_login"

    // 账号封禁
    const val JUMP_ACCOUNT_FREEZE = "jump_account_freeze"

    // 账号已注销
    const val JUMP_ACCOUNT_DELETE = "jump_account_delete"

    // 扫一扫回调flutter
    const val INVOKE_SCAN_RESULT = "invoke_scan_result"

    // 打开web界面
    const val WEB_URL = "web_url"

    const val SELECT_ALBUM_IMAGE = "select_album_image"

    // 照片信息回调flutter
    const val INVOKE_METHOD_PHOTO_INFO = "invoke_method_photo_info"

    // 批量拍照获取客户信息
    const val PHOTO_CUSTOMER_INFO_MORE = "photo_customer_info_more"

    // 批量解析客户信息
    const val PARSE_CUSTOMER_INFO_MORE = "parse_customer_info_more"

    // 跳转订单搜索
    const val JUMP_SEARCH_ORDER = "jump_search_order"

    // 订单流转
    const val JUMP_ORDER_PROCESS = "jump_order_process"

    // 选择地址回调flutter
    const val RETURN_ADDRESS = "invoke_method_select_address"

    // 选择地址，得到地址信息
    const val SELECT_ADDRESS = "select_address"

    // 获取传递过来的业务
    const val GET_INIT_MODULE = "get_init_module"

    // 推送flutter需要的native页面
    const val PUSH_NATIVE_PAGE = "push_native_page"

    // flutter 推送订单详情页面
    const val JUMP_ORDER_DETAIL = "jump_order_detail"

    // 扫一扫页面
    const val JUMP_SCAN_QR_CODE = "jump_scan_qr_code"

    // 用户位置
    const val USERS_POSITION = "users_position"

    // ============================================另一个渠道============================================
    // 渠道名
    const val MODULE_CHANNEL_NAME = "channel_polymerize_app_module"

    // 选择常用地址
    const val SELECT_COMMON_ADDRESS = "select_common_address"

    // 选择常用地址回调
    const val INVOKE_SELECT_COMMON_ADDRESS = "invoke_select_common_address"

    //选择优惠券
    const val SELECT_COUPON = "select_coupon"

    //支付和结果回调
    const val PAY = "pay"

    /**
     * Paired with PAY, which the comment above describes as covering payment and its result
     * callback.
     */
    const val PAY_BACK = "pay_back"

    // 上传图片
    const val UPLOAD_IMG = "upload_img"

    //选择出餐时间
    const val SELECT_MAKE_MEAL_TIME = "select_make_meal_time"
    /**
     * Callback name paired with SELECT_MAKE_MEAL_TIME; its value differs only by the _callback
     * suffix.
     */
    const val SELECT_MAKE_MEAL_TIME_CALLBACK = "select_make_meal_time_callback"

    // 手动创单
    const val MANUAL_CREATE_ORDER = "manual_create_order"

    // 手动创单回调
    const val MANUAL_CREATE_ORDER_CALLBACK = "manual_create_order_callback"

}

/*
 * Holds the server endpoint addresses as string constants, each built by appending a fixed path to
 * a base address read from the app's string resources. The base is resolved once, when the class
 * is first loaded, through the application singleton. Every other constant is derived from it
 * during that same static initialisation, in declaration order. Nothing here performs a request.
 * Changing the base resource moves every endpoint at once, while editing a path affects only its
 * own constant.
 */
package com.evsatro.runfast.network.okhttpUtils;

import com.evsatro.runfast.R;
import com.evsatro.runfast.application.KeloopApplication;

/**
 * Every member is static and computed at class load, so none is a compile-time constant. Other
 * classes therefore read the values through this class rather than having the literal strings
 * copied into their own compiled code.
 */
public class UrlConstants {

    /**
     * Read from the base_url string resource through the application singleton when this class
     * initialises. The application instance must be available before any constant here is first
     * touched. If that lookup throws, class initialisation fails and every endpoint below becomes
     * unusable. It must stay declared first, because the initialisers below refer to it by simple
     * name and a forward reference would not compile.
     */
    public static final String BASE_URL = KeloopApplication.Companion.getInstance().getResources().getString(R.string.base_url);

    /**
     * Each endpoint is plain concatenation with no separator inserted. For a path written without
     * a leading slash, like this one, the separator between host and path has to come from the end
     * of the resource value itself.
     */
    public static final String REGISTER = BASE_URL + "merchant/merchant/register2"; // 注册
    public static final String GET_IMAGE_VERIFY = BASE_URL + "Api/Verify/getImageVerify"; // 获取图形验证码
    public static final String SEND_MESSAGE = BASE_URL + "Api/Verify/sendMessageV2"; // 发送短信
    public static final String LOGIN = BASE_URL + "merchant/merchant/login2"; // 登录
    public static final String GET_INFO = BASE_URL + "merchant/merchant/getInfo"; // 获取商户信息
    public static final String GET_CALC_RULE = BASE_URL + "merchant/calc/getCalcRule2"; // 预计算取规则
    public static final String CALC = BASE_URL + "merchant/calc/calc2"; // 预计算
    public static final String CREATE_ORDER = BASE_URL + "merchant/order/createOrder2"; // 创建订单
    public static final String GET_HINT_BY_TEL = BASE_URL + "merchant/customer/getHintByTel"; // 根据手机号查询历史地址
    public static final String GET_HISTORY_ADDRESS = BASE_URL + "merchant/customer/getHistoryAddress"; // 获取最近使用地址
    /**
     * These order-list endpoints share the merchant/order/ prefix and differ only in the final
     * segment, so each list screen is selected purely by which constant is passed.
     */
    public static final String GET_WAIT_SEND_ORDERS = BASE_URL + "merchant/order/getWaitSendOrders"; // 获取待发货订单
    /**
     * The constant name and its path differ: the string resolves to getWaitGetOrders under
     * merchant/order/.
     */
    public static final String GET_GET_ORDERS = BASE_URL + "merchant/order/getWaitGetOrders"; // 获取待接单订单
    public static final String GET_WAIT_TAKE_ORDERS = BASE_URL + "merchant/order/getWaitTakeOrders"; // 获取待取件订单
    public static final String GET_SEND_ORDERS = BASE_URL + "merchant/order/getSendOrders"; // 获取派送中订单
    public static final String GET_OVER_ORDERS = BASE_URL + "merchant/order/getOverOrders"; // 获取已完成订单
    public static final String GET_REPEAL_ORDERS = BASE_URL + "merchant/order/getRepealOrders"; // 获取已取消订单
    public static final String GET_HISTORY_ORDERS = BASE_URL + "merchant/order/getHistoryOrders";
    public static final String GET_ABNORMAL_ORDER = BASE_URL + "merchant/AbnormalOrder/listAbnormalOrder"; // 申诉
    public static final String CALC_TP_FEE = BASE_URL + "merchant/calc/calcTpFee"; // 预计算加价
    public static final String DEAL_TP_ORDER = BASE_URL + "merchant/order/dealTpOrder2"; // 加价
    public static final String REPEAL_ORDER = BASE_URL + "merchant/order/repealOrder"; // 取消订单
    public static final String ADD_TIP = BASE_URL + "merchant/order/addTip"; // 增加小费
    public static final String GET_ORDER = BASE_URL + "merchant/order/getOrder"; // 获取订单信息
    public static final String GET_ORDER_LOG = BASE_URL + "merchant/order/getOrderLog"; // 获取订单日志
    public static final String GET_COURIER_TAG = BASE_URL + "merchant/courier/getCourierTag"; // 获取骑手标签
    public static final String GET_ORDER_STAT = BASE_URL + "merchant/stat/getOrderStat"; // 获取各类型订单数量
    public static final String GET_BALANCE = BASE_URL + "merchant/fund/getBalance"; // 获取余额
    public static final String GET_LOGS = BASE_URL + "merchant/fund/getLogs";// 获取流水
    public static final String GET_AGENCY_STAT = BASE_URL + "merchant/stat/getAgencyStat"; // 代取快件数量
    public static final String GET_AGENCY_ORDERS = BASE_URL + "merchant/order/getAgencyOrders"; // 代取件列表
    public static final String GET_RECEIPT_LOGS = BASE_URL + "merchant/stat/getReceiptLogs"; // 回执列表
    /**
     * The concatenation does no case normalisation. Paths under api/, Api/, merchant/ and
     * Merchant/ are kept exactly as they are written in this class.
     */
    public static final String GET_MERCHANT_RELATE_TEAMS = BASE_URL + "api/teamMerchant/getMerchantRelateTeams"; // 商户所属团队信息
    public static final String CANCEL_MERCHANT_RELATE_TEAM = BASE_URL + "api/teamMerchant/cancelMerchantRelateTeam"; // 根团队解约
    public static final String MODIFY_PASSWORD = BASE_URL + "merchant/merchant/modifyPassword"; // 修改密码
    public static final String UPDATE_ACCOUNT = BASE_URL + "Api/Auth/updateAccount"; // 修改手机号
    public static final String UPDATE_MERCHANT = BASE_URL + "Api/Merchant/updateMerchant"; // 修改信息
    public static final String PARSE_CUSTOMER_INFO = BASE_URL + "merchant/order/parseCustomerInfo"; // 解析地址
    /**
     * The path resolves to Api/Subscribe/getMerchantTopic, whatever the constant's own name
     * suggests.
     */
    public static final String GET_COURIER_TOPIC = BASE_URL + "Api/Subscribe/getMerchantTopic"; // 获取商户监听团队
    public static final String GET_AREA_INFO = BASE_URL + "Api/Area/getAreaInfo"; // 获取区域信息
    public static final String GET_APP_PAY_URL = BASE_URL + "merchant/fund/getAppPayUrl"; // 获取在线充值url
    public static final String RECOGNISE_IMGS = BASE_URL + "merchant/order/recogniseImgs"; // 拍单识别
    public static final String CREATE_IMG_ORDER = BASE_URL + "merchant/order/createImageOrder"; // 创建图片订单
    public static final String LIST_SEARCH_SENDING_ORDERS = BASE_URL + "merchant/order/listSearchSendingOrders"; // 搜索订单
    public static final String BATCH_REPEAL_ORDERS = BASE_URL + "merchant/order/batchRepealOrders"; // 批量取消
    public static final String MULTI_SYNC_ORDER = BASE_URL + "merchant/meituanOrder/multiSyncOrder"; // 同步订单
    public static final String BATCH_SEND_ORDERS = BASE_URL + "merchant/order/batchSendOrders"; // 批量发单
    /**
     * Uses the capitalised Merchant/Merchant/ prefix, kept as written like the other mixed-case
     * paths.
     */
    public static final String GET_TEAM_JOIN_APPEAL = BASE_URL + "Merchant/Merchant/getTeamJoinAppeals";
    public static final String GET_MERCHANT_MT_TOKEN = BASE_URL + "merchant/merchant/getMerchantMtToken"; // 获取绑定信息
    public static final String UPDATE_MERCHANT_MT_TOKEN = BASE_URL + "merchant/merchant/updateMerchantMtToken"; // 开启接单
    public static final String CANCEL_MERCHANT_MT_TOKEN = BASE_URL + "merchant/merchant/cancelMerchantMtToken"; // 结束接单
    public static final String GET_ADDRESS_LIST = BASE_URL + "merchant/address/getAddressList"; // 获取地址列表
    public static final String SAVE_ADDRESS = BASE_URL + "merchant/address/saveAddress"; // 保存地址
    public static final String DELETE_ADDRESS = BASE_URL + "merchant/address/deleteAddress"; // 删除地址
    public static final String GET_CENTER_ORDER_LIST = BASE_URL + "merchant/merchantFocus/getOrderList"; // 获取中心订单列表
    public static final String GET_CENTER_ORDER_INFO = BASE_URL + "api/focusOrder/getOrderInfo"; // 中心订单详情
    public static final String GET_PARTNER_MODULE = BASE_URL + "api/Partner/getModule";  // 获取合作伙伴
    public static final String GET_CENTER_WAIT_ORDER_LIST = BASE_URL + "merchant/merchantFocus/getWaitOrderList"; // 获取待接单订单列表
    public static final String GET_BIND_PRINTER_LINK = BASE_URL + "merchant/merchant/getBindPrinterLink"; // 获取绑定链接
    public static final String GET_AUTO_PRINT_CONFIG = BASE_URL + "merchant/merchant/getAutoPrintConfig"; // 获取自动打印配置
    public static final String SET_AUTO_PRINT_CONFIG = BASE_URL + "merchant/merchant/setAutoPrintConfig"; // 配置自动打印
    public static final String PRINT_ORDER = BASE_URL + "merchant/order/printOrder"; // 打印订单
    public static final String GET_AGREEMENTS = BASE_URL + "api/TeamAgreement/getAgreements"; // 更据类型获取协议
    public static final String CANCEL_ACCOUNT = BASE_URL + "Merchant/Merchant/cancelMerchantAccount"; // 注销账户
    public static final String UPLOAD_IMG = BASE_URL + "api/tool/uploadImg"; // 上传图片
    /**
     * The plural counterpart of PARSE_CUSTOMER_INFO. The two paths differ only by the trailing s,
     * so swapping the constants silently targets the other endpoint.
     */
    public static final String PARSE_CUSTOMER_INFOS = BASE_URL + "merchant/order/parseCustomerInfos"; // 解析地址（多个）
    public static final String GET_NO_READ_MSG_COUNT = BASE_URL + "merchant/merchant/getNoReadMsgCount"; // 获取未读信息数量
    public static final String GET_MERCHANT_NOTICE = BASE_URL + "merchant/merchant/getMerchantNotice"; // 获取商户通知
    public static final String MERCHANT_SET_NOTICE_STATUS = BASE_URL + "merchant/merchant/merchantSetNoticeStatus"; // 设置阅读状态
    public static final String READ_ALL_MSG = BASE_URL + "merchant/merchant/readAllMsg"; // 一键已读
    public static final String DEL_ALL_READ_NOTICE = BASE_URL + "merchant/merchant/delAllReadNotice"; // 删除已读
    public static final String CHECK_OPEN_AD = BASE_URL + "merchant/merchant/checkOpenAd"; // 检测是否打开广告页
    public static final String UPLOAD_ADVERTISEMENT_COUNT = BASE_URL + "api/advertisement/uploadAdvertisementCount"; // 上报点击情况
    public static final String GET_MERCHANT_PUSH_CONFIG = BASE_URL + "merchant/push/getMerchantPushConfig"; // 获取推送设置
    public static final String SET_MERCHANT_PUSH_CONFIG = BASE_URL + "merchant/push/setMerchantPushConfig"; // 设置推送开关
    public static final String CHECK_MULTI_TEAM = BASE_URL + "merchant/merchant/checkMultiTeam"; // 检测是否是多团队商户
    public static final String GET_SUPPORT_PRINTER = BASE_URL + "merchant/print/getSupportPrinter"; // 获取支持的打印机
    public static final String CANCEL_FOCUS_ORDER = BASE_URL + "merchant/merchantFocus/cancelFocusOrder"; // 取消中心单
    /**
     * The path is the MerchantCoupon getCouponsNew list, not a fund path. The fund case endpoints
     * are GET_FUND_CASES and GET_FUND_CASE just below.
     */
    public static final String GET_MERCHANT_FUND_CASE = BASE_URL + "merchant/MerchantCoupon/getCouponsNew"; // 获取可用套餐列表
    public static final String GET_FUND_CASES = BASE_URL + "merchant/fund/getFundCases"; // 获取套餐列表
    public static final String GET_FUND_CASE = BASE_URL + "merchant/fund/getFundCase"; // 获取套餐信息
    public static final String GET_USE_COUPONS = BASE_URL + "merchant/MerchantCoupon/getUseCoupons"; // 获取可用优惠券列表
    /**
     * This path uses the lower-case merchantCoupon segment, while the neighbouring coupon
     * endpoints use MerchantCoupon. Each string is used exactly as written.
     */
    public static final String GET_DISCOUNT_FEE = BASE_URL + "merchant/merchantCoupon/getDiscountFee"; // 获取优优惠券使用情况
    public static final String CHECK_PAY_LOG_STATUS = BASE_URL + "merchant/pay/checkPayLogStatus"; // 检测支付结果
    public static final String ADD_COURIER_BLACK_LIST = BASE_URL + "merchant/courier/addCourierBlacklist"; // 添加快递员至黑名单
    public static final String DETACH_COURIER_BLACK_LIST = BASE_URL + "merchant/courier/detachCourierBlacklist"; // 删除黑名单
    public static final String GET_COURIER_BLACK_LISTS = BASE_URL + "merchant/courier/getCourierBlacklists"; // 获取黑名单列表
    /**
     * This path and the next two begin with a slash, so each URL is the base value followed
     * directly by that slash. They are the only paths in this class written that way.
     */
    public static final String NEW_GET_AREA_INFO = BASE_URL + "/api/area/getAreaTree";
    public static final String FREEZE_PLEAD = BASE_URL + "/merchant/merchant/freezePlead";
    /**
     * The constant name says courier, but the path is checkMerchantCancel under
     * merchant/merchant/.
     */
    public static final String CHECK_COURIER_CANCEL = BASE_URL + "/merchant/merchant/checkMerchantCancel"; // 检测商户是否申请注销

}

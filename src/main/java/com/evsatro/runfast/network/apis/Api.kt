/*
 * Declares the Retrofit endpoints the app calls, each returning an RxJava Observable that emits
 * the data field already unwrapped by HandlerErrorGsonConverterFactory. The declared return type
 * steers that converter: entity types go through Gson, JSONObject and JSONArray through fastjson,
 * String gives the data as text, and List<EmptyData> or Any serve calls whose data is not used.
 * Any code other than 200 reaches the subscriber as a NetErrorException carrying the code and the
 * raw body, which is how callers see the special codes noted on individual calls. Nullable
 * parameters are left out of the query or form by Retrofit when null.
 */
package com.evsatro.runfast.network.apis

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.model.AggregationAccountLogResult
import com.evsatro.runfast.model.Agreement
import com.evsatro.runfast.model.CountLog
import com.evsatro.runfast.model.CountPackage
import com.evsatro.runfast.model.DeliveryFee
import com.evsatro.runfast.model.DistributionTime
import com.evsatro.runfast.model.EmptyData
import com.evsatro.runfast.model.FilingsNumberResult
import com.evsatro.runfast.model.GrayStrategyBean
import com.evsatro.runfast.model.LoginBean
import com.evsatro.runfast.model.Merchant
import com.evsatro.runfast.model.Order
import com.evsatro.runfast.model.ReservesLog
import com.evsatro.runfast.model.OrderProcess
import com.evsatro.runfast.model.Rider
import com.evsatro.runfast.model.SearchAddressCityResult
import com.evsatro.runfast.model.Store
import com.evsatro.runfast.model.TeamAuthBean
import com.evsatro.runfast.ui.personalInfo.ProvinceJsonBean
import com.evsatro.runfast.ui.setting.LoginDeviceBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * 服务端接口。路径相对 base_url，写法同 UrlConstants；读取用 GET，操作用 POST 表单。
 * 返回体 {code, message, data} 由 HandlerErrorGsonConverterFactory 拆开：200 时给出 data。
 */
interface Api {

    // ---- 登录、验证码、密码

    @FormUrlEncoded
    @POST("merchant/merchant/login2") // 登录
    fun newLogin(@FieldMap params: Map<String, String>): Observable<LoginBean>

    /**
     * login_name may be null, and Retrofit then omits that field from the form, so only tel and
     * login_type are sent.
     */
    @FormUrlEncoded
    @POST("merchant/merchant/chooseTeamLogin") // 多团队选择后登录
    fun chooseTeamLogin(
        @Field("tel") tel: String,
        @Field("login_name") login_name: String?,
        @Field("login_type") login_type: String
    ): Observable<LoginBean>

    /**
     * Typed as JSONObject, so the keys of data are not checked here and callers read them by name;
     * a missing data yields an empty object.
     */
    @GET("Api/Verify/getImageVerify") // 获取图形验证码
    fun getImageVerify(): Observable<JSONObject>

    /** sign = md5(md5("login_terminal=2&mess_type=6&once=…&tel=…&timestamp=…")) */
    @FormUrlEncoded
    @POST("Api/Verify/sendMessageV2") // 发送登录短信
    fun sendLoginMessage(
        @Field("tel") tel: String,
        @Field("timestamp") timestamp: String,
        @Field("once") once: String,
        @Field("sign") sign: String,
        @Field("login_terminal") login_terminal: String = "2",
        @Field("mess_type") mess_type: String = "6"
    ): Observable<JSONObject>

    /** tel may be "tel@login_name"; signature = md5(md5("login_terminal=2&mess_type=2&once=…&tel=…&timestamp=…")) */
    @FormUrlEncoded
    @POST("Api/Verify/sendMessageV2") // 发送找回密码短信
    fun sendResetPasswordMessage(
        @Field("tel") tel: String,
        @Field("timestamp") timestamp: String,
        @Field("once") once: String,
        @Field("signature") signature: String,
        @Field("login_terminal") login_terminal: String = "2",
        @Field("mess_type") mess_type: String = "2"
    ): Observable<JSONObject>

    /**
     * data must be a JSON array; a missing data yields an empty JSONArray rather than null.
     */
    @GET("merchant/merchant/checkMultiTeam") // 检测是否是多团队商户
    fun checkMultiTeam(@Query("tel") tel: String): Observable<JSONArray>

    /**
     * Declared as Any: the converter turns a present data into Gson's generic maps, lists or
     * numbers and a missing one into "", so subscribers should rely only on success versus error.
     */
    @GET("merchant/merchant/checkMerchant") // 检测商户账号是否存在
    fun checkMerchant(@Query("tel") tel: String): Observable<Any>

    /**
     * Must succeed before modifyPassword, which sends only the new password and identifies no
     * account by itself.
     */
    @FormUrlEncoded
    @POST("merchant/merchant/findPwd") // 校验找回密码验证码，返回 token
    fun findPwd(@Field("tel") tel: String, @Field("code") code: String): Observable<JSONObject>

    /**
     * The response data is not used; success or a NetErrorException is the whole result.
     */
    @FormUrlEncoded
    @POST("merchant/merchant/modifyPassword") // 修改密码
    fun modifyPassword(@Field("password") password: String): Observable<Any>

    /**
     * The rule ids come back as an untyped JSONObject, read by key; a missing data gives an empty
     * object.
     */
    @GET("merchant/merchant/getAppRuleIds") // 获取系统规则权限
    fun getAppRuleIds(): Observable<JSONObject>

    // ---- 协议

    @GET("api/TeamAgreement/getAgreements") // 根据类型获取协议
    fun getAgreements(
        @Query("type") type: String?,
        @Query("team_id") team_id: String?,
        @Query("is_login") is_login: String?,
        @Query("is_content") is_content: String?,
        @Query("is_origin") is_origin: String? = null
    ): Observable<List<Agreement>>

    /** 协议页面为 HTML，不是 JSON：经 onFail 的 NetErrorException.response 送达 */
    @GET("api/TeamAgreement/getOneAgreement") // 获取单个协议内容
    fun getOneAgreement(
        @Query("type") type: String?,
        @Query("team_id") team_id: String?,
        @Query("id") id: String?
    ): Observable<String>

    // ---- 商户

    @GET("merchant/merchant/getInfo") // 获取商户信息
    fun getInfo(): Observable<Merchant>

    /**
     * data must be a JSON array of strings; with no data the converter yields an empty list, never
     * null, because RxJava rejects null values.
     */
    @GET("Api/Subscribe/getMerchantTopic") // 获取商户监听团队（推送别名）
    fun getMerchantAliasTopic(): Observable<List<String>>

    /**
     * Counts are read by key from the JSONObject; an absent data becomes an empty object rather
     * than an error.
     */
    @GET("merchant/merchant/getNoReadMsgCount") // 获取未读信息数量
    fun getNoReadMsgCount(): Observable<JSONObject>

    /**
     * All three parameters are non-null, so every report sends device_id, brand and model.
     */
    @FormUrlEncoded
    @POST("merchant/merchant/saveDeviceInfo") // 上报登录设备
    fun saveDeviceInfo(
        @Field("device_id") device_id: String,
        @Field("brand") brand: String,
        @Field("model") model: String
    ): Observable<Any>

    /**
     * Declared as MutableList; Gson builds an ArrayList, and a missing data gives an empty one.
     */
    @GET("merchant/merchant/getDeviceList") // 最近登录设备
    fun getDeviceList(): Observable<MutableList<LoginDeviceBean>>

    /**
     * Each map entry is sent as its own query parameter, so the caller chooses the keys and an
     * empty map sends none.
     */
    @GET("api/GrayStrategy/checkIsInGrayStrategy") // 灰度升级检测
    fun checkIsInGrayStrategy(@QueryMap map: HashMap<String, String>): Observable<GrayStrategyBean>

    /**
     * List<EmptyData> keeps success free of data; with code 202 the tips must be read from
     * NetErrorException.response, the raw body, because the converter throws before parsing data.
     */
    @GET("merchant/merchant/checkIndexTips") // 首页提示：无提示为成功，有提示时 code 202，data 为提示列表
    fun checkIndexTips(): Observable<List<EmptyData>>

    /**
     * An empty or missing data gives an empty list.
     */
    @GET("merchant/store/getStoreList") // 门店列表
    fun getStoreList(): Observable<List<Store>>

    /**
     * team_id may be null, and Retrofit then leaves the query parameter out.
     */
    @GET("api/Team/getTeamAuth") // 团队资质
    fun getTeamAuth(@Query("team_id") team_id: String?): Observable<TeamAuthBean>

    /**
     * A missing data still yields a FilingsNumberResult, built by Gson from an empty object.
     */
    @GET("api/Config/getFilingsNumber") // 备案号
    fun getFilingsNumber(): Observable<FilingsNumberResult>

    // ---- 地区、地址

    @GET("api/area/getAreaTree") // 省市区树
    fun getArea(): Observable<ArrayList<ProvinceJsonBean>>

    /**
     * Passing "" still sends search with an empty value, whereas a null would be dropped; the
     * parameter is non-null here.
     */
    @GET("Api/Area/getAddressCity") // 城市列表（按字母分组），search 为空时全部
    fun getAddressCity(@Query("search") search: String): Observable<ArrayList<SearchAddressCityResult>>

    /**
     * Longitude comes before latitude in one string; swapping them checks a different point.
     */
    @GET("merchant/merchant/checkTagInRange") // 坐标 "lng,lat" 是否在服务范围内
    fun checkTagInRange(@Query("tag") tag: String): Observable<JSONObject>

    // ---- 订单

    @GET("merchant/order/getOrder") // 获取订单信息
    fun getOrder(@Query("order_id") orderId: String): Observable<Order>

    /**
     * One OrderProcess per delivery party, each holding its records; no data gives an empty list.
     */
    @GET("merchant/order/getOrderLog") // 获取订单日志（配送进度）
    fun getOrderProcess(@Query("order_id") orderId: String): Observable<List<OrderProcess>>

    /**
     * Untyped result read by key; with no data it is an empty JSONObject rather than an error.
     */
    @GET("merchant/order/checkOverTimeOrder") // 是否有超时订单
    fun checkOverTimeOrder(): Observable<JSONObject>

    /**
     * Same shape as checkOverTimeOrder: an untyped JSONObject, empty when data is missing.
     */
    @GET("merchant/order/checkMealOutOverTime") // 是否有出餐超时
    fun checkMealOutOverTime(): Observable<JSONObject>

    /**
     * Days in server order, each with its HH:mm slots; a missing data gives an empty list.
     */
    @GET("merchant/order/getDistributionTime") // 可预约的配送时间
    fun getDistributionTime(): Observable<List<DistributionTime>>

    /**
     * Every optional argument can change the quote, and null ones are omitted from the query
     * entirely, so the call must be repeated whenever any of them changes.
     */
    @GET("merchant/calc/getAllDeliveryFeeNew") // 各团队、平台、自配送报价
    fun getAllDeliveryFeeNew(
        @Query("order_id") orderId: String,
        @Query("pre_time") pre_time: String?,
        @Query("weight") weight: String?,
        @Query("coupon_id") coupon_id: String?,
        @Query("tips") tips: String?,
        @Query("is_special_delivery") is_special_delivery: String?
    ): Observable<DeliveryFee>

    /**
     * Every map entry becomes a form field; the map must hold non-null keys and values, since
     * Retrofit's FieldMap rejects nulls.
     */
    @FormUrlEncoded
    @POST("merchant/order/sendDeliveryOrder") // 发往配送（团队）
    fun sendDeliveryOrder(@FieldMap form: Map<String, String>): Observable<JSONObject>

    /** 需要支付时 code 202，data 含 order_id、pay_url、qr_pay_url、price；储备金不足 213 */
    @FormUrlEncoded
    @POST("merchant/order/sendOrder") // 发往平台
    fun sendOrder(
        @Field("order_id") orderId: String,
        @Field("pay_type") pay_type: String?,
        @Field("order_key") order_key: String?,
        @Field("coupon_id") coupon_id: String?,
        @Field("weight") weight: String?,
        @Field("pre_time") pre_time: String?,
        @Field("tips") tips: String?,
        @Field("is_special_delivery") is_special_delivery: String?,
        @Field("scan_token") scan_token: String?
    ): Observable<List<EmptyData>>

    /**
     * orderIds is one comma-joined string, for example "101,102,103", not a repeated field.
     */
    @FormUrlEncoded
    @POST("merchant/order/batchSendOrders") // 批量发单，order_ids 以逗号分隔
    fun batchSendOrders(
        @Field("order_ids") orderIds: String,
        @Field("pre_time") pre_time: String?,
        @Field("tips") tips: String?
    ): Observable<JSONObject>

    /**
     * Same FieldMap rules as sendDeliveryOrder: the caller chooses the keys, and none may be null.
     */
    @FormUrlEncoded
    @POST("merchant/order/selfDeliveryOrder") // 自配送
    fun selfDeliveryOrder(@FieldMap form: Map<String, String>): Observable<JSONObject>

    /**
     * Same FieldMap rules again; the batch's order ids travel inside the map under keys the caller
     * chooses.
     */
    @FormUrlEncoded
    @POST("merchant/order/batchSelfDeliveryOrders") // 批量自配送
    fun batchSelfDeliveryOrders(@FieldMap form: Map<String, String>): Observable<JSONObject>

    /**
     * The data is not used: List<EmptyData> receives an empty list when data is missing or is an
     * empty array.
     */
    @FormUrlEncoded
    @POST("merchant/order/overSelfDeliveryOrder") // 完成自配送
    fun overSelfDeliveryOrder(@Field("order_id") orderId: String): Observable<List<EmptyData>>

    /** force "1" 强制取消；需确认时 code 219 */
    @FormUrlEncoded
    @POST("merchant/order/repealOrder") // 取消订单
    fun repealOrder(@Field("order_id") orderId: String, @Field("force") force: String): Observable<List<EmptyData>>

    /**
     * Like batchSendOrders, orderIds is a single comma-separated string.
     */
    @FormUrlEncoded
    @POST("merchant/order/batchRepealOrders") // 批量取消
    fun batchRepealOrders(@Field("order_ids") orderIds: String): Observable<JSONObject>

    /**
     * status is read from the JSONObject by key and compared as a string.
     */
    @GET("merchant/pay/getPayStatus") // 订单支付状态：status "0" 已支付，"-1" 未支付
    fun getPayStatus(@Query("order_id") orderId: String): Observable<JSONObject>

    /** pay_list 可选的支付方式，pay_name 默认方式，pay_away "2" 默认扣储备金，balance 储备金余额 */
    @GET("merchant/pay/getPayAway") // 订单可用的支付方式
    fun getPayAway(@Query("order_id") orderId: String): Observable<JSONObject>

    /**
     * Success carries no data; a refusal arrives as NetErrorException with the server's message.
     */
    @FormUrlEncoded
    @POST("merchant/pay/refund") // 申请退款
    fun refund(@Field("order_id") orderId: String): Observable<List<EmptyData>>

    // ---- 骑手黑名单

    @FormUrlEncoded
    @POST("merchant/courier/addCourierBlacklist") // 添加快递员至黑名单
    fun addCourierBlacklist(@Field("courier_id") courierId: String): Observable<List<EmptyData>>

    /**
     * Reverse of addCourierBlacklist, taking the same courier_id.
     */
    @FormUrlEncoded
    @POST("merchant/courier/detachCourierBlacklist") // 删除黑名单
    fun detachCourierBlacklist(@Field("courier_id") courierId: String): Observable<List<EmptyData>>

    // ---- 自配送配送员

    @GET("merchant/courier/getSelfCouriers") // 配送员列表，page 从 1 起，空页为末页
    fun getSelfCouriers(@Query("page") page: Int): Observable<List<Rider>>

    /**
     * isDefault is a string field, so pass "1" rather than a boolean.
     */
    @FormUrlEncoded
    @POST("merchant/courier/addSelfCourier") // 添加配送员，is_default "1" 设为默认
    fun addSelfCourier(
        @Field("courier_name") courierName: String,
        @Field("courier_tel") courierTel: String,
        @Field("is_default") isDefault: String
    ): Observable<List<EmptyData>>

    /**
     * Every field is sent, not only the changed ones; Rider.id is nullable but id here is not, so
     * callers unwrap it first.
     */
    @FormUrlEncoded
    @POST("merchant/courier/editSelfCourier") // 修改配送员
    fun editSelfCourier(
        @Field("id") id: String,
        @Field("courier_name") courierName: String,
        @Field("courier_tel") courierTel: String,
        @Field("is_default") isDefault: String
    ): Observable<List<EmptyData>>

    /**
     * id is the Rider.id of the courier to delete; success carries no data.
     */
    @FormUrlEncoded
    @POST("merchant/courier/delSelfCourier") // 删除配送员
    fun delSelfCourier(@Field("id") id: String): Observable<List<EmptyData>>

    /**
     * Takes the same id as delSelfCourier; success carries no data.
     */
    @FormUrlEncoded
    @POST("merchant/courier/setDefaultSelfCourier") // 设为默认配送员
    fun setDefaultSelfCourier(@Field("id") id: String): Observable<List<EmptyData>>

    // ---- 资金

    @GET("merchant/fund/getPackages") // 单量套餐
    fun getPackages(): Observable<List<CountPackage>>

    /**
     * type and page go out as integer query values; a missing data gives an empty list.
     */
    @GET("merchant/fund/getLogs") // 储备金流水：type 0 全部，-1 其他类型
    fun getFundLogs(@Query("type") type: Int, @Query("page") page: Int): Observable<List<ReservesLog>>

    /**
     * Paged the same way as getFundLogs, with an integer type and page.
     */
    @GET("merchant/fund/getPackageLogs") // 订单条数流水：type 0 全部
    fun getPackageLogs(@Query("type") type: Int, @Query("page") page: Int): Observable<List<CountLog>>

    /**
     * Unlike the other logs it returns one result object rather than a list and takes a date
     * range; an absent data yields an object built from an empty JSON object.
     */
    @GET("merchant/fund/getAggregationAccountLogs") // 聚合账户流水
    fun getAggregationAccountLogs(
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String,
        @Query("money_type") moneyType: Int,
        @Query("change_type") changeType: Int,
        @Query("page") page: Int
    ): Observable<AggregationAccountLogResult>
}

/*
 * Retrofit asks responseBodyConverter for each call; the converter it returns reads the body as
 * text, closes it, and hands the text to convert, which either throws a NetErrorException or
 * returns a value of the declared type.
 */
package com.evsatro.runfast.network.convert

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.network.exception.NetErrorException
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * 拆开服务端返回体 {code, message, data}：code 为 200 时把 data 转成接口声明的类型（Gson 实体、String、
 * fastjson 的 JSONObject/JSONArray）；其他 code 抛出 NetErrorException(message, code, 原始返回体)；
 * 返回体不是这种 JSON（如协议的 HTML 页面）时抛出 NetErrorException，response 为原始返回体。
 */
class HandlerErrorGsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    companion object {
        @JvmStatic
        fun create(): HandlerErrorGsonConverterFactory = HandlerErrorGsonConverterFactory(Gson())
    }

    /**
     * Returns a converter for every type, so Retrofit consults no later converter factory for
     * response bodies.
     */
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> = Converter<ResponseBody, Any> { body -> convert(body.use { it.string() }, type) }

    /**
     * Example: {"code":213,"message":"…"} throws NetErrorException(message, 213, raw), while
     * {"code":200} for List<Store> returns an empty list.
     */
    fun convert(raw: String, type: Type): Any {
        val envelope = try {
            JsonParser.parseString(raw)
        } catch (e: Exception) {
            null
        }
        // Malformed text, a JSON array or an object without code all end here with code 0, keeping
        // the raw text for callers such as getOneAgreement.
        if (envelope == null || !envelope.isJsonObject || !envelope.asJsonObject.has("code")) {
            throw NetErrorException("数据格式错误", 0, raw)
        }
        val obj = envelope.asJsonObject
        val code = try {
            // A non-numeric code such as "abc" also counts as a format error.
            obj.get("code").asInt
        } catch (e: Exception) {
            throw NetErrorException("数据格式错误", 0, raw)
        }
        if (code != 200) {
            val message = obj.get("message")
            // A null or missing message passes null, so NetErrorException substitutes its generic
            // text for that code.
            throw NetErrorException(if (message == null || message.isJsonNull) null else message.asString, code, raw)
        }
        // A JSON null data is treated the same as a missing key.
        val data: JsonElement? = obj.get("data")?.takeIf { !it.isJsonNull }
        val rawType = TypeToken.get(type).rawType
        return try {
            when {
                // A string data comes back unquoted; an object or array comes back as its JSON
                // text.
                rawType == String::class.java -> data?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
                rawType == JSONObject::class.java -> JSON.parseObject(data?.toString() ?: "{}") ?: JSONObject()
                rawType == JSONArray::class.java -> JSON.parseArray(data?.toString() ?: "[]") ?: JSONArray()
                rawType == Any::class.java -> data?.let { gson.fromJson<Any>(it, type) } ?: ""
                // RxJava 不接受 null：没有 data 时给出空集合或空对象
                data == null -> gson.fromJson<Any>(
                    if (Collection::class.java.isAssignableFrom(rawType) || rawType.isArray) "[]" else "{}", type
                )
                else -> gson.fromJson<Any>(data, type)
            }
        } catch (e: Exception) {
            throw NetErrorException("数据解析错误", 0, raw)
        }
    }
}

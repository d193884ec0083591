/*
 * Holds one process-wide Retrofit behind a lazily created singleton, and init must run first. init
 * builds a fresh OkHttpClient with header and logout interceptors, plus Gson error-handling
 * conversion and RxJava2 call adapters. service and api create interface proxies from that
 * Retrofit and throw IllegalStateException before init. api keeps one cached proxy until the next
 * init, and cancelCalls reaches only the client that init built last.
 */
package com.evsatro.runfast.network

import com.evsatro.runfast.network.apis.Api
import com.evsatro.runfast.network.convert.HandlerErrorGsonConverterFactory
import com.evsatro.runfast.network.interceptors.HeaderInterceptor
import com.evsatro.runfast.network.interceptors.LogoutInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * Retrofit二层包装
 */
class RetrofitWrap private constructor() {

    /**
     * Null until init, and replaced wholesale on each init.
     */
    private var retrofit: Retrofit? = null

    companion object {
        private var okHttpClient: OkHttpClient? = null
        private val instance: RetrofitWrap by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RetrofitWrap() }

        fun init(baseUrl: String) {
            // The cached proxy belongs to the old Retrofit, so api rebuilds it on the new base URL.
            cachedApi = null
            instance.retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createOkHttpClient())
                .addConverterFactory(HandlerErrorGsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        }

        /**
         * Unlike api, each call asks Retrofit for a new proxy, and nothing is cached.
         */
        fun <T> service(service: Class<T>): T {
            if (instance.retrofit == null) {
                throw IllegalStateException("请先调用RetrofitWrap.init()方法进行初始化")
            }
            return instance.retrofit!!.create(service)
        }

        private var cachedApi: Api? = null

        val api: Api
            get() {
                if (instance.retrofit == null) {
                    throw IllegalStateException("请先调用RetrofitWrap.init()方法进行初始化")
                }
                // Creates the proxy on first access after each init and reuses it afterwards.
                if (cachedApi == null) {
                    cachedApi = instance.retrofit!!.create(Api::class.java)
                }
                return cachedApi!!
            }

        @JvmName("apiFn") fun getApi(): Api = api // Kotlin 调用 getApi() 与属性 api 相同

        /**
         * Cancels only the calls already executing on the dispatcher of the most recently built
         * client; queued calls are left alone. It does nothing before init.
         */
        fun cancelCalls() {
            okHttpClient?.let {
                it.dispatcher().runningCalls().forEach { call ->
                    call.cancel()
                }
            }
        }

        // 每次调用都会重新构建并保存 okHttpClient
        private fun createOkHttpClient(): OkHttpClient {
            // Both timeouts are 20 seconds. The header interceptor is added before the logout one,
            // so it runs first on the way out.
            val builder = OkHttpClient.Builder()
            builder.connectTimeout(20, TimeUnit.SECONDS)
            builder.readTimeout(20, TimeUnit.SECONDS)
            builder.addInterceptor(HeaderInterceptor())
            builder.addInterceptor(LogoutInterceptor())
            builder.retryOnConnectionFailure(true)
            okHttpClient = builder.build()
            return okHttpClient!!
        }
    }


}

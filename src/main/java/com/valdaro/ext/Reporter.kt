/*
 * Runs a background loop that, a few seconds after each proxy update, fetches a domain list from a
 * reporting host, probes one domain at random, and posts the outcome back to that host. Two OkHttp
 * clients share one base setup: the plain one probes the chosen domain, while the proxied one,
 * rebuilt when a positive port arrives, carries the list and report calls. The loop runs in the
 * given scope and only starts through updateVpnHttpClient, and each call cancels and replaces the
 * running job.
 */
package com.valdaro.ext

import android.net.Uri
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

class Reporter(val scope: CoroutineScope) {

    companion object {
        private val JSON = "application/json".toMediaType()
        private const val TAG = "Reporter"
        private const val PATH_GROUP_LIST = "/api/domain/group/list/"
        private const val PATH_CHECK = "/api/domain/check/"
        private const val PATH_UPLOAD = "/api/domain/group/report/"
        private const val BASE_URL = "https://api.example/api"
        private const val TASK_DELAY = 3 * 60 * 1000L

        /**
         * A random double in [0, 1) is scaled by 0xFF and truncated, so each byte value runs from
         * 0 to 254; the default gives eight bytes.
         */
        private fun randomBytes(size: Int = 8): ByteArray {
            return ByteArray(size) { (Random.nextDouble() * 0xFF).toInt().toByte() }
        }

        /**
         * Negative bytes print as their unsigned hex form, so each byte becomes exactly two
         * digits.
         */
        private fun ByteArray.toHexString() = joinToString("") {
            String.format("%02x", it)
        }.uppercase()

        /**
         * With eight bytes this gives 16 uppercase hex characters, a dash and the current epoch
         * milliseconds; the same id goes into both the check and the report so they can be
         * matched.
         */
        private fun genTraceId(): String {
            val hex = randomBytes().toHexString()
            return "${hex}-${System.currentTimeMillis()}"
        }
    }

    private val okHttpClient: OkHttpClient

    /**
     * Body-level logging writes full request and response bodies to the log for every call on
     * either client.
     */
    init {
        val builder =
            OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        okHttpClient = builder.addInterceptor(httpLoggingInterceptor).build()
    }

    private data class Domains(
        @SerializedName("domainGroups")
        val domainGroups: List<DomainGroup>
    )

    private data class DomainGroup(
        @SerializedName("license")
        val license: String,
        @SerializedName("tag")
        val tag: String,
        @SerializedName("domains")
        val domains: List<String>
    )

    /**
     * Catches anything that escapes the loop coroutine and logs it instead of passing it up to the
     * scope.
     */
    private val handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e(TAG, exception.message.toString())
            exception.printStackTrace()
        }
    }

    private var job: Job? = null

    /**
     * Starts as an unproxied copy and is replaced only when updateVpnHttpClient receives a
     * positive port.
     */
    private var vpnOkHttpClient: OkHttpClient = okHttpClient.newBuilder().build()

    private var host = "report.example"

    private val gson = GsonBuilder().create()

    private data class ResponseBean<T>(
        @SerializedName("code")
        val code: Int = 0,
        @SerializedName("data")
        val data: T? = null,
        @SerializedName("msg")
        val msg: String? = null,
    )

    /**
     * A port of zero or less keeps the current proxied client. The proxy address is the wildcard
     * address with that port. A URL with no host keeps the previous host. The loop restarts on
     * every call.
     */
    fun updateVpnHttpClient(url: String, port: Int) {
        if (port > 0) {
            Log.d(TAG, "update vpn port:${port}")
            vpnOkHttpClient = okHttpClient.newBuilder()
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(port)))
                .build()
        }
        host = Uri.parse(url)?.host ?: host
        start()
    }

    private fun start() {
        job?.cancel()
        job = scope.launch(handler + Dispatchers.IO) {
            // The first round runs after 3 seconds, then every TASK_DELAY, which is 3 minutes.
            delay(3000)
            // Periodically checks a random domain from the group list and reports the result
            while (true) {
                val traceId = genTraceId()
                try {
                    val list = groupList()
                    if (list.isNotEmpty()) {
                        val domain = list[Random.nextInt(list.size)]
                        // A probe that throws is still reported, with code -1.
                        val code = try {
                            check(domain, traceId)
                        } catch (e: Exception) {
                            -1
                        }
                        report(domain, code, traceId)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(TASK_DELAY)
            }
        }
    }


    /**
     * Blocks on execute, which the IO dispatcher allows. A 200 reply is parsed from the body, and
     * any other status becomes a bean holding that status and message. The result is null when a
     * 200 reply has no body.
     */
    private suspend fun <T> post(
        client: OkHttpClient,
        url: String,
        body: String,
        resultType: Class<T>
    ): ResponseBean<T>? {
        val request: Request = Request.Builder().url(url)
            .post(body.toRequestBody(JSON))
            .build()
        val response = client.newCall(request).execute()

        // Builds ResponseBean<T> at runtime because T is erased.
        val type = TypeToken.getParameterized(ResponseBean::class.java, resultType).type

        return response.use {
            if (response.code == 200) {
                response.body?.charStream()?.let { reader ->
                    val res = gson.fromJson<ResponseBean<T>>(reader, type)
                    // Replaces the JSON code with the HTTP status, so a successful check yields
                    // 200 whatever the body's own code says.
                    res.copy(code = response.code)
                }
            } else {
                ResponseBean(response.code, null, response.message)
            }
        }
    }

    private fun buildUrl(scheme: String = "https", host: String, path: String): String {
        return Uri.Builder().scheme(scheme).authority(host).path(path).build().toString()
    }

    /**
     * Posts directly to the domain with the unproxied client and returns the HTTP status, or -1
     * when post returns null.
     */
    suspend fun check(domain: String, traceId: String): Int {
        val url = "https://${domain}$PATH_CHECK"
        val body = JsonObject().apply {
            addProperty("traceId", traceId)
        }.toString()
        val response = post(okHttpClient, url, body, String::class.java)
        return response?.code ?: -1
    }

    /**
     * Merges the domains of all groups into one list and keeps duplicates; the result is empty if
     * any level of the response is missing.
     */
    suspend fun groupList(): List<String> {
        val url = buildUrl(host = host, path = PATH_GROUP_LIST)
        val body = JsonObject().apply {
            addProperty("license", "")
            addProperty("tag", "")
        }.toString()
        val res = post(vpnOkHttpClient, url, body, Domains::class.java)
        return res?.data?.domainGroups?.map { it.domains }?.flatten() ?: emptyList()
    }

    suspend fun report(domain: String, code: Int, traceId: String) {
        val url = buildUrl(host = host, path = PATH_UPLOAD)
        val body = JsonObject().apply {
            addProperty("traceId", traceId)
            addProperty("domain", domain)
            // The region is the default locale's country code, uppercased.
            addProperty("region", Locale.getDefault().country.uppercase())
            addProperty("code", code)
        }.toString()
        // The response is ignored.
        post(vpnOkHttpClient, url, body, String::class.java)
    }


}

/*
 * Runs a local LittleProxy HTTP proxy and points the app's WebView traffic at it through the
 * androidx ProxyController. Hostnames found in mappingTable are connected to a chosen IP instead
 * of going through normal DNS. Outgoing requests get their Host header reset, their User-Agent
 * rewritten and their cookies filled from the WebView CookieManager. The table is a
 * ConcurrentHashMap shared by the public mapping methods and the per-request filters, so mappings
 * can change while the server runs. start must succeed before getPort or isRunning report a
 * server.
 */
package com.caltato.apkbuild.proxy

import android.util.Log
import android.webkit.CookieManager

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpObject
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.littleshoot.proxy.HttpFilters
import org.littleshoot.proxy.HttpFiltersAdapter
import org.littleshoot.proxy.HttpFiltersSource
import org.littleshoot.proxy.HttpFiltersSourceAdapter
import org.littleshoot.proxy.HttpProxyServer
import org.littleshoot.proxy.impl.DefaultHttpProxyServer

class SimpleProxyServer {

    // LittleProxy 代理服务器实例
    private var proxyServer: HttpProxyServer? = null

    // 主机映射表：域名 -> IP地址
    private val mappingTable = ConcurrentHashMap<String, String>()

    // 协程作用域
    private val coroutineScope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * 启动代理服务器
     * @param port 监听端口，默认8888
     */
    fun start(port: Int = 8888, onSet: (() -> Unit)? = null) {
        // The check happens before the coroutine launches, but proxyServer is only assigned inside
        // it. start therefore returns at once and the server appears later.
        if (proxyServer != null) {
            Log.w("SimpleProxyServer", "Proxy server is already running")
            return
        }

        coroutineScope.launch {
            // Tries up to four ports, port through port+3 (8888–8891 by default), and stops at the
            // first that binds. If all four fail, proxyServer stays null and onSet is not called.
            for (i in 0 .. 3) {
                try {
                    Log.i("SimpleProxyServer", "Starting proxy server on port $port")

                    proxyServer = DefaultHttpProxyServer.bootstrap()
                        .withPort(port + i)
                        .withAllowLocalOnly(true)  // 只允许本地连接
                        .withFiltersSource(createFiltersSource())
                        .withName("WebViewProxy")
                        .withTransparent(true)
                        .start()

                    Log.i("SimpleProxyServer", "Proxy server started on port $port")
                    // The WebView override uses the port that actually bound; onSet fires only
                    // from useProxy's success listener.
                    useProxy(port + i, onSet)
                    break
                } catch (e: Exception) {
                    Log.e("SimpleProxyServer", "Failed to start proxy server,retry", e)
                }
            }

        }
    }

    /**
     * 停止代理服务器
     */
    fun stop() {
        // With a null proxyServer this call is a no-op; the field is cleared either way so start
        // can run again.
        proxyServer?.stop()
        proxyServer = null
        Log.i("SimpleProxyServer", "Proxy server stopped")
    }

    /**
     * 添加主机映射
     * @param domain 域名
     * @param ip IP地址
     */
    fun addHostMapping(domain: String, ip: String) {
        val cleanDomain = domain.replace(Regex("^https?://"), "").replace(Regex(":\\d+$"), "")
        mappingTable[cleanDomain] = ip
        Log.i("SimpleProxyServer", "Added mapping: $cleanDomain -> $ip")
    }

    /**
     * 批量添加主机映射
     * @param mappings 映射表
     */
    fun addHostMappings(mappings: Map<String, String>) {
        // Each entry goes through addHostMapping, so keys are cleaned the same way. Entries that
        // clean to the same host overwrite one another.
        mappings.forEach { (domain, ip) ->
            addHostMapping(domain, ip)
        }
    }

    /**
     * 移除主机映射
     * @param domain 域名
     */
    fun removeHostMapping(domain: String) {
        // Uses the same cleanup as addHostMapping, so the string given there removes its entry.
        val cleanDomain = domain.replace(Regex("^https?://"), "").replace(Regex(":\\d+$"), "")
        mappingTable.remove(cleanDomain)
        Log.i("SimpleProxyServer", "Removed mapping: $cleanDomain")
    }

    /**
     * 清除所有映射
     */
    fun clearAllMappings() {
        mappingTable.clear()
        Log.i("SimpleProxyServer", "Cleared all host mappings")
    }

    /**
     * 获取当前的映射表
     * @return 映射表的副本
     */
    fun getHostMappings(): Map<String, String> = HashMap(mappingTable)

    /**
     * 获取代理服务器端口
     * @return 端口号，如果未启动返回0
     */
    fun getPort(): Int = proxyServer?.listenAddress?.port ?: 0

    /**
     * 检查代理服务器是否正在运行
     * @return true如果正在运行
     */
    fun isRunning(): Boolean = proxyServer != null

    /**
     * 创建过滤器源
     */
    private fun createFiltersSource(): HttpFiltersSource {
        return object : HttpFiltersSourceAdapter() {

            override fun filterRequest(
                originalRequest: HttpRequest,
                clientCtx: ChannelHandlerContext
            ): HttpFilters {
                // A new adapter is built per request and bound to that originalRequest, which
                // proxyToServerRequestSending later reads.
                return object : HttpFiltersAdapter(originalRequest) {

                    override fun proxyToServerResolutionStarted(hostAndPort: String): InetSocketAddress? {
                        Log.d("SimpleProxyServer", "hostAndPort:${hostAndPort}")
                        // "host:port", or "host" alone for plain HTTP on its default port 80.
                        // The port is reused unchanged for the mapped IP.
                        val host = hostAndPort.split(":")[0]
                        val port = hostAndPort.split(":").getOrNull(1) ?: "80"
                        // 查找自定义映射
                        val mappedIp = mappingTable[host]

                        return if (mappedIp != null) {
                            Log.d("SimpleProxyServer", "Resolving $host to $mappedIp")
                            // 使用自定义IP地址
                            InetSocketAddress.createUnresolved(mappedIp, port.toInt())
                        } else {
                            // 使用原始域名进行DNS解析
                            Log.w("SimpleProxyServer", "No mapping for $host, using default resolution")
                            null
                        }
                    }

                    /**
                     * Only logs, then defers to the adapter's default result.
                     */
                    override fun clientToProxyRequest(httpObject: HttpObject): HttpResponse? {
                        // 记录请求日志
                        if (httpObject is HttpRequest) {
                            logRequestInfo(httpObject)
                        }
                        return super.clientToProxyRequest(httpObject)
                    }

                    override fun proxyToServerRequest(httpObject: HttpObject): HttpResponse? {
                        // 修改请求头，确保Host头正确
                        if (httpObject is HttpRequest) {
                            // Only the header edits of modifyRequestForHostMapping matter here;
                            // its return value is ignored.
                            modifyRequestForHostMapping(httpObject)
                        }
                        return super.proxyToServerRequest(httpObject)
                    }

                    override fun serverToProxyResponse(httpObject: HttpObject): HttpObject {
                        // 记录响应日志
                        if (httpObject is HttpResponse) {
                            logResponseInfo(httpObject)
                        }
                        return super.serverToProxyResponse(httpObject)
                    }

                    override fun proxyToServerRequestSending() {
                        // 在请求即将发送到服务器时的最后处理
                        val host = extractHost(originalRequest)
                        val mappedIp = if (host != null) mappingTable[host] else null
                        if (mappedIp != null) {
                            Log.d("SimpleProxyServer", "Sending request to mapped IP: $host -> $mappedIp")
                        }
                        super.proxyToServerRequestSending()
                    }
                }
            }

            /**
             * Both limits are 1024 × 1024 = 1,048,576 bytes.
             */
            override fun getMaximumRequestBufferSizeInBytes(): Int = 1024 * 1024  // 1MB

            override fun getMaximumResponseBufferSizeInBytes(): Int = 1024 * 1024  // 1MB
        }
    }

    /**
     * 修改请求以支持主机映射
     */
    private fun modifyRequestForHostMapping(request: HttpRequest): HttpResponse? {
        // The host comes from extractHost, so a Host header such as example.com:8080 is rewritten
        // to example.com when that name is mapped.
        val host = extractHost(request)

        if (host != null && mappingTable.containsKey(host)) {
            // 确保Host头与原始主机名匹配
            request.headers().set(HttpHeaders.Names.HOST, host)
        }

        // Removes the '; wv' token from the User-Agent and appends ' android_magic_package'. This
        // expects the request to carry a User-Agent header.
        val ua = request.headers().get(HttpHeaders.Names.USER_AGENT).replace("; wv", "")
        request.headers().set(HttpHeaders.Names.USER_AGENT, ua + " android_magic_package")


        // Cookies stored in the WebView CookieManager for this URI replace any Cookie header the
        // client sent. A null or empty result leaves the header as it is.
        val cookies = CookieManager.getInstance().getCookie(request.uri())
        if (!cookies.isNullOrEmpty()) {
            request.headers().set(HttpHeaders.Names.COOKIE, cookies)
        }
        // Always null.
        return null
    }

    /**
     * 记录请求信息
     */
    private fun logRequestInfo(request: HttpRequest) {
        // Requests with no host from extractHost are not logged.
        val host = extractHost(request)
        val method = request.method().name()
        val uri = request.uri()

        if (host != null) {
            val viaStatus = if (mappingTable.containsKey(host)) {
                " (mapped to: ${mappingTable[host]})"
            } else {
                ""
            }
            Log.d("SimpleProxyServer", "Request [$method $uri] -> $host$viaStatus")
        }
    }

    /**
     * 记录响应信息
     */
    private fun logResponseInfo(response: HttpResponse) {
        val status = response.status().code()
        // Content-Length may be absent, for example on chunked responses; the log then shows
        // unknown.
        val contentLength = response.headers().get(HttpHeaders.Names.CONTENT_LENGTH)
        Log.d("SimpleProxyServer", "Response: HTTP $status, Size: ${contentLength ?: "unknown"}")
    }

    /**
     * 从请求中提取主机名
     */
    private fun extractHost(request: HttpRequest): String? {
        // 尝试从Host头获取
        val hostHeader = request.headers().get(HttpHeaders.Names.HOST)
        // The Host header wins and is cut at the first colon, so example.com:8080 gives
        // example.com.
        if (hostHeader != null) {
            return hostHeader.split(":").firstOrNull()
        }

        // 尝试从URI获取
        return try {
            val uri = request.uri()
            val pattern = """^(?:https?://)?([^:/]+)""".toRegex()
            pattern.find(uri)?.groupValues?.get(1)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * Static, so it needs no instance. It does nothing, and never calls onSet, when the
         * WebView lacks PROXY_OVERRIDE.
         */
        fun useProxy(proxyPort:Int, onSet: (() -> Unit)? = null) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                // A single rule sends all WebView requests through the local proxy, with no bypass
                // rules.
                val proxyConfig = ProxyConfig.Builder()
                    .addProxyRule("127.0.0.1:${proxyPort}")  // 代理服务器地址
                    .build()
                // The executor runs the completion listener directly on whichever thread finishes
                // applying the override; onSet is invoked from that listener.
                ProxyController.getInstance().setProxyOverride(proxyConfig,  { command ->
                    command.run() },  {
                    Log.d("SimpleProxyServer", "WebView 代理设置成功")
                    onSet?.invoke()
                })
            }
        }
    }
}

/*
 * Drives a WebView's page lifecycle, request handling and error handling. In dialog mode, each
 * page start compares the new URL with the last one seen and with the previous page's URL, and may
 * close the dialog or publish the URL to UriTool.urlState. Each page finish builds a
 * window.jsBridge script on background dispatchers and loads it on the main thread. That script
 * carries device info, advertising and AppsFlyer ids, and stored conversion and deep-link data.
 * HTTP errors set fields that afterPageFinished reads to report open success or failure. The
 * companion holds the inset values that all instances share.
 */
package com.valdaro.ext.v2

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import com.appsflyer.AppsFlyerLib
import com.valdaro.ext.AFApp
import com.valdaro.ext.AppEvent
import com.valdaro.ext.DurationTool
import com.valdaro.ext.Device
import com.valdaro.ext.HostHolder
import com.valdaro.ext.LocalImageInterceptor
import com.valdaro.ext.Logger
import com.valdaro.ext.UriTool
import com.valdaro.ext.isSameDomainOf
import com.valdaro.ext.isSameHostAndPath
import com.valdaro.ext.isSubdomainOf
import com.valdaro.ext.removeQueryParameter
import com.valdaro.ext.widgets.ClientProxy
import com.valdaro.ext.widgets.JsBridge

import happy.newyear.lib.R

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.io.InputStream
import java.net.URI
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Locale

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * proxy may be null. When it is, the dialog logic in onPageStarted is skipped, onTooManyHistory is
 * never called and onRenderProcessGone answers true.
 */
class PageClient(private val proxy: ClientProxy?) : WebViewClient() {

    /**
     * The key and chain stay null and empty until the first client certificate request loads them
     * from the bundled PKCS12 asset.
     */
    private var privateKey: PrivateKey? = null
    private var certificationChain: Array<X509Certificate> = emptyArray()
    private var certInit = false
    /**
     * Every alias in the store is visited, and each one overwrites the previous key and chain, so
     * the last alias wins. certInit is set only after a full load, so if an earlier step throws,
     * the next request tries again.
     */
    private fun initPrivateKeyAndX509Certificate(context: Context) {
        if (certInit) {
            return
        }
        val keyStore = KeyStore.getInstance("PKCS12")
        val keyPassword = "<p12-password>".toCharArray()
        val inputStream: InputStream = context.assets.open("client_certificate.p12")
        keyStore.load(inputStream, keyPassword)
        for (alias in keyStore.aliases()) {
            privateKey = keyStore.getKey(alias, keyPassword) as PrivateKey
            val chains = keyStore.getCertificateChain(alias)
            // The values are copied into a typed array because getCertificateChain returns plain
            // Certificate objects, while ClientCertRequest.proceed needs Array<X509Certificate>.
            certificationChain = Array(chains.size) {
                chains[it] as X509Certificate
            }
        }
        certInit = true
    }

    /**
     * A null or empty host never matches. Only hosts accepted here get the _head=no_nav rewrite in
     * onPageStarted.
     */
    private fun isBCDomain(uri: Uri) = when (uri.host) {
        null -> false
        "" -> false
        else -> uri.host!!.contains("") || uri.host!!.endsWith("hash.game")
    }

    // 记录上一次的url
    private var lastUri: Uri? = null
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        DurationTool.log("onPageStarted：" + url)
        view?.evaluateJavascript(
            """                
            """.trimIndent()
        ) {}
        // Outside dialog mode, the insets last stored in the companion are sent again on every
        // page start, because CSS variables set on the previous document do not carry over to the
        // new one.
        if (proxy?.isShowAsDialog() == false) {
            view?.onInsets(top, bottom)
        }
        // Everything below runs only in dialog mode and only when the previous page's URL is
        // known. Outside that case, lastUri and PreMessageHandler.onPageStarted are never updated.
        if (proxy == null || !proxy.isShowAsDialog() || url == null) return
        val curUri = Uri.parse(url) ?: return
        val beforeUri = Uri.parse(proxy.getPrevPageCurrentUrl() ?: return) ?: return
        try {
            if (isBCDomain(curUri)) {
                if (curUri.getQueryParameter("_head") != "no_nav") {
                    view?.stopLoading()
                    val newUri = curUri.buildUpon().appendQueryParameter("_head", "no_nav").build()
                    view?.evaluateJavascript(
                        """
                        window.location.replace("$newUri")""".trimIndent()
                    ) {}
                    return
                }
            }
        } catch (e: Exception) {
            Logger.e("url parse error: $url , ${e.message}")
            e.printStackTrace()
        }

        // On the first page start in a dialog there is no lastUri yet, so the URL is only
        // recorded. A repeat of the same URL returns before anything is recorded. The branches are
        // tried in order, so only the first one that matches acts.
        if (lastUri != null) {
            if (lastUri.toString() == url) {
                return
            }
            if (beforeUri.isSameHostAndPath(curUri)) {
                // 跳转前和跳转后的 host 和 path 一致
                proxy.onCloseWindow(view)
            } else if (lastUri!!.isSubdomainOf(curUri) && beforeUri.isSameDomainOf(curUri)) {
                view?.stopLoading()
                proxy.onCloseWindow(view)
                UriTool.urlState.value = curUri.removeQueryParameter("_head").toString()
            } else if (beforeUri.isSameDomainOf(curUri)) {
                view?.stopLoading()
                proxy.onCloseWindow(view)
                // A null path counts as length 0. A bare root such as "/" therefore closes the
                // dialog without publishing any URL.
                if (curUri.path?.length ?: 0 > 1) {
                    UriTool.urlState.value = curUri.removeQueryParameter("_head").toString()
                }
            }
        }
        lastUri = curUri
        PreMessageHandler.onPageStarted(url)
    }

    private var errorCode: Int = 0
    private var isError = false
    private var errorMsg: String = ""
    private fun afterPageFinished(url: String) {
        val finalUrl = if (url.endsWith("/")) url.substring(0, url.length - 1) else url
        try {
            if (URI.create(finalUrl) == URI.create("${HostHolder.getSource()}".removeSuffix("/"))) {
                if (isError) {
                    AppEvent(url, "APP_OPEN_FAIL", errorMsg)
                } else {
                    AppEvent(url, "APP_OPEN_SUCCESS", "")
                }
                isError = false
            }
        } catch (e: Exception) {
        }
    }

    /**
     * This is called for subresources as well as the main frame. Any failed resource therefore
     * marks the next finish of the source page as APP_OPEN_FAIL. errorMsg falls back to the status
     * number, for example "404", when there is no reason phrase.
     */
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        errorCode = errorResponse?.statusCode ?: 0
        isError = true
        errorMsg = errorResponse?.reasonPhrase ?: errorCode.toString()
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (url != null) {
            afterPageFinished(url)
        }
        // The scope has no dispatcher, so the launch runs on Dispatchers.Default. The scope is not
        // tied to any lifecycle.
        CoroutineScope(EmptyCoroutineContext).launch {
            // The literal defines window.jsBridge as a wrapper over window.f_jsBridge and is
            // deliberately left open; the deviceinfo entry appended below closes it. Object params
            // are stringified, and string params are parsed and re-stringified, so invalid JSON
            // throws in the page. postMessageV2 is used only when both msgId and
            // callbackMethodName are given. requestNotificationPermission stores the callback
            // under a timestamp id in window._native_and_cbs.
            val js = StringBuilder(
                """javascript:window.jsBridge={
    "postMessage":function(){
        const [event_name,event_params,msgId,callbackMethodName] = arguments;
        let paramsType = typeof event_params;
        let formatedParams = undefined;
        if(event_params){
            if(paramsType === "object") {
                formatedParams = JSON.stringify(event_params);
            }else if(paramsType === "string") {
                formatedParams = JSON.stringify(JSON.parse(event_params));
            }else{
                throw new Error("event params must be object or string");
            }
        }
        if(event_name){
            if(msgId && callbackMethodName){
                return window.f_jsBridge.postMessageV2(event_name,formatedParams,msgId+"",callbackMethodName);
            }else{
                return window.f_jsBridge.postMessage(event_name,formatedParams);
            }
        }else{
            throw new Error("event name is required");
        }
    },
    "getMessage":function(s){
        return window.f_jsBridge.getMessage(s);
    },
    "isNotificationGranted":function(callback){
        let granted = window.f_jsBridge.ing();
        callback(granted);
    },
    "requestNotificationPermission":function(callback){
        let callbackId = new Date().getTime();
        if(!window._native_and_cbs){
            window._native_and_cbs = {}
        }
        window._native_and_cbs[callbackId] = callback;
        window.f_jsBridge.rnp(callbackId+"");
    },"""
            )
            // getAdvertisingIdInfo blocks, so it runs on IO. A failure leaves the text "get gaid
            // failed", and a null view yields null.
            withContext(Dispatchers.IO) {
                if (view != null) {
                    var advertisingId: String? = "get gaid failed"
                    try {
                        advertisingId =
                            AdvertisingIdClient.getAdvertisingIdInfo(view.context.applicationContext).id
                    } catch (e: Exception) {
                    }
                    advertisingId
                } else {
                    null
                }
            }.also { advertisingId ->
                val afId =
                    view?.let { AppsFlyerLib.getInstance().getAppsFlyerUID(it.context.applicationContext) ?: "get af_id failed" }
                        ?: "get af_id failed"

                // Device.info needs a context. Without a view, an empty object is used instead.
                val deviceInfo: JSONObject = view?.run {
                    Device.info(
                        view.context
                    )
                } ?: JSONObject()
                // org.json removes a key when its value is null, so a null id from a missing view
                // leaves KEY_GAID out of the object.
                deviceInfo.put(JsBridge.KEY_GAID, advertisingId)
                deviceInfo.put(JsBridge.KEY_AF_ID, afId)
                // 追加已保存的转化数据和深链参数
                view?.run {
                    // Keys are merged in order: device fields and ids first, then stored
                    // conversion data, then deep-link params. Later keys overwrite earlier ones
                    // with the same name. This step requires the application to be an AFApp.
                    appendDeviceInfo(
                        deviceInfo, context.getSharedPreferences(
                            (context.applicationContext as AFApp).conf.afSPName,
                            Context.MODE_PRIVATE
                        ), AFApp.KEY_CONVERSION
                    )
                    appendDeviceInfo(deviceInfo, (context.applicationContext as AFApp).deeplinkParams)
                }
                // This closes the object literal. JSONObject.toString produces an object literal
                // that is valid JavaScript.
                js.append("\"deviceinfo\":$deviceInfo" + " }")
            }
            // loadUrl must run on the main thread. A javascript: URL runs in the current page
            // instead of navigating away from it.
            withContext(Dispatchers.Main) {
                view?.loadUrl(js.toString())
                if (proxy?.isShowAsDialog() == false) {
                    view?.onInsets(top, bottom)
                }
            }
        }
        // A null view returns here. PreMessageHandler.onPageFinished and DurationTool.end are then
        // skipped, although the injection coroutine has already been launched.
        val history = view?.copyBackForwardList() ?: return
        // onTooManyHistory is called on every finish once the list holds more than three entries.
        if (history.size > SHOW_CLOSE_BUTTON_WHEN_HISTORY_COUNT_TOO_MANY) {
            proxy?.onTooManyHistory()
        }
        handleIfPromotion(view, url)
        // CookieManager and WebStorage are process-wide, so this wipe affects every WebView in the
        // app, not just this one.
        if (url?.contains("/logout") == true) {
            view.clearHistory()
            view.clearCache(true)
            CookieManager.getInstance().removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
        }
        PreMessageHandler.onPageFinished(url)
        DurationTool.end("onPageFinished")
    }

    /***
     * 促销落地页处理逻辑
     */
    private fun handleIfPromotion(view: WebView?, url: String?) {
        // Nothing happens unless the application is an AFApp.
        val app = try {
            (view?.context?.applicationContext ?: return) as? AFApp ?: return
        } catch (e: Exception) {
            return
        }
        if (url == null) {
            return
        }
        val userHost = try {
            Uri.parse(url).host ?: return
        } catch (e: Exception) {
            return
        }
        try {
            run {
                val launchLink = app.launchLink ?: app.deeplinkParams ?: return@run
                val linkUri = Uri.parse(launchLink)
                linkUri.getQueryParameter("deeplink")?.let { deepLinkPath ->
                    val promotionCode = linkUri.getQueryParameter("code")
                    val promotionUrl = if (promotionCode != null) {
                        "https://$userHost$promotionCode$deepLinkPath"
                    } else {
                        "https://$userHost$deepLinkPath"
                    }
                    Logger.d("promotion url:" + promotionUrl)
                    view?.loadUrl(promotionUrl)
                    app.launchLink = null
                    app.deeplinkParams = null
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 将 SharedPreferences 中保存的 JSON 字段追加到设备信息
     */
    internal fun appendDeviceInfo(jsonObject: JSONObject, sp: SharedPreferences, spKey: String) {
        // A missing key, a non-string value or malformed JSON is silently ignored. Top-level keys
        // are copied as they are and overwrite existing ones.
        try {
            val jsonStr = sp.getString(spKey, null) ?: return
            val json = JSONObject(jsonStr)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                jsonObject.put(key, json[key])
            }
        } catch (e: Exception) {
        }
    }

    /**
     * This works the same way for a raw JSON string. Null or malformed input leaves jsonObject
     * unchanged.
     */
    internal fun appendDeviceInfo(jsonObject: JSONObject, json: String?) {
        try {
            if (json == null) {
                return
            }
            val params = JSONObject(json)
            val keys = params.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                jsonObject.put(key, params[key])
            }
        } catch (e: Exception) {
        }
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // Returning true tells WebView the renderer crash was handled, so the app process is not
        // killed.
        return proxy?.onRenderProcessGone(view, detail) ?: true
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Blob URLs skip the session cache and the image interceptor. The header is added only if
        // the default handler returned a response.
        if (request?.url?.toString()
                ?.startsWith("blob") == true
        ) {
            val originResponse = super.shouldInterceptRequest(view, request)
            originResponse?.responseHeaders?.put("Access-Control-Allow-Origin", "*")
            return originResponse
        }
        val url = request?.url?.toString() ?: ""
        val method = request?.method?: "GET"
        val isMainFrame = request?.isForMainFrame == true
        // Only top-level GET navigations consult SonicLiteSession. Subresources and other methods
        // go straight to the fallbacks.
        if (isMainFrame && "GET".equals(method, true)) {
            handleRequest(url)?.apply {
                return this
            }
        }
        // LocalImageInterceptor gets the first chance, and the default loader handles whatever it
        // declines.
        return LocalImageInterceptor.shouldInterceptRequest(view, request)
            ?: super.shouldInterceptRequest(view, request)
    }

    /**
     * A session cached for this URL is used only if its URL matches the request. A null result, or
     * any exception, means normal network loading.
     */
    private fun handleRequest(url: String): WebResourceResponse? {
        try {
            val sonicSession = SonicLiteSession.getSession(url)
            if (sonicSession != null && isUrlMatch(sonicSession.url, url)) {
                return sonicSession.onRequestResource()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun isUrlMatch(targetUrl: String, requestUrl: String): Boolean {
        if (targetUrl == requestUrl) {
            return true
        }
        try {
            val targetUri = Uri.parse(targetUrl)
            val requestUri = Uri.parse(requestUrl)
            val targetPath = targetUri.path?.trimEnd('/') ?: ""
            val requestPath = requestUri.path?.trimEnd('/') ?: ""
            return targetUri.scheme == requestUri.scheme && targetUri.host == requestUri.host && targetPath == requestPath
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * The tag is empty, so AppsFlyer event names from this path are just the scheme.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return shouldOverrideUrlLoadingStatic(view, request, "")
    }

    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
        if (!certInit) view?.let {
            it.context?.apply {
                initPrivateKeyAndX509Certificate(this)
            }
        }
        // If no key or chain could be loaded, the default handling is used, which cancels the
        // request.
        if (privateKey != null && certificationChain.isNotEmpty()) {
            request?.proceed(privateKey, certificationChain)
        } else {
            super.onReceivedClientCertRequest(view, request)
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Every SSL error cancels the load, and no certificate error is ever bypassed.
        handler?.cancel()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        view?.let {
            it.context ?: return
            request ?: return
            val isForMainFrame = request.isForMainFrame
            // Only main-frame failures are handled, and subresource errors are ignored. The view
            // is stopped, blanked and its history cleared before the overlay is shown. Clicking
            // the overlay reloads the originally requested URL. A WebView without a ViewGroup
            // parent is left as it is.
            if (isForMainFrame) {
                val parent = it.parent as? ViewGroup ?: return
                val reason = error?.description
                it.stopLoading()
                it.loadUrl("about:blank")
                it.clearHistory()
                inflateErrorView(it.context, parent, reason) {
                    Logger.d("reload:" + request.url)
                    it.loadUrl(request.url.toString())
                }
            }
        }
    }

    private fun inflateErrorView(
        context: Context,
        parent: ViewGroup,
        reason: CharSequence?,
        onActionClick: () -> Unit
    ) {
        // The view is inflated with attachToRoot false, so parent's layout params apply, and is
        // then added on top of the WebView.
        val errorView = LayoutInflater.from(context).inflate(R.layout.lib_load_error, parent, false)
        errorView.findViewById<TextView>(R.id.lib_tv_error_reason).text = reason
        errorView.findViewById<View>(R.id.lib_btn_action).setOnClickListener {
            // The reload starts at once, while the overlay stays for 400 ms. This hides the blank
            // page during the first moments of the reload.
            parent.postDelayed(
                { parent.removeView(errorView) },
                400
            )
            onActionClick()
        }
        parent.addView(errorView)
    }

    companion object {

        /**
         * These are static, so every PageClient and WebView shares one pair of inset values, and
         * the last call wins.
         */
        var top = 0
        var bottom = 0
        /**
         * The values are stored first, so later page starts and finishes can replay them. For
         * example, top=24 sets --safe-top to 24px on the root element. The script's return value
         * is discarded by eval.
         */
        fun WebView.onInsets(top: Int, bottom: Int) {
            PageClient.top = top
            PageClient.bottom = bottom
            eval(
                """
            (function(){
                document.documentElement.style.setProperty('--safe-top', '${top}px');
                document.documentElement.style.setProperty('--safe-bottom', '${bottom}px');
                return document.documentElement.style.getPropertyValue("--safe-top")+ ',' + document.documentElement.style.getPropertyValue("--safe-bottom")
            })()
        """.trimIndent()
            )
        }

        private fun WebView.eval(script: String) {
            this.evaluateJavascript(script) {}
        }

        /**
         * Returning false lets the WebView load the URL itself. Returning true means the URL was
         * handed to another app, and that result is returned even when no app is found. A null
         * request or URL gives false.
         */
        private fun shouldOverrideUrlLoadingStatic(
            view: WebView?,
            request: WebResourceRequest?,
            tag: String = ""
        ): Boolean {
            // Blob URLs have the scheme "blob", so the http check below would not catch them.
            if (request?.url?.toString()?.lowercase(Locale.ROOT)?.startsWith("blob:http") == true) {
                return false
            }
            // The prefix test matches both http and https.
            if (request?.url?.scheme?.lowercase(Locale.ROOT)?.startsWith("http") == true) {
                return false
            }
            request?.url?.apply {
                Log.d(tag, toString())
                try {
                    // intent: URIs are parsed with their extras and actions. Any other scheme,
                    // such as tel or mailto, becomes ACTION_VIEW in a new task.
                    val intent = if (request.url.scheme?.startsWith("intent") == true) {
                        Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME).apply {
                            // As a browser does: only browsable activities, and no component or
                            // selector named by the page.
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                        }
                    } else {
                        Intent(
                            Intent.ACTION_VIEW
                        ).apply {
                            data = request.url
                            addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        }
                    }
                    view?.context?.startActivity(intent)
                    // The event is named tag plus scheme and is logged whether or not an activity
                    // was found.
                    AppsFlyerLib.getInstance()
                        .logEvent(view?.context, tag + this.scheme, mutableMapOf<String, Any>())
                } catch (e: Exception) {
                    AppsFlyerLib.getInstance().logEvent(view?.context, tag + this.scheme, mutableMapOf<String, Any>())
                    e.printStackTrace()
                    view?.context?.run {
                        Toast.makeText(this, "Application Not Found", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                return true
            }
            return false
        }

        /**
         * More than this many back/forward entries triggers proxy.onTooManyHistory.
         */
        const val SHOW_CLOSE_BUTTON_WHEN_HISTORY_COUNT_TOO_MANY = 3
    }
}

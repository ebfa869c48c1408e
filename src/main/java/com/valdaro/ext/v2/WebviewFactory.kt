/*
 * Hands out WebViews built ahead of time from a stack, and builds a replacement after each handout
 * so that the next request also finds one ready. Every WebView is created on a
 * MutableContextWrapper around the application context. attachTo can later point that wrapper at
 * another context, and destroy points it back before tearing the view down. initWebSetting
 * configures cookies, scripting, storage, file access and downloads for each new view, and records
 * the resulting user-agent string.
 */
package com.valdaro.ext.v2

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.MutableContextWrapper
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valdaro.ext.Logger
import com.valdaro.ext.widgets.JsBridge
import com.valdaro.ext.widgets.WebViewDownloadListener
import java.util.Stack

/**
 * WebView allocator class
 */
object WebviewFactory {
    private const val TAG = "WFactory"
    var pendingResultMessage: Message? = null

    /**
     * Pre-created WebViews handed out by getWebView, so construction is done ahead of use.
     */
    private val preInitCache: Stack<WebView> = Stack()
    /**
     * Pushes one more WebView on each call, so calling this repeatedly grows the stack.
     */
    fun preInit(application: Application) {
        preInitCache.add(createWebView(application.wrappedContext()))
    }

    /**
     * Takes the most recently pushed WebView, or builds one if the stack is empty, and then always
     * pushes a replacement. Starting from an empty stack, one call therefore builds two WebViews
     * and leaves one cached.
     */
    fun getWebView(context: Context): WebView {
        val wv: WebView = if (preInitCache.isNotEmpty()) {
            Logger.d("Get Webview from cache", TAG)
            preInitCache.pop()
        } else {
            Logger.d("Get Webview by new", TAG)
            createWebView(context.applicationContext.wrappedContext())
        }

        Logger.d("create cache webview", TAG)
        preInitCache.add(createWebView(context.applicationContext.wrappedContext()))
        return wv
    }

    /**
     * The wrapper lets attachTo and destroy swap the base context later without rebuilding the
     * WebView.
     */
    private fun Context.wrappedContext(): Context {
        return MutableContextWrapper(this)
    }

    private val emptyWebClient: WebViewClient by lazy {
        object : WebViewClient() {
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                // Returning true tells the framework that the loss of the renderer is handled, so
                // the app process is not killed along with it.
                return true
            }
        }
    }
    /**
     * initWebSetting overwrites this with the full user-agent string of the WebView it configured
     * most recently.
     */
    var userAgent = "android_magic_package"
    private val emptyWebChromeClient: WebChromeClient by lazy { object : WebChromeClient() {} }
    private fun createWebView(context: Context): WebView {
        return WebView(context).apply {
            initWebSetting(this)
            this.webViewClient = emptyWebClient
        }
    }

    /**
     * Only WebViews built here carry a MutableContextWrapper; any other WebView is left unchanged.
     */
    fun attachTo(webView: WebView, context: Context) {
        (webView.context as? MutableContextWrapper)?.baseContext = context
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface", "ChimeraUnexportedReceiver")
    fun initWebSetting(webView: WebView) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Removes the "; wv" token from the default string and appends the suffix. For
            // example, "(Linux; Android 13; wv) AppleWebKit" becomes "(Linux; Android 13)
            // AppleWebKit ... android_magic_package".
            userAgentString = userAgentString.replace("; wv", "") + " android_magic_package"
            WebviewFactory.userAgent = userAgentString
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowContentAccess = true
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(true)
        }
        webView.setDownloadListener(WebViewDownloadListener(webView.context, webView))
    }

    fun destroy(webview: WebView) {
        Logger.d("destroy webview:", TAG)
        (webview.parent as? ViewGroup)?.removeView(webview)
        webview.apply {
            stopLoading()
            loadUrl("about:blank")
            clearHistory()
            clearFormData()
            clearMatches()
            onPause()
            webViewClient = emptyWebClient
            webChromeClient = emptyWebChromeClient
            setDownloadListener(null)
            removeJavascriptInterface(JsBridge.NAME)
            removeJavascriptInterface(WebViewDownloadListener.BLOB_HANDLER_NAME)
            (this.context as MutableContextWrapper).baseContext =
                this.context.applicationContext
            destroy()
        }
    }
}

/*
 * The callback contract a WebView host implements to receive load progress, back-navigation state
 * and renderer crashes and to supply its Fragment; the members with defaults let implementers skip
 * handling for window close, history overflow, the previous URL and dialog display.
 */
package com.valdaro.ext.widgets

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.fragment.app.Fragment

interface ClientProxy {
    fun onProgressChange(progress: Int)

    fun onCloseWindow(webView: WebView?) {

    }

    /*
    * whether the web view can go back
    * */
    fun onCanGoBack(canGoBack: Boolean)

    fun getFragment(): Fragment

    fun onTooManyHistory() {

    }

    fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean


    fun getPrevPageCurrentUrl(): String? = null

    /**
     * 窗口是否需要以Dialog的形式展示
     */
    fun isShowAsDialog():Boolean = false
}

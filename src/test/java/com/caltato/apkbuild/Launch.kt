package com.caltato.apkbuild

import android.widget.Button
import android.widget.TextView
import com.valdaro.ext.v2.ContentPage
import java.io.File
import java.security.cert.CertificateFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * The README's start: runs the app in Robolectric, its host, on a device that is online, against
 * the config API that -Dapi.host names, trusting the stand-in's certificate (stubs/cert.pem), and
 * prints what the screen shows; with -Dlocal.proxy=true also the local proxy and what went through
 * it. The WebView provider's proxy override is the stand-in in WebViewProxyShadows.kt. The default
 * test run skips it (its name is no test's).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowProxyController::class], instrumentedPackages = ["androidx.webkit"])
class Launch {
    @Test
    fun run() {
        trustOnly(File("stubs/cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        online()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Long enough for the Reporter's first loop, 3 s after the page shows; the wait's own limit
        // lies past it, so the two never fall in the same millisecond.
        val end = System.currentTimeMillis() + 10000
        waitUntil(11) { System.currentTimeMillis() > end }
        val title = activity.findViewById<TextView>(R.id.tv_title)
        val page = activity.supportFragmentManager.fragments.filterIsInstance<ContentPage>().lastOrNull()
        println(
            when {
                title != null -> "Screen: error \"${title.text}\" / \"${activity.findViewById<TextView>(R.id.tv_msg).text}\" / button \"${activity.findViewById<Button>(R.id.btn_positive).text}\""
                activity.findViewById<android.view.View>(R.id.img_loading) != null -> "Screen: loading"
                page?.view != null -> "Screen: page ${shadowOf(page.webview).lastLoadedUrl}"
                else -> "Screen: empty"
            }
        )
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog: ${it.javaClass.simpleName}") }
        println("Cached url: ${UrlLoader.getCacheUrl(activity)}")
        if (BuildConfig.localProxy) {
            println("Proxy: port ${activity.proxy.getPort()}, WebView rule ${ShadowProxyController.config?.proxyRules?.map { it.url }}, mappings ${activity.proxy.getHostMappings()}")
            ShadowLog.getLogsForTag("SimpleProxyServer").filter { it.msg.startsWith("Resolving") }.forEach { println("Proxy: ${it.msg}") }
        }
    }
}

/*
 * Holds helpers shared by the page tests, along with PageTest itself. showPage starts MainActivity
 * online, with a config answer pointing at the given url, and waits until its first ContentPage
 * has loaded it. Req fakes WebView requests, and afEvents reads AppsFlyer event names from the
 * debug log that showPage turns on. PageTest covers WebView setup and back handling, child windows
 * with their nav bar, renderer crash recovery, load and SSL errors, logout cookies, intent links,
 * the file chooser, and what a finished page gets injected.
 */
package com.valdaro.ext

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaDrm
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.caltato.apkbuild.App
import com.caltato.apkbuild.ConfigApi
import com.caltato.apkbuild.config
import com.caltato.apkbuild.MainActivity
import com.caltato.apkbuild.online
import com.caltato.apkbuild.waitUntil
import com.valdaro.ext.v2.ContentPage
import com.valdaro.ext.v2.PageChromeClient
import com.valdaro.ext.v2.PageClient
import com.valdaro.ext.widgets.JsBridge
import com.valdaro.ext.widgets.WebViewDownloadListener
import happy.newyear.lib.R
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSslErrorHandler

/** The device's Widevine unique id, which Robolectric's MediaDrm lacks. */
@Implements(MediaDrm::class)
class DrmShadow {
    /**
     * Every property name gets the same two bytes, 0x0a and -1. The tests read these back as the
     * device id "0aff".
     */
    @Implementation
    protected fun getPropertyByteArray(name: String) = byteArrayOf(0x0a, -1)
}

/**
 * A GET request with no headers. main chooses between a main-frame request and a subresource one,
 * which the page client handles differently.
 */
class Req(private val u: String, private val main: Boolean = true) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(u)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * The application Robolectric made for the test, as the app's own App class.
 */
val app get() = RuntimeEnvironment.getApplication() as App

/** Event names AppsFlyer reports sending (its debug log is turned on first). */
fun afEvents() = ShadowLog.getLogs().mapNotNull { Regex("sendTrackingWithEvent: (\\S+)").find(it.msg)?.groupValues?.get(1) }

/**
 * Advances the main looper's clock by ms, running the work due within it.
 */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Searches the view tree depth-first for a TextView showing exactly t.
 */
fun View.hasText(t: String): Boolean =
    (this is TextView && text.toString() == t) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(t) })

/** Starts the launcher activity (after [beforeStart]) with a config API answering [url], other paths going to [web]; returns it and its page. */
fun showPage(
    server: MockWebServer, url: String, web: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) },
    beforeStart: () -> Unit = {},
): Pair<ActivityController<MainActivity>, ContentPage> {
    // The app needs an online network to ask the config API, and the debug log must be on before
    // anything sends AppsFlyer events.
    online()
    AppsFlyerLib.getInstance().setDebugLog(true)
    server.dispatcher = object : Dispatcher() {
        // Any path under /api/ gets the config for url, so the app's config calls all agree on the
        // page. Every other path goes to web, which answers 404 unless given otherwise.
        override fun dispatch(request: RecordedRequest) = if (request.path!!.startsWith("/api/"))
            config(url) else web(request)
    }
    // beforeStart runs after the dispatcher is set, so work it starts can already reach web, and
    // before the activity exists.
    beforeStart()
    val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    var page: ContentPage? = null
    // The page counts as shown once the first fragment is a ContentPage with a view and its
    // WebView has loaded url. waitUntil times out otherwise.
    waitUntil {
        page = c.get().supportFragmentManager.fragments.firstOrNull() as? ContentPage
        page?.view != null && shadowOf(page!!.webview).lastLoadedUrl == url
    }
    return c to page!!
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DrmShadow::class])
class PageTest {
    @get:Rule
    val api = ConfigApi()
    private val server get() = api.server
    private val url = "https://web.example/home"

    @Test
    fun pageWebViewIsSetUpAndBackGoesBackThenAsksThenFinishes() {
        val (c, page) = showPage(server, url)
        val s = shadowOf(page.webview)
        assertTrue(page.webview.settings.javaScriptEnabled)
        assertTrue(page.webview.settings.userAgentString.endsWith(" android_magic_package"))
        assertTrue(s.downloadListener is WebViewDownloadListener)
        assertTrue(s.webViewClient is PageClient && s.webChromeClient is PageChromeClient)
        assertTrue(s.getJavascriptInterface("f_jsBridge") is JsBridge)

        // Two history entries make the WebView able to go back, so the first back press calls
        // goBack once and does not exit.
        s.pushEntryToHistory(url)
        s.pushEntryToHistory("https://web.example/a")
        val back = c.get().onBackPressedDispatcher
        back.onBackPressed()
        assertEquals(1, s.goBackInvocations)
        back.onBackPressed()
        idle(10)
        // With nothing left to go back to, the second press shows the exit prompt instead of
        // finishing.
        assertTrue(c.get().window.decorView.hasText("Click Again to Exit"))
        // Waiting 1.6 s lets the first exit press lapse, so the next press only prompts again. The
        // press after it, within the wait, finishes the activity.
        Thread.sleep(1600)
        back.onBackPressed()
        assertFalse(c.get().isFinishing)
        back.onBackPressed()
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun newWindowOpensChildPageWithNavBarAndTransport() {
        val (c, page) = showPage(server, url)
        val fm = c.get().supportFragmentManager
        val sent = mutableListOf<Message>()
        // Each handled message is copied, since the looper recycles the original once the callback
        // returns.
        val handler = Handler(Looper.getMainLooper()) { sent += Message.obtain(it); true }
        fun open(): ContentPage {
            val transport = page.webview.WebViewTransport()
            val n = sent.size
            // onCreateWindow returns true and answers by sending the message back, with the child
            // page's WebView placed in the transport.
            assertTrue(shadowOf(page.webview).webChromeClient.onCreateWindow(page.webview, false, true, handler.obtainMessage(1, transport)))
            waitUntil { sent.size > n }
            val child = fm.fragments.last() as ContentPage
            assertSame(child.webview, transport.webView)
            // The child page is the newest fragment and is shown as a dialog.
            assertTrue(child.dialog!!.isShowing)
            return child
        }
        val child = open()
        shadowOf(child.webview).webViewClient.onPageStarted(child.webview, "https://web.example/p1", null)
        // A child page starting a url without the nav flag is sent to the same url with
        // _head=no_nav appended.
        assertEquals("window.location.replace(\"https://web.example/p1?_head=no_nav\")", shadowOf(child.webview).lastEvaluatedJavascript)
        val nav = child.requireView()
        assertTrue(nav.findViewById<View>(R.id.lib_nav_back).isShown)
        shadowOf(child.webview).pushEntryToHistory("https://web.example/p1")
        shadowOf(child.webview).pushEntryToHistory("https://web.example/p2")
        // The nav bar's back button goes back in the child's history while it can. After that it
        // closes the child page.
        nav.findViewById<View>(R.id.lib_nav_back).performClick()
        assertEquals(1, shadowOf(child.webview).goBackInvocations)
        nav.findViewById<View>(R.id.lib_nav_back).performClick()
        waitUntil { child !in fm.fragments }

        val second = open()
        val close = second.requireView().findViewById<View>(R.id.lib_nav_close)
        // The close button stays hidden with three history entries and shows once a finished page
        // leaves four.
        assertFalse(close.isShown)
        repeat(3) { shadowOf(second.webview).pushEntryToHistory("https://web.example/q$it") }
        shadowOf(second.webview).webViewClient.onPageFinished(second.webview, "https://web.example/q2")
        assertFalse(close.isShown)
        shadowOf(second.webview).pushEntryToHistory("https://web.example/q3")
        shadowOf(second.webview).webViewClient.onPageFinished(second.webview, "https://web.example/q3")
        assertTrue(close.isShown)
        close.performClick()
        waitUntil { second !in fm.fragments }
        val third = open()
        // Back on the child's dialog closes only the child. The activity keeps running.
        third.dialog!!.onBackPressed()
        waitUntil { third !in fm.fragments && !c.get().isFinishing }
    }

    @Test
    fun rendererCrashErrorsSslAndLogoutAreHandled() {
        val (_, page) = showPage(server, url)
        val old = page.webview
        val container = old.parent
        val client = shadowOf(old).webViewClient
        // onRenderProcessGone returns true and replaces the dead WebView. The new one sits in the
        // same container with the same client, reloads the page url, and the old one is destroyed.
        assertTrue(client.onRenderProcessGone(old, null))
        val wv = page.webview
        assertNotSame(old, wv)
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertSame(container, wv.parent)
        assertSame(client, shadowOf(wv).webViewClient)
        assertEquals(url, shadowOf(wv).lastLoadedUrl)

        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a subresource shows no error view.
        client.onReceivedError(wv, Req("https://web.example/a.png", main = false), error)
        assertNull(page.requireView().findViewById<View>(R.id.lib_btn_action))
        // An error on the main frame loads about:blank and shows the error's description. The
        // action button reloads the page url.
        client.onReceivedError(wv, Req(url), error)
        assertEquals("about:blank", shadowOf(wv).lastLoadedUrl)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", page.requireView().findViewById<TextView>(R.id.lib_tv_error_reason).text)
        page.requireView().findViewById<View>(R.id.lib_btn_action).performClick()
        assertEquals(url, shadowOf(wv).lastLoadedUrl)
        idle(500)
        // 500 ms after the retry the error view is gone.
        assertNull(page.requireView().findViewById<View>(R.id.lib_btn_action))

        val ssl = Shadow.newInstanceOf(SslErrorHandler::class.java)
        client.onReceivedSslError(wv, ssl, null)
        // An SSL error is answered by cancelling the load.
        assertTrue(Shadow.extract<ShadowSslErrorHandler>(ssl).wasCancelCalled())

        CookieManager.getInstance().setCookie("https://web.example", "sid=1")
        client.onPageFinished(wv, "https://web.example/account")
        assertEquals("sid=1", CookieManager.getInstance().getCookie("https://web.example"))
        client.onPageFinished(wv, "https://web.example/logout")
        // Finishing the logout page clears the cookies. Other pages leave them in place.
        assertNull(CookieManager.getInstance().getCookie("https://web.example"))
    }

    @Test
    fun intentLinksOpenOnlyBrowsableActivitiesAndChosenFilesAllReachThePage() {
        val (c, page) = showPage(server, url)
        val wv = page.webview
        // An intent: link is opened as an activity limited to the BROWSABLE category and the
        // package named in the link, and the load is taken over.
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, Req("intent://open/#Intent;scheme=shop;package=com.example.shop;end")))
        val opened = shadowOf(c.get()).nextStartedActivity
        assertEquals(setOf(Intent.CATEGORY_BROWSABLE), opened.categories)
        assertEquals("com.example.shop", opened.`package`)

        var chosen: Array<Uri>? = null
        assertTrue(shadowOf(wv).webChromeClient.onShowFileChooser(wv, { chosen = it }, null))
        val picker = shadowOf(c.get()).nextStartedActivityForResult
        val files = Intent().apply {
            clipData = ClipData.newRawUri("", Uri.parse("content://f/1")).apply { addItem(ClipData.Item(Uri.parse("content://f/2"))) }
        }
        // Both files from the picker's clip data reach the page's callback, in order.
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, files)
        assertArrayEquals(arrayOf(Uri.parse("content://f/1"), Uri.parse("content://f/2")), chosen)
    }

    @Test
    fun pageFinishedInjectsDeviceInfoOpensPromotionOnceAndLogsOpen() {
        // The saved conversion data and the deeplink params set here show up as fields of the
        // injected device info.
        app.getSharedPreferences("_af_sp_", 0).edit().putString("_af_conv_", """{"campaign":"c1"}""").commit()
        app.deeplinkParams = """{"dl_param":"p1"}"""
        val (_, page) = showPage(server, url)
        val wv = page.webview
        val client = shadowOf(wv).webViewClient
        // Waits for the injected javascript: url, parses the deviceinfo JSON from its end, then
        // loads the page url again so the next wait sees a fresh injection.
        fun injected(): JSONObject {
            waitUntil { shadowOf(wv).lastLoadedUrl.startsWith("javascript:window.jsBridge=") }
            val info = JSONObject(shadowOf(wv).lastLoadedUrl.substringAfter("\"deviceinfo\":").removeSuffix(" }"))
            wv.loadUrl(url)
            return info
        }
        // The finished url carries a trailing slash and still counts as the page, so the injection
        // happens and APP_OPEN_SUCCESS is logged.
        client.onPageFinished(wv, "$url/")
        val info = injected()
        assertEquals("com.caltato.apkbuild", info.getString("packageName"))
        assertEquals("0aff", info.getString("deviceId"))
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), info.getString("appsflyer_id"))
        assertEquals("c1", info.getString("campaign"))
        assertEquals("p1", info.getString("dl_param"))
        waitUntil { "APP_OPEN_SUCCESS" in afEvents() }

        app.launchLink = "myapp://open?deeplink=/promo/7&code=/r/ab"
        client.onPageFinished(wv, "https://web.example/other")
        // The launch link's code and deeplink paths are joined on the page's host, code first, and
        // that promotion page is loaded.
        assertEquals("https://web.example/r/ab/promo/7", shadowOf(wv).lastLoadedUrl)
        injected()
        client.onPageFinished(wv, "https://web.example/other")
        // A second finish does not open the promotion again. The last load is still the page url
        // that injected() reloaded.
        assertEquals(url, shadowOf(wv).lastLoadedUrl)
        injected()
        assertFalse("APP_OPEN_FAIL" in afEvents())
        client.onReceivedHttpError(wv, Req(url), null)
        // After an HTTP error on the main page, the next finish of the page logs APP_OPEN_FAIL.
        client.onPageFinished(wv, url)
        waitUntil { "APP_OPEN_FAIL" in afEvents() }
    }
}

/*
 * Tests the local-proxy path. A local-proxy build maps the config's host to an address that
 * answers, points the WebView proxy at SimpleProxyServer, and then shows the page. With no such
 * address, onReady still runs on the main thread and no proxy starts. The file also drives
 * SimpleProxyServer directly: forwarding with the mapped host's Host header, a rewritten
 * User-Agent and cookies, the default port 80, and how mapping calls strip scheme and port.
 */
package com.caltato.apkbuild

import android.os.Looper
import android.webkit.CookieManager
import com.caltato.apkbuild.proxy.SimpleProxyServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The shadows replace the WebView feature check and ProxyController; instrumenting androidx.webkit
 * lets them apply to its classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowProxyController::class], instrumentedPackages = ["androidx.webkit"])
class LocalProxyTest {
    @get:Rule
    val api = ConfigApi()

    @Test
    fun localProxyBuildMapsTheHostToAReachableAddressSetsTheWebViewProxyThenShowsThePage() {
        // The reachable address: answers the plain check on 443 and closes, as an edge server does.
        val edge = MockWebServer()
        edge.enqueue(MockResponse().setResponseCode(400).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
        // Listens on 443, where the reachability check connects, and answers once before
        // disconnecting.
        edge.start(InetAddress.getByName("127.0.0.1"), 443)
        // Read by BuildConfig.localProxy; cleared in finally so later tests take the plain path.
        System.setProperty("local.proxy", "true")
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        try {
            online()
            api.server.enqueue(config("https://web.test/home", ""","vpn":["127.0.0.1"]"""))
            val activity = controller.setup().get()
            waitUntil(20) { pageUrl(activity) == "https://web.test/home" }
            assertEquals("/api/v2/app/app?id=com.caltato.apkbuild", api.server.takeRequest().path)
            // The check is a plain GET of / on that address.
            assertEquals("GET / HTTP/1.1", edge.takeRequest().requestLine)
            // The page's host and its socketv4 subdomain both map to the address that answered.
            assertEquals(mapOf("web.test" to "127.0.0.1", "socketv4.web.test" to "127.0.0.1"), activity.proxy.getHostMappings())
            // The WebView's single proxy rule points at the local proxy's port.
            assertEquals("127.0.0.1:${activity.proxy.getPort()}", ShadowProxyController.config!!.proxyRules.single().url)
        } finally {
            System.clearProperty("local.proxy")
            controller.destroy()
            edge.shutdown()
        }
    }

    @Test
    fun noReachableAddressCallsOnReadyOnTheMainThreadWithoutMapping() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        var readyOn: Thread? = null
        // Nothing listens on 443 in this test, so the listed address never answers.
        activity.useLocalProxy("https://web.example/", listOf("localhost")) { readyOn = Thread.currentThread() }
        waitUntil(20) { readyOn != null }
        assertSame(Looper.getMainLooper().thread, readyOn)
        assertEquals(emptyMap<String, String>(), activity.proxy.getHostMappings())
        assertFalse(activity.proxy.isRunning())
        // Destroyed, so that it takes no later test's config.
        controller.destroy()
    }

    @Test
    fun proxyForwardsAMappedHostWithItsHostUserAgentAndCookies() {
        val site = MockWebServer()
        val plain = MockWebServer()
        site.enqueue(MockResponse().setBody("ok"))
        site.start()
        // Borrows a free port by binding port 0 and closing the socket at once.
        val port = ServerSocket(0).use { it.localPort }
        val proxy = SimpleProxyServer()
        // The proxy connects to this address for web.test instead of looking the name up.
        proxy.addHostMapping("web.test", "127.0.0.1")
        proxy.start(port)
        try {
            // getPort stays 0 until the server is listening, so the client waits for it.
            waitUntil { proxy.getPort() != 0 }
            val url = "http://web.test:${site.port}/page"
            // The request itself carries no cookie; the one the site sees comes from CookieManager
            // through the proxy.
            CookieManager.getInstance().setCookie(url, "sid=42")
            val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxy.getPort()))).build()
            val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Linux; Android 14; wv) Chrome").build()
            assertEquals("ok", client.newCall(request).execute().body!!.string())
            val seen = site.takeRequest()
            assertEquals("/page", seen.path)
            assertEquals("web.test", seen.getHeader("Host"))
            // The "; wv" part is gone and android_magic_package is appended.
            assertEquals("Mozilla/5.0 (Linux; Android 14) Chrome android_magic_package", seen.getHeader("User-Agent"))
            assertEquals("sid=42", seen.getHeader("Cookie"))
            // No port given: plain HTTP's own, 80.
            plain.enqueue(MockResponse().setBody("on 80"))
            plain.start(80)
            assertEquals("on 80", client.newCall(Request.Builder().url("http://web.test/").build()).execute().body!!.string())
        } finally {
            proxy.stop()
            site.shutdown()
            plain.shutdown()
        }
    }

    @Test
    fun mappingCallsNormalizeSchemeAndPortAlike() {
        val proxy = SimpleProxyServer()
        proxy.addHostMapping("https://a.test:8443", "127.0.0.1")
        proxy.addHostMapping("http://b.test", "127.0.0.2")
        assertEquals(mapOf("a.test" to "127.0.0.1", "b.test" to "127.0.0.2"), proxy.getHostMappings())
        // Removal strips scheme and port too, so a different scheme or port still finds the
        // mapping.
        proxy.removeHostMapping("http://a.test:80")
        proxy.removeHostMapping("https://b.test:443")
        assertEquals(emptyMap<String, String>(), proxy.getHostMappings())
    }
}

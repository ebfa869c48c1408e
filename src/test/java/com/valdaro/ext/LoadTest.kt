/*
 * Tests page loading. A SonicLiteSession fetches a page ahead of the WebView and serves it once
 * through PageClient's shouldInterceptRequest. It saves the body and ETag in SonicCacheManager and
 * revalidates that cache on later sessions. Other tests cover a failed or slow fetch handing the
 * load back to the WebView, the bundled cache copied from assets, bundled images served by file
 * name, and downloads routed to DownloadManager or the blob handler. setUp clears the cache
 * manager's singleton by reflection.
 */
package com.valdaro.ext

import android.app.DownloadManager
import android.os.Environment
import android.util.Base64
import com.caltato.apkbuild.ConfigApi
import com.caltato.apkbuild.waitUntil
import com.valdaro.ext.v2.SonicCacheManager
import com.valdaro.ext.v2.SonicLiteSession
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DrmShadow::class])
class LoadTest {
    @get:Rule
    val api = ConfigApi()
    private val server get() = api.server

    @Before
    fun setUp() {
        // Robolectric gives each test new data dirs; the cache manager must not keep an older test's.
        SonicCacheManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun fastLoadStreamsAndCachesThenServesCacheAndRevalidates() {
        val url = server.url("/app").toString()
        val seen = CopyOnWriteArrayList<RecordedRequest>()
        var answer = MockResponse().setBody("<p>v1</p>").setHeader("ETag", "\"v1\"")
        // The dispatcher records each page request and answers with whatever answer holds at that
        // moment. The session starts before the activity, so its fetch is already running when the
        // page loads.
        val (_, page) = showPage(server, url, { seen += it; answer }) { SonicLiteSession.createSession(app, url).start() }
        val client = shadowOf(page.webview).webViewClient
        // The request url carries a trailing slash and still matches the session started for the
        // url without it.
        fun load() = client.shouldInterceptRequest(page.webview, Req("$url/"))?.data?.readBytes()?.decodeToString()
        assertEquals("<p>v1</p>", load())
        // A session's data is handed over once. A second interception gets null, leaving that load
        // to the WebView.
        assertNull(load())
        val key = SonicCacheManager.generateSessionKey(url)
        val cache = SonicCacheManager.getInstance(app)
        waitUntil { SonicLiteSession.getSession(url)?.state == SonicLiteSession.State.STATE_DATA_COMPLETED }
        assertEquals("<p>v1</p>", cache.getHtmlFile(key).readText())
        assertEquals("\"v1\"", cache.readMetaData(key)!!.eTag)
        // The fetch sends the WebView's user agent, with " android_magic_package" at its end.
        assertTrue(seen[0].getHeader("User-Agent")!!.endsWith(" android_magic_package"))

        fun later(served: String) {
            // Each later run removes the old session by its key and starts a fresh one, which
            // serves from the cache.
            SonicLiteSession.removeSession(key)
            SonicLiteSession.createSession(app, url).start()
            assertEquals(served, load())
        }
        answer = MockResponse().setResponseCode(304)
        later("<p>v1</p>")
        waitUntil { seen.size == 2 }
        // The 304 answer keeps the cached v1 body, and the revalidation sent the saved ETag in
        // If-None-Match.
        assertEquals("\"v1\"", seen[1].getHeader("If-None-Match"))
        // With the v2 headers held back 300 ms, the session serves cached v1 first. The cache is
        // rewritten with v2 in the background, so only the run after that serves v2.
        answer = MockResponse().setBody("<p>v2</p>").setHeader("ETag", "\"v2\"").setHeadersDelay(300, TimeUnit.MILLISECONDS)
        later("<p>v1</p>")
        waitUntil { cache.readMetaData(key)?.eTag == "\"v2\"" }
        later("<p>v2</p>")
    }

    @Test
    fun failingFetchLeavesTheLoadToTheWebViewAndBundledCacheIsCopiedOnce() {
        val url = server.url("/down/").toString()
        val slow = server.url("/slow").toString()
        val big = "x".repeat(100_000)
        // /slow holds its headers back 3.5 s before a 100,000-character body, and every other page
        // path answers 500.
        val (_, page) = showPage(server, url, {
            if (it.path == "/slow") MockResponse().setBody(big).setHeadersDelay(3500, TimeUnit.MILLISECONDS) else MockResponse().setResponseCode(500)
        }) { SonicLiteSession.createSession(app, url).start() }
        // A 500 from the fetch gives null, so the WebView loads the page itself.
        assertNull(shadowOf(page.webview).webViewClient.shouldInterceptRequest(page.webview, Req(url)))
        // Headers later than the wait: the WebView loads the page itself, and the body still fills the cache.
        SonicLiteSession.createSession(app, slow).start()
        assertNull(shadowOf(page.webview).webViewClient.shouldInterceptRequest(page.webview, Req(slow)))
        waitUntil { SonicLiteSession.getSession(slow)?.state == SonicLiteSession.State.STATE_DATA_COMPLETED }
        assertEquals(big, SonicCacheManager.getInstance(app).getHtmlFile(SonicCacheManager.generateSessionKey(slow)).readText())

        // The bundled copy for this url lives in assets under sonic_cache, named by its session
        // key, and the app's start copied it into the cache dir.
        val name = "sonic_cache/" + SonicCacheManager.generateSessionKey("https://app.example/") + ".html"
        val copied = File(app.cacheDir, name)
        assertEquals(app.assets.open(name).readBytes().decodeToString(), copied.readText())
        copied.writeText("kept")
        // A second initAssetCache leaves the existing file as it is, so changes to the cached copy
        // are not overwritten.
        AssetsCacheHelper.initAssetCache(app)
        assertEquals("kept", copied.readText())
    }

    @Test
    fun bundledImagesAreServedForMatchingRequests() {
        val (_, page) = showPage(server, "https://web.example/home")
        val client = shadowOf(page.webview).webViewClient
        // A subresource whose file name matches a bundled image is served from the assets with its
        // image MIME type, whatever its path before the name or its query.
        val image = client.shouldInterceptRequest(page.webview, Req("https://cdn.example/i/placeholder.png?v=2", main = false))!!
        assertEquals("image/png", image.mimeType)
        assertArrayEquals(app.assets.open("assets/images/placeholder.png").readBytes(), image.data.readBytes())
        assertNull(client.shouldInterceptRequest(page.webview, Req("https://cdn.example/i/logo.png", main = false)))
        // A url whose path ends in a slash has no file name to match, so it falls through to the
        // network.
        assertNull(client.shouldInterceptRequest(page.webview, Req("https://cdn.example/placeholder.png/", main = false)))
    }

    @Test
    fun downloadsGoToDownloadManagerOrTheBlobHandler() {
        val (_, page) = showPage(server, "https://web.example/home")
        val wv = shadowOf(page.webview)
        // An ordinary url becomes a DownloadManager request titled with its last path segment,
        // saved under Download and sent with the given user agent.
        wv.downloadListener.onDownloadStart("https://files.example/get/report.pdf", "UA", null, "application/pdf", 10)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The request id the app got is not known here, so the first ids are scanned for the
        // request.
        val request = shadowOf((0L..3L).firstNotNullOf { dm.getRequest(it) })
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA" })

        // blob: and data: urls go through script run in the page instead, with the url passed as
        // the script's argument.
        for (url in listOf("blob:https://web.example/9f1", "data:image/png;base64,AAEC")) {
            wv.downloadListener.onDownloadStart(url, "UA", null, "image/png", 3)
            assertTrue(wv.lastEvaluatedJavascript.contains("})(\"$url\")"))
        }
        val handler = wv.getJavascriptInterface("_and_bi_blobCallback")
        val bytes = byteArrayOf(1, 2, 3, -1)
        // onBlobData gets a base64 data url, as the page script sends it, and writes the decoded
        // bytes to a "download_" file in the public Downloads folder with an extension taken from
        // the MIME type.
        handler.javaClass.getDeclaredMethod("onBlobData", String::class.java).apply { isAccessible = true }
            .invoke(handler, "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!
            .single { it.name.startsWith("download_") && it.name.endsWith(".png") }
        assertArrayEquals(bytes, saved.readBytes())
    }
}

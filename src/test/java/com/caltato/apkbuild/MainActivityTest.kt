package com.caltato.apkbuild

import android.webkit.WebView
import com.valdaro.ext.HostHolder
import com.valdaro.ext.v2.ContentPage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        online()
        server.start()
        System.setProperty("api.host", server.url("/").toString().removeSuffix("/"))
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("api.host")
    }

    @Test
    fun startShowsThePageForTheConfigUrl() {
        server.enqueue(MockResponse().setBody("""{"data":{"packageName":"com.caltato.apkbuild","url":"https://web.example/home","vpn":[]}}"""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil {
            val page = activity.supportFragmentManager.fragments.firstOrNull() as? ContentPage
            page?.view != null && shadowOf(page.webview).lastLoadedUrl == "https://web.example/home"
        }
        assertEquals("/api/v1/app/app?id=com.caltato.apkbuild", server.takeRequest().path)
        assertEquals("web.example", HostHolder.getHost())
    }
}

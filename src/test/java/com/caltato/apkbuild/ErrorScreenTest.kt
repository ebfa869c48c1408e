/*
 * Tests the error screens that page states bring up: each exception kind's title, message and Try
 * Again button, the offline screen on a first start, and the loading layout. Because the server
 * always answers with the default url, every Try Again ends with the default page shown and one
 * more request counted.
 */
package com.caltato.apkbuild

import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.caltato.apkbuild.bean.PageState
import com.caltato.apkbuild.error.AppNotSupportedException
import com.caltato.apkbuild.error.NoNetworkConnectException
import com.caltato.apkbuild.error.RequestErrorException
import java.net.SocketTimeoutException
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ErrorScreenTest {
    @get:Rule
    val api = ConfigApi()
    private val server get() = api.server
    /**
     * Shared by timeouts, request errors and any other error.
     */
    private val failed = "Unable to connect to the server. \nPlease check your network and try again."

    @Before
    fun setUp() {
        // Answers with the default cached url, so a load publishes nothing after its request.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = config("https://app.example/")
        }
        // Clears a state replayed from an earlier test.
        PageState.update(PageState.Loading)
    }

    /**
     * Title, message and button text, each null while the error layout is not shown.
     */
    private fun screen(activity: MainActivity) =
        listOf(R.id.tv_title, R.id.tv_msg, R.id.btn_positive).map { activity.findViewById<TextView>(it)?.text?.toString() }

    /** Clicks the error screen's button and waits for the config request it makes. */
    private fun tryAgain(activity: MainActivity) {
        val before = server.requestCount
        activity.findViewById<Button>(R.id.btn_positive).performClick()
        // Waits for both a new request and the page, since the click starts a fresh load rather
        // than only hiding the screen.
        waitUntil { server.requestCount > before && pageUrl(activity) == "https://app.example/" }
    }

    @Test
    fun offlineFirstStartShowsTheOfflineScreenOnTopAndTryAgainLoadsThePage() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        connectivity.setDefaultNetworkActive(false)
        // Published before the start, so it comes before the first-open placeholder page's view.
        PageState.update(PageState.Error(NoNetworkConnectException()))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { screen(activity)[0] == "You're Offline" }
        assertEquals(listOf("You're Offline", "Please check your internet connection and try again.", "Try Again"), screen(activity))
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The content's last child holds the button, so the error view sits above the page and not
        // under it.
        assertNotNull(content.getChildAt(content.childCount - 1).findViewById<View>(R.id.btn_positive))
        // An offline start publishes its error without asking the server.
        assertEquals(0, server.requestCount)
        connectivity.setDefaultNetworkActive(true)
        online()
        tryAgain(activity)
    }

    @Test
    fun eachErrorKindShowsItsScreenWhoseButtonLoadsAgainAndLoadingShowsItsLayout() {
        online()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { server.requestCount == 1 && pageUrl(activity) == "https://app.example/" }
        // Each kind maps to its own title; an exception with no screen of its own, such as
        // IllegalStateException, gets Error occurs.
        val kinds = listOf(
            SocketTimeoutException() to listOf("Connection Failed", failed),
            RequestErrorException() to listOf("Connection Failed", failed),
            AppNotSupportedException() to listOf("App not supported any more", "Please download the latest version"),
            IllegalStateException() to listOf("Error occurs", failed),
        )
        for ((error, texts) in kinds) {
            // Published straight from the test, so no request comes before the screen.
            PageState.update(PageState.Error(error))
            waitUntil { screen(activity)[0] == texts[0] }
            assertEquals(texts + "Try Again", screen(activity))
            tryAgain(activity)
        }
        PageState.update(PageState.Loading)
        // Loading shows its own layout, whose image gets a drawable.
        waitUntil { activity.findViewById<ImageView>(R.id.img_loading)?.drawable != null }
    }
}

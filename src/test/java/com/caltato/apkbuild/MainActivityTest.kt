/*
 * Tests MainActivity against a ConfigApi server whose answer decides the page shown. The tests
 * cover the startup page and host, the splash hold over a placeholder page, the launch link taken
 * from a new intent, and saved attribution data reaching the device info a page reads. setUp
 * resets the shared PageState before each test, so every test starts from Loading.
 */
package com.caltato.apkbuild

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.caltato.apkbuild.bean.PageState
import com.valdaro.ext.HostHolder
import com.valdaro.ext.v2.ContentPage
import com.valdaro.ext.v2.PageClient
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val api = ConfigApi()
    private val server get() = api.server

    @Before
    fun setUp() {
        PageState.update(PageState.Loading)
    }

    /**
     * Pages are the ContentPage fragments only. Other fragments the activity holds are left out.
     */
    private fun pages(activity: MainActivity) = activity.supportFragmentManager.fragments.filterIsInstance<ContentPage>()

    @Test
    fun startShowsThePageForTheConfigUrl() {
        online()
        server.enqueue(config("https://web.example/home"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView loads the config url asynchronously, so the test runs the looper until the
        // newest page has a view and that url was loaded.
        waitUntil {
            val page = pages(activity).lastOrNull()
            page?.view != null && shadowOf(page.webview).lastLoadedUrl == "https://web.example/home"
        }
        // The config request carries the app's own package as its id. The host of the loaded url
        // is what HostHolder keeps.
        assertEquals("/api/v1/app/app?id=com.caltato.apkbuild", server.takeRequest().path)
        assertEquals("web.example", HostHolder.getHost())
    }

    /** Starts MainActivity and gives the urls of the pages it placed, in order. */
    private fun start(): Pair<MainActivity, List<String?>> {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val placed = mutableListOf<String?>()
        // The callbacks are registered on the built but not yet created activity, so pages
        // attached during onCreate in setup() are recorded too. The false flag leaves child
        // fragments out.
        controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                placed += f.arguments?.getString(ContentPage.EXTRA_URL)
            }
        }, false)
        return controller.setup().get() to placed
    }

    @Test
    fun splashHoldsTheFirstFrameOverAPlaceholderOnTheFirstStartOnly() {
        // Online with the config answer held back: only the cached app follows the placeholder.
        online()
        val (first, placed) = start()
        val content = first.findViewById<View>(android.R.id.content)
        // dispatchOnPreDraw gives true when a listener cancels the draw, so true here means the
        // first frame is being held.
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
        waitUntil { placed.size == 2 }
        assertEquals(listOf("about:blank", "https://app.example/"), placed)
        // Advancing the main looper 1.5 s is enough for the hold to end, after which drawing goes
        // ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertFalse(content.viewTreeObserver.dispatchOnPreDraw())

        // A second start in the same test finds the state left by the first start. It places no
        // placeholder page and holds no frame.
        val (second, placedAgain) = start()
        assertFalse("about:blank" in placedAgain)
        assertFalse(second.findViewById<View>(android.R.id.content).viewTreeObserver.dispatchOnPreDraw())
    }

    @Test
    fun newIntentLinkBecomesTheLaunchLink() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Delivering the VIEW intent through onNewIntent stores its whole data string as the App's
        // launchLink, query included.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://open?deeplink=/promo&code=A1")))
        assertEquals("app://open?deeplink=/promo&code=A1", (controller.get().application as App).launchLink)
    }

    @Test
    fun savedAttributionDataReachesWhatThePageReads() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get().application as App
        // saveAttrs writes into the preferences named by conf.afSPName. appendDeviceInfo reads the
        // "_af_conv_" entry from those same preferences, so each saved attribute appears as a
        // field of the JSON.
        app.saveAttrs(mapOf("af_status" to "Non-organic", "campaign" to "winter"))
        val info = JSONObject()
        PageClient(null).appendDeviceInfo(info, app.getSharedPreferences(app.conf.afSPName, Context.MODE_PRIVATE), "_af_conv_")
        assertEquals("winter", info.getString("campaign"))
        assertEquals("Non-organic", info.getString("af_status"))
    }
}

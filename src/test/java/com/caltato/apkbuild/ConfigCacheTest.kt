/*
 * Tests how UrlLoader caches the config: a later start shows the cached url, the states published
 * for new, unchanged, empty and failed answers, and the offline case. It also holds helpers the
 * other tests share. config() builds an API answer, pageUrl() reads what the shown WebView loaded,
 * and loadStates() runs one load and returns what it published.
 */
package com.caltato.apkbuild

import android.content.Context
import android.net.ConnectivityManager
import com.caltato.apkbuild.bean.App
import com.caltato.apkbuild.bean.PageState
import com.caltato.apkbuild.error.NoNetworkConnectException
import com.valdaro.ext.v2.ContentPage
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A config API answer with data; extra is more JSON fields for the app. */
fun config(url: String, extra: String = "") =
    MockResponse().setBody("""{"data":{"packageName":"com.caltato.apkbuild","url":"$url","vpn":[]$extra}}""")

/** The url the shown page's WebView loaded, if a page is shown. */
fun pageUrl(activity: MainActivity) = (activity.supportFragmentManager.fragments.lastOrNull() as? ContentPage)
    ?.takeIf { it.view != null }?.let { shadowOf(it.webview).lastLoadedUrl }

/** Runs UrlLoader as MainActivity does (a supervised main scope) and returns the states it published. */
fun loadStates(): List<PageState> {
    // Resets the replayed state, so the collector's first item is this Loading and not an earlier
    // test's state.
    PageState.update(PageState.Loading)
    val seen = Collections.synchronizedList(mutableListOf<PageState>())
    // Unconfined runs the collector at once up to its first suspension, so it is subscribed before
    // UrlLoader publishes anything.
    val watch = CoroutineScope(Dispatchers.Unconfined).launch { PageState.pageState.collect { seen += it } }
    // A SupervisorJob on the main dispatcher, as lifecycleScope has, so a failing child does not
    // cancel its siblings.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    UrlLoader(RuntimeEnvironment.getApplication(), scope)
    // The load is over once the scope has no children left.
    waitUntil { scope.coroutineContext.job.children.none() }
    watch.cancel()
    scope.cancel()
    // Drops the replayed Loading set above.
    return seen.drop(1)
}

@RunWith(RobolectricTestRunner::class)
class ConfigCacheTest {
    @get:Rule
    val api = ConfigApi()
    private val server get() = api.server
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        online()
    }

    @Test
    fun secondStartShowsTheCachedAppUntilAnAnswerWithAnotherUrlReplacesIt() {
        server.enqueue(config("https://web.example/a"))
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { pageUrl(first.get()) == "https://web.example/a" }
        first.destroy()
        PageState.update(PageState.Loading)
        val gate = CountDownLatch(1)
        // The answer waits on the gate, so any page shown before countDown can only come from the
        // cache.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = config("https://web.example/b").also { gate.await() }
        }
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { pageUrl(second) == "https://web.example/a" }
        gate.countDown()
        waitUntil { pageUrl(second) == "https://web.example/b" }
    }

    @Test
    fun answerWithDataIsPublishedAndCachedAndTheSameUrlPublishesNothingNew() {
        val default = App(context.packageName, "https://app.example/", emptyList())
        server.enqueue(config("https://web.example/a", ""","vpn":["vpn.test"],"dns":["dns.test"]"""))
        val cached = App(context.packageName, "https://web.example/a", listOf("vpn.test"), listOf("dns.test"))
        // With nothing cached yet, the default app is published first, then the answered app with
        // its vpn and dns.
        assertEquals(listOf(PageState.AppState(default), PageState.AppState(cached)), loadStates())
        assertEquals("https://web.example/a", UrlLoader.getCacheUrl(context))

        server.enqueue(config("https://web.example/a", ""","vpn":["vpn.test"],"dns":["dns.test"],"versionLog":"new""""))
        // The cached app is published, and the answer that differs only in versionLog adds
        // nothing, since its url is the same.
        assertEquals(listOf(PageState.AppState(cached)), loadStates())
    }

    @Test
    fun noDataOrServerErrorKeepsTheCachedAppAndNoNetworkEndsInError() {
        server.enqueue(config("https://web.example/a"))
        loadStates()
        val cached = PageState.AppState(App(context.packageName, "https://web.example/a", emptyList()))
        server.enqueue(MockResponse().setBody("{}"))
        // An answer without data keeps the cached app and adds no state.
        assertEquals(listOf(cached), loadStates())
        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 publishes the cached app once more instead of an error.
        assertEquals(listOf(cached, cached), loadStates())
        assertEquals("https://web.example/a", UrlLoader.getCacheUrl(context))

        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        // Offline publishes only the error, not the cached app, and makes no request, so the count
        // stays at 3.
        val states = loadStates()
        assertEquals(1, states.size)
        assertTrue((states[0] as PageState.Error).throwable is NoNetworkConnectException)
        assertEquals(3, server.requestCount)
    }
}

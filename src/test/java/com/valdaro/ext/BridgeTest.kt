/*
 * Drives the JsBridge that the page's WebView exposes as "f_jsBridge", calling it the way page
 * script would. The tests cover login and logout, signing, opening a confirm link, event messages,
 * the PreMessageHandler hook, getMessage keys and the notification permission flow. DrmShadow
 * supplies the device id bytes behind the "0aff" values. tearDown unregisters the pre-handler,
 * since it is registered statically and would otherwise answer in later tests.
 */
package com.valdaro.ext

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerProperties
import com.caltato.apkbuild.ConfigApi
import com.caltato.apkbuild.waitUntil
import com.valdaro.ext.v2.PreMessageHandler
import com.valdaro.ext.widgets.JsBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DrmShadow::class])
class BridgeTest {
    @get:Rule
    val api = ConfigApi()
    private val server get() = api.server

    @After
    fun tearDown() {
        PreMessageHandler.unregisterPreMessageHandler()
    }

    /**
     * The user id AppsFlyer keeps, which af_login sets and af_logout clears.
     */
    private fun userId() = AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID)

    @Test
    fun pagePostsLoginSignConfirmAndEvents() {
        val (c, page) = showPage(server, "https://web.example/home")
        val bridge = shadowOf(page.webview).getJavascriptInterface("f_jsBridge") as JsBridge
        // af_login answers null at once. The user id is set later, so the test waits for it.
        assertNull(bridge.postMessage("af_login", """{"userId":"u7"}"""))
        waitUntil { userId() == "u7" }
        bridge.postMessage("af_logout", null)
        waitUntil { userId() == null }

        // The sign answer holds t, d (the device id), u (the uid from the message) and sign.
        val sign = JSONObject(bridge.postMessage("sign", """{"uid":"u7"}""")!!)
        val t = sign.getString("t")
        assertEquals("0aff", sign.getString("d"))
        assertEquals("u7", sign.getString("u"))
        // The signature is recomputed with VerifySign over t, d and u in that order. A different
        // order or value would not match.
        assertEquals(VerifySign.getHMACSha256Sign("YOUR_HMAC_SECRET", t, listOf("t=$t", "d=0aff", "u=u7")), sign.getString("sign"))

        // The confirm message is a JSON string, and its url is opened as an ACTION_VIEW activity.
        bridge.postMessage("confirm", "\"https://pay.example/go\"")
        val intent = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://pay.example/go", intent.dataString)

        bridge.postMessage("deposit", """{"amount":5,"items":[{"id":1}]}""")
        // postMessageV2 takes two extra arguments next to the key and message. Both calls, like
        // af_login, end up as AppsFlyer events read from its debug log.
        bridge.postMessageV2("withdraw", """{"amount":2}""", "9", "onNative")
        waitUntil { afEvents().containsAll(listOf("af_login", "deposit", "withdraw")) }
    }

    @Test
    fun preHandlerAnswersFirstAndGetMessageAnswersKnownKeys() {
        val (_, page) = showPage(server, "https://web.example/home")
        val bridge = shadowOf(page.webview).getJavascriptInterface("f_jsBridge") as JsBridge
        // While registered, the pre-handler's answer is returned in place of the bridge's own
        // handling of sign.
        PreMessageHandler.registerPreMessageHandler { _, key, message -> "pre:$key:$message" }
        assertEquals("pre:sign:{}", bridge.postMessage("sign", "{}"))
        PreMessageHandler.unregisterPreMessageHandler()
        // Without the handler, sign with a null message gives null.
        assertNull(bridge.postMessage("sign", null))

        assertEquals("1.0", bridge.getMessage("version"))
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), bridge.getMessage("appsflyer_id"))
        // Keys getMessage does not know give an empty string, not null.
        assertEquals("", bridge.getMessage("unknown"))
    }

    @Test
    fun notificationPermissionIsReportedRequestedAndAnsweredOnResume() {
        val (c, page) = showPage(server, "https://web.example/home")
        val bridge = shadowOf(page.webview).getJavascriptInterface("f_jsBridge") as JsBridge
        assertFalse(bridge.ing())
        // rnp with callback id 42 asks for POST_NOTIFICATIONS and creates the default notification
        // channel.
        bridge.rnp("42")
        val asked = shadowOf(c.get()).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("default_notification_channel"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(bridge.ing())
        // The permission answer is sent to the page on resume, by calling callback 42 with true
        // through the page's callback table.
        c.pause().resume()
        waitUntil { shadowOf(page.webview).lastEvaluatedJavascript?.contains("window._native_and_cbs[42](true)") == true }
    }
}

/*
 * Tests event logging. AppLogEvent sends every event to AppsFlyer, but to Firebase only after
 * GoogleEvent has seen a Google media source. AFListener turns conversion data into an organic
 * flag, saved preferences and first-open or failure events. A private helper turns event
 * parameters into nested Bundles. Firebase calls are counted from its success log lines, and
 * AppsFlyer events from its debug log, which setUp turns on.
 */
package com.valdaro.ext

import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.caltato.apkbuild.waitUntil
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventTest {
    @Before
    fun setUp() = AppsFlyerLib.getInstance().setDebugLog(true)

    /**
     * Counts the lines GoogleEvent writes under its tag after a successful Firebase call.
     */
    private fun firebaseLogs() = ShadowLog.getLogsForTag("GoogleEvent").count { it.msg == "Firebase log success" }

    @Test
    fun eventsReachAppsFlyerAndFirebaseOnlyAfterAGoogleSource() {
        // The app's start made the FirebaseApp from its settings.
        assertEquals("apkbuild-placeholder", FirebaseApp.getInstance().options.projectId)
        AppLogEvent.log(app, "ev_before", mapOf("n" to 1))
        // A media source of "Facebook Ads" does not enable Firebase, so ev_other, like ev_before,
        // is not sent there.
        Event.GoogleEvent.onAfInitialized(app, "Facebook Ads")
        AppLogEvent.log(app, "ev_other", null)
        assertEquals(0, firebaseLogs())
        Event.GoogleEvent.onAfInitialized(app, "GoogleAdWords_int")
        AppLogEvent.log(app, "ev_after", mapOf("n" to 2))
        // Only ev_after, logged after the Google source, reached Firebase. The wait below shows
        // that all three reached AppsFlyer.
        assertEquals(1, firebaseLogs())
        waitUntil { afEvents().containsAll(listOf("ev_before", "ev_other", "ev_after")) }

        Event.GoogleEvent.isGoogle = false // as at a later start
        // initFromSP sets isGoogle back from what onAfInitialized saved.
        Event.GoogleEvent.initFromSP(app)
        assertTrue(Event.GoogleEvent.isGoogle)
    }

    @Test
    fun conversionDataGivesStatusSavesDataAndLogsFirstOpenOrFailure() {
        val organic = mutableListOf<Boolean>()
        val listener = AFListener(app) { organic += it }
        // Four listener calls are made. The list records the values the callback received, in
        // order.
        listener.onConversionDataSuccess(mutableMapOf("af_status" to "Organic", "is_first_launch" to true))
        listener.onConversionDataSuccess(mutableMapOf("af_status" to "Non-organic", "is_first_launch" to "true", "media_source" to "googleadwords_int"))
        listener.onAppOpenAttribution(mutableMapOf("af_status" to "Organic"))
        listener.onConversionDataFail("offline")
        assertEquals(listOf(true, false, true), organic)
        val saved = JSONObject(app.getSharedPreferences("_af_sp_", 0).getString("_af_conv_", null)!!)
        // The conversion data last received is what stays saved as JSON under "_af_conv_". Its
        // googleadwords_int source also sets isGoogle.
        assertEquals("googleadwords_int", saved.getString("media_source"))
        assertTrue(Event.GoogleEvent.isGoogle)
        waitUntil { afEvents().containsAll(listOf("af_first_open", "af_init_fail")) }
        // af_first_open is logged once, even though both conversions carry is_first_launch, one as
        // a Boolean and one as the string "true".
        assertEquals(1, afEvents().count { it == "af_first_open" })
    }

    @Test
    fun eventParamsBecomeNestedBundlesForFirebase() {
        // toBundle is a private top-level function of Event.kt, so it is reached through the
        // EventKt class by reflection.
        val toBundle = Class.forName("com.valdaro.ext.EventKt").getDeclaredMethod("toBundle", Map::class.java).apply { isAccessible = true }
        // Maps become Bundles keyed by each key's text. Lists and arrays become Bundles keyed "0",
        // "1" and so on. A null value still leaves its key present.
        val params = mapOf("s" to "v", "n" to null, "i" to 3, "m" to mapOf(1 to listOf("a", mapOf("k" to true))), "arr" to arrayOf(2L))
        val b = toBundle.invoke(null, params) as Bundle
        assertEquals("v", b.getString("s"))
        assertTrue(b.containsKey("n"))
        assertEquals(3, b.getInt("i"))
        val list = b.getBundle("m")!!.getBundle("1")!!
        assertEquals("a", list.getString("0"))
        assertTrue(list.getBundle("1")!!.getBoolean("k"))
        assertEquals(2L, b.getBundle("arr")!!.getLong("0"))
        // A null map gives a null Bundle.
        assertNull(toBundle.invoke(null, null))
    }
}

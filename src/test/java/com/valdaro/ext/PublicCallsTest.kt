/*
 * Checks the library's public helpers under Robolectric. It covers the HMAC request signature,
 * `Device` time zone, network and JSON output, `Uri` domain helpers with `HostHolder`, and the
 * styling `AButton` gets when attached. The tests share no state beyond the process-wide default
 * time zone, which the one test that changes it restores.
 */
package com.valdaro.ext

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.res.ResourcesCompat
import com.valdaro.ext.widgets.AButton
import happy.newyear.lib.R
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DrmShadow::class])
class PublicCallsTest {
    @Test
    fun verifySignMatchesOpensslHmac() {
        // printf '1700000000000my_secret_keya=11700000000000my_secret_keyb=2' | openssl dgst -sha256 -hmac my_secret_key
        assertEquals("03fdda6eaea623ff54446605cf4b4c8eaf8cfab14feaa9f5ca28382045dabdd1",
            VerifySign.getHMACSha256Sign("my_secret_key", "1700000000000", listOf("b=2", "a=1")))
        // printf '1700000000000my_secret_key' | openssl dgst -sha256 -hmac my_secret_key
        assertEquals("c77eef7f73653076ad26e18ac471bb64572d6c2eb78aea34fc6b3f4f1a1c344f",
            VerifySign.getHMACSha256Sign("my_secret_key", "1700000000000", null))
    }

    @Test
    fun deviceTimeZoneNetworkTypeAndJsonOrder() {
        val zone = TimeZone.getDefault()
        // The default time zone is process-wide, so the finally block puts it back even when an
        // assertion fails.
        try {
            // Kolkata and St. John's have half-hour offsets, yet the expected text keeps only the
            // signed whole hour.
            for ((id, text) in mapOf("Asia/Kolkata" to "GMT+5", "America/St_Johns" to "GMT-3", "UTC" to "GMT+0")) {
                TimeZone.setDefault(TimeZone.getTimeZone(id))
                assertEquals(text, Device.getFormattedTimeZone())
            }
        } finally {
            TimeZone.setDefault(zone)
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Sets exactly the given transports on the active network, then reads the label
        // `getNetworkTypeOn23` derives from them.
        fun type(vararg transports: Int): String {
            val caps = ShadowNetworkCapabilities.newInstance()
            transports.forEach { shadowOf(caps).addTransportType(it) }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            return Device.getNetworkTypeOn23(app)
        }
        // With both VPN and WiFi present the result is WiFi, so WiFi is tested before VPN.
        assertEquals("WiFi", type(NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI))
        assertEquals("Mobile Data", type(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertEquals("VPN", type(NetworkCapabilities.TRANSPORT_VPN))
        // No transport at all maps to Offline.
        assertEquals("Offline", type())

        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tm.setNetworkOperatorName("Op")
        // The network country is empty, so the expected "DE" comes from the SIM country,
        // upper-cased.
        tm.setNetworkCountryIso("")
        tm.setSimCountryIso("de")
        // The encoded array's order is fixed, so any reordering in `encode` breaks this string.
        val expected = """[true,false,"0aff","${Build.BRAND} ${Build.MODEL}","${Locale.getDefault().language}","Op","DE"]"""
        assertEquals(expected, Device(app).encode())
    }

    @Test
    fun uriHelpersAndHostHolder() {
        val u = Uri.parse("https://m.web.example/a?x=1&_head=no_nav&x=2")
        assertTrue(u.isSubdomainOf(Uri.parse("https://web.example/")))
        assertFalse(Uri.parse("https://web.example/").isSubdomainOf(u))
        // A host is not a subdomain of itself.
        assertFalse(u.isSubdomainOf(Uri.parse("https://m.web.example/")))
        // A suffix match must fall on a label boundary: myweb is not under web.
        assertFalse(Uri.parse("https://myweb.example/").isSubdomainOf(Uri.parse("https://web.example/")))
        // Scheme and path are ignored, and only the exact host counts.
        assertTrue(u.isSameDomainOf(Uri.parse("http://m.web.example/b")))
        assertFalse(u.isSameDomainOf(Uri.parse("https://web.example/a")))
        // Only `_head` goes; both `x` values stay in their order.
        assertEquals("https://m.web.example/a?x=1&x=2", u.removeQueryParameter("_head").toString())
        // Scheme and fragment are ignored; host and path must match.
        assertTrue(u.isSameHostAndPath(Uri.parse("http://m.web.example/a#f")))
        assertFalse(u.isSameHostAndPath(Uri.parse("https://m.web.example/b")))

        HostHolder.save("https://web.example/home")
        assertTrue(HostHolder.same("https://web.example/other"))
        assertFalse(HostHolder.same("https://api.example/"))
        // A null URL never matches, whether or not a host is stored.
        assertFalse(HostHolder.same(null))
        HostHolder.setHost(null)
        assertFalse(HostHolder.same(null))
    }

    @Test
    fun aButtonHasItsFontAndGradientRippleOnceAttached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = AButton(activity)
        assertSame(ResourcesCompat.getFont(activity, R.font.lib_avertastd_extrabold), button.typeface)
        // The background is applied on attach, not in the constructor.
        assertNull(button.background)
        activity.setContentView(button)
        val gradient = (button.background as RippleDrawable).getDrawable(0) as GradientDrawable
        assertArrayEquals(intArrayOf(Color.parseColor("#9FE871"), Color.parseColor("#24EE89")), gradient.colors)
        // The radius is 8 dp in pixels, e.g. 16 px at density 2.
        assertEquals(8f * activity.resources.displayMetrics.density, gradient.cornerRadius)
    }
}

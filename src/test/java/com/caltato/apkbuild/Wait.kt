package com.caltato.apkbuild

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.io.File
import java.security.KeyStore
import java.security.cert.Certificate
import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs the main looper until cond holds (background work of the app runs meanwhile). */
fun waitUntil(seconds: Int = 10, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Gives the active network internet over Wi-Fi, as a device online has. */
fun online() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

/** Makes the JVM trust store hold only cert, for the TLS clients built after this; gives its file. */
fun trustOnly(cert: Certificate): File {
    val store = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
    store.outputStream().use {
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("trusted", cert) }.store(it, "secret".toCharArray())
    }
    System.setProperty("javax.net.ssl.trustStore", store.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "secret")
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    return store
}

/** A MockWebServer that stands as the config API (the api.host setting) during one test. */
class ConfigApi : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        server.start()
        System.setProperty("api.host", server.url("/").toString().removeSuffix("/"))
    }

    override fun after() {
        server.shutdown()
        System.clearProperty("api.host")
    }
}

/*
 * Tests Reporter, which asks the app's host for a list of domain groups through an HTTPS proxy,
 * checks each listed domain directly, and reports the check's status back to the host. Both
 * MockWebServers speak TLS with one held certificate, which setUp makes the JVM's only trusted one
 * before Reporter builds clients. The proxy runs in tunnel mode, so the host's traffic arrives
 * after a CONNECT. The coroutine scope Reporter runs in is cancelled before the servers shut down,
 * and the trust store settings are cleared afterwards.
 */
package com.caltato.apkbuild

import com.google.gson.JsonParser
import com.valdaro.ext.Reporter
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's host is reached through a MockWebServer acting as the HTTP proxy on `port` (it
 * answers CONNECT and then speaks TLS as the host); checked domains are "localhost:port" servers.
 */
@RunWith(RobolectricTestRunner::class)
class ReporterTest {
    /**
     * One certificate names both localhost, for the checked site, and app.test, for the host
     * reached through the tunnel, so a single trust entry covers both.
     */
    private val cert = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost").addSubjectAlternativeName("app.test").build()
    private val tls = HandshakeCertificates.Builder().heldCertificate(cert).build()
    private val proxy = MockWebServer()
    private val site = MockWebServer()
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var trustStore: File

    @Before
    fun setUp() {
        // The JVM trust store holds the test certificate before Reporter builds its clients.
        trustStore = trustOnly(cert.certificate)
        site.useHttps(tls.sslSocketFactory(), false)
        site.start()
        // The true argument makes the proxy read a plain CONNECT first and switch to TLS after
        // answering it.
        proxy.useHttps(tls.sslSocketFactory(), true)
        proxy.start()
    }

    @After
    fun tearDown() {
        // Cancelling the scope first stops Reporter's loop, so it does not go on calling servers
        // that are shutting down.
        scope.cancel()
        proxy.shutdown()
        site.shutdown()
        // These properties are process wide. Clearing them keeps the temporary trust store from
        // reaching later tests' TLS clients.
        listOf("trustStore", "trustStorePassword", "trustStoreType").forEach { System.clearProperty("javax.net.ssl.$it") }
        trustStore.delete()
    }

    /** The app's host behind the proxy: its group list holds domain, every other call is answered ok. */
    private fun serveGroupList(domain: String) {
        proxy.dispatcher = object : Dispatcher() {
            // peek sets the socket policy of the answer to each CONNECT, switching that connection
            // to TLS once the answer is sent.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            // Only the group list path gets the domain list. The report call and any other call
            // get a plain ok body, so they succeed.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/api/domain/group/list/") {
                    """{"code":0,"data":{"domainGroups":[{"license":"","tag":"","domains":["$domain"]}]}}"""
                } else {
                    """{"code":0,"data":"ok"}"""
                }
            )
        }
    }

    /** The next request the app's host got through the tunnel, the CONNECTs skipped. */
    private fun MockWebServer.next() =
        generateSequence { takeRequest(15, TimeUnit.SECONDS) }.first { it.method != "CONNECT" }

    /**
     * Request bodies are JSON objects. Reading the body consumes it, so each request is parsed
     * once.
     */
    private fun body(request: RecordedRequest) = JsonParser.parseString(request.body.readUtf8()).asJsonObject

    @Test
    fun loopAsksTheListThroughTheProxyChecksADomainAndReportsItsStatus() {
        serveGroupList("localhost:${site.port}")
        site.enqueue(MockResponse().setResponseCode(503))
        // A non-zero proxy port makes Reporter route the host's calls through that proxy and start
        // its loop.
        Reporter(scope).updateVpnHttpClient("https://app.test/home", proxy.port)

        // The host comes from the url and, with no port in an https url, 443 is used in the
        // CONNECT line.
        assertEquals("CONNECT app.test:443 HTTP/1.1", proxy.takeRequest(15, TimeUnit.SECONDS)!!.requestLine)
        assertEquals("/api/domain/group/list/", proxy.next().path)
        val check = site.takeRequest(15, TimeUnit.SECONDS)!!
        assertEquals("/api/domain/check/", check.path)
        // The traceId sent with the check is read here, so the report can be matched to that check
        // below.
        val traceId = body(check)["traceId"].asString
        val report = proxy.next()
        assertEquals("/api/domain/group/report/", report.path)
        val sent = body(report)
        assertEquals(traceId, sent["traceId"].asString)
        assertEquals("localhost:${site.port}", sent["domain"].asString)
        // The site's 503 is reported as the code unchanged.
        assertEquals(503, sent["code"].asInt)
    }

    @Test
    fun failedCheckIsReportedAsMinusOneAndPortZeroKeepsTheCurrentClient() {
        // Binding port 0 gives a free port, and closing the socket at once leaves nothing
        // listening there, so a check of that domain cannot connect.
        val closed = ServerSocket(0).use { it.localPort }
        serveGroupList("localhost:$closed")
        val reporter = Reporter(scope)
        // With port 0 and no proxy client yet, the list request goes straight to localhost. It
        // fails there, and the proxy sees no request at all.
        reporter.updateVpnHttpClient("https://localhost/", 0)
        assertTrue(runCatching { runBlocking { reporter.groupList() } }.isFailure)
        assertEquals(0, proxy.requestCount)

        reporter.updateVpnHttpClient("https://app.test/", proxy.port)
        // Port 0 after a proxy was set keeps the proxied client, so the loop's calls still reach
        // the proxy.
        reporter.updateVpnHttpClient("https://app.test/", 0)
        assertEquals("/api/domain/group/list/", proxy.next().path)
        val report = body(proxy.next())
        // A check that could not connect is reported with code -1 in place of an HTTP status.
        assertEquals(-1, report["code"].asInt)
        assertEquals("localhost:$closed", report["domain"].asString)
    }

    @Test
    fun checkGivesTheStatusOfA200Answer() {
        site.enqueue(MockResponse().setBody("""{"code":7,"data":"ok"}"""))
        // The result is the HTTP status, 200, not the code of 7 inside the JSON body.
        assertEquals(200, runBlocking { Reporter(scope).check("localhost:${site.port}", "T-1") })
    }
}

/*
 * Serves one page's HTML to an Android WebView, either from a disk cache or from a live network
 * fetch, keyed by a session key derived from the URL. Sessions live in a shared map, so
 * createSession and getSession return the same instance for a URL. start runs once. On a cache hit
 * with readable metadata it releases the header latch at once and revalidates in the background.
 * Otherwise it streams the response through a pipe while copying it to a temp file.
 * onRequestResource waits on the latch, then hands the WebView the cached file or the pipe's read
 * end, and destroy cancels the call, closes the pipe and unregisters the session.
 */
package com.valdaro.ext.v2

import android.content.Context
import android.util.Log
import android.webkit.WebResourceResponse
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Instances come only from createSession, which stores the application context rather than the
 * caller's context.
 */
class SonicLiteSession private constructor(
    private val context: Context,
    val url: String,
    val sessionKey: String
) {
    companion object {
        const val TAG = "SonicLiteSession"

        /**
         * Keyed by session key. Entries leave only through removeSession or destroy.
         */
        private val sessionMap = ConcurrentHashMap<String, SonicLiteSession>()

        /**
         * Shared by all sessions. It runs only the blocking conditional revalidation request.
         */
        private val executorService: ExecutorService = Executors.newCachedThreadPool()

        /**
         * Returns the existing session when the URL's key is already registered, so a repeat call
         * gets a session that may already be running; start then does nothing.
         */
        fun createSession(context: Context, url: String): SonicLiteSession {
            val key = SonicCacheManager.generateSessionKey(url)
            return sessionMap.getOrPut(key) {
                SonicLiteSession(context.applicationContext, url, key)
            }
        }

        fun getSession(url: String): SonicLiteSession? {
            val key = SonicCacheManager.generateSessionKey(url)
            return sessionMap[key]
        }

        /**
         * destroy also removes the key from the map, which does no harm here because the entry is
         * already gone.
         */
        fun removeSession(key: String) {
            val session = sessionMap.remove(key)
            session?.destroy()
        }
    }

    private val cacheManager = SonicCacheManager.getInstance(context)
    /**
     * Counted down once headers are known from cache or network, or on any failure or destroy.
     * Extra countDown calls on a zero latch do nothing.
     */
    private val headerLatch = CountDownLatch(1)
    @Volatile
    var state: State = State.STATE_INIT
        private set
    @Volatile
    var isCacheHit:Boolean = false
        private set
    @Volatile
    var responseCode: Int = 200
    @Volatile
    var mimeType: String = "text/html"
    @Volatile
    var encoding: String = "UTF-8"
    @Volatile
    var responseHeaders: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Makes onRequestResource answer only once. Every later call returns null.
     */
    private val isClientIntercepted = AtomicBoolean(false)
    /**
     * The revalidation request overwrites this, so destroy cancels whichever call was set last.
     */
    private var activeCall: Call? = null
    private var pipedInputStream: PipedInputStream? = null
    private var pipedOutputStream: PipedOutputStream? = null

    /**
     * Connect times out after 5 s and reads after 10 s. TLS uses the client certificate set up by
     * loadSSLFactory, and the first trust manager from it is cast to X509TrustManager.
     */
    private val okHttpClientService = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .also { builder ->
            val (sslSocketFactory, trustManagers) = loadSSLFactory()
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
        }
        .build()

    enum class State {
        STATE_INIT,
        STATE_RUNNING,
        STATE_HEADER_READY,
        STATE_DATA_COMPLETED,
        STATE_ERROR,
        STATE_DESTROYED
    }

    fun start() {
        // Guards against a second start on a shared session.
        if (state != State.STATE_INIT) return
        state = State.STATE_RUNNING
        isCacheHit = cacheManager.hasCache(sessionKey)
        Log.d(TAG,"isCacheHit:"+isCacheHit)
        if (isCacheHit) {
            val cachedMeta = cacheManager.readMetaData(sessionKey)
            if (cachedMeta != null) {
                this.mimeType = cachedMeta.mimeType
                this.encoding = cachedMeta.encoding
                this.responseCode = cachedMeta.responseCode
                this.responseHeaders.putAll(cachedMeta.headersMap)
                state = State.STATE_HEADER_READY
                headerLatch.countDown()
                Log.d(TAG,"headerLatch countdown")
                // Serve from cache right away and revalidate in the background
                executorService.execute {
                    run304ConditionalCheck(cachedMeta)
                }
            } else {
                // A cache file without readable metadata is treated as a miss and fetched fresh.
                isCacheHit = false
                runFirstLoadFetch()
            }
        } else {
            runFirstLoadFetch()
        }
    }

    private fun runFirstLoadFetch() {
        try {
            val outputStream = PipedOutputStream()
            // The pipe holds 65536 bytes. The writer blocks once it is full, until the WebView
            // reads.
            val inputStream = PipedInputStream(outputStream, 65536)
            pipedOutputStream = outputStream
            pipedInputStream = inputStream
        } catch (e: IOException) {
            e.printStackTrace()
            state = State.STATE_ERROR
            // Releasing the latch here lets onRequestResource return null at once instead of
            // waiting 3 s.
            headerLatch.countDown()
            return
        }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", WebviewFactory.userAgent)
            .get()
            .build()

        activeCall = okHttpClientService.newCall(request)
        // Callbacks run on OkHttp's dispatcher thread, not the caller's.
        activeCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                state = State.STATE_ERROR
                closePipedOutputStreamSafely()
                headerLatch.countDown()
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status sets the error state before the latch opens, so a waiting
                // onRequestResource returns null.
                if (!response.isSuccessful) {
                    state = State.STATE_ERROR
                    response.close()
                    closePipedOutputStreamSafely()
                    headerLatch.countDown()
                    return
                }

                // Headers are parsed before the latch opens, so the WebView sees the real type,
                // encoding and code.
                parseResponseHeaders(response)
                state = State.STATE_HEADER_READY
                headerLatch.countDown()

                val bodySource = response.body
                // The latch is already open here, so the reader may hold the pipe. Closing the
                // write end gives it end of stream.
                if (bodySource == null) {
                    state = State.STATE_ERROR
                    closePipedOutputStreamSafely()
                    return
                }

                val tempFile = cacheManager.getTempHtmlFile(sessionKey)

                var fileOutputStream: FileOutputStream? = null
                var bufferedFileOutputStream: BufferedOutputStream? = null

                try {
                    fileOutputStream = FileOutputStream(tempFile)
                    bufferedFileOutputStream = BufferedOutputStream(fileOutputStream)
                    val inputStream = bodySource.byteStream()
                    val buffer = ByteArray(8192)
                    var readLen = 0

                    // Feed the WebView through the pipe while writing the temp cache file
                    while (inputStream.read(buffer).also { readLen = it } != -1) {
                        // After destroy the copy stops and the partial temp file is not committed.
                        if (state == State.STATE_DESTROYED) {
                            break
                        }
                        // Pipe write errors are swallowed, for example when the reader has closed
                        // its end, so the cache file is still written in full.
                        try {
                            pipedOutputStream?.write(buffer, 0, readLen)
                            pipedOutputStream?.flush()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        bufferedFileOutputStream.write(buffer, 0, readLen)
                    }

                    bufferedFileOutputStream.flush()
                    // Closing after the last flush lets the reader see end of stream only after
                    // all bytes.
                    closePipedOutputStreamSafely()

                    if (state != State.STATE_DESTROYED) {
                        // The body is committed before its metadata is saved, so the metadata is
                        // written only for a fully copied body.
                        cacheManager.commitHtmlCache(sessionKey, tempFile)
                        saveResponseMeta(response)
                        state = State.STATE_DATA_COMPLETED
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    state = State.STATE_ERROR
                    closePipedOutputStreamSafely()
                    // A failed copy leaves no partial temp file behind.
                    if (tempFile.exists()) tempFile.delete()
                } finally {
                    try {
                        bufferedFileOutputStream?.close()
                        fileOutputStream?.close()
                        bodySource.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Runs synchronously on an executor thread. With no stored ETag or Last-Modified, no
     * conditional header is sent, so the server answers in full and the cache is rewritten.
     */
    private fun run304ConditionalCheck(cachedMeta: SonicMeta) {
        val requestBuilder = Request.Builder()
            .url(url)
            .header("User-Agent", WebviewFactory.userAgent)

        if (cachedMeta.eTag.isNotEmpty()) {
            requestBuilder.header("If-None-Match", cachedMeta.eTag)
        }
        if (cachedMeta.lastModified.isNotEmpty()) {
            requestBuilder.header("If-Modified-Since", cachedMeta.lastModified)
        }

        val request = requestBuilder.build()
        activeCall = okHttpClientService.newCall(request)

        var response: Response? = null
        try {
            response = activeCall?.execute() ?: return
            // 304 means the cached copy is current, so nothing is written.
            if (response.code == 304) {
                response.close()
                return
            }
            if (response.isSuccessful) {
                val tempFile = cacheManager.getTempHtmlFile(sessionKey)
                response.body?.let { body ->
                    FileOutputStream(tempFile).use { fos ->
                        BufferedOutputStream(fos).use { bos ->
                            val inputStream = body.byteStream()
                            val buffer = ByteArray(8192)
                            var readLen = 0

                            while (inputStream.read(buffer).also { readLen = it } != -1) {
                                bos.write(buffer, 0, readLen)
                            }
                            bos.flush()
                        }
                    }
                    body.close()
                    // A changed body replaces the cache for later sessions, with its own type and
                    // headers.
                    responseHeaders = ConcurrentHashMap()
                    parseResponseHeaders(response)
                    cacheManager.commitHtmlCache(sessionKey, tempFile)
                    saveResponseMeta(response)
                }
            }
            response.close()
        } catch (e: Exception) {
            e.printStackTrace()
            response?.close()
            // A failed refresh drops the temp file and keeps the committed cache.
            cacheManager.getTempHtmlFile(sessionKey).delete()
        }
    }

    /**
     * Called from the WebView's request interception. It blocks up to 3000 ms for headers.
     */
    fun onRequestResource(): WebResourceResponse? {
        if (!isClientIntercepted.compareAndSet(false, true)) {
            return null
        }

        try {
            val latchSuccess = headerLatch.await(3000, TimeUnit.MILLISECONDS)
            if (!latchSuccess || state == State.STATE_ERROR) {
                // Nothing will read the pipe: closed, so a late body goes on into the cache
                // instead of blocking once the pipe buffer is full.
                pipedInputStream?.close()
                return null
            }

            return if (isCacheHit) {
                // The committed cache file is opened fresh for each answer. An empty or missing
                // file makes the WebView load normally.
                val cacheFile = cacheManager.getHtmlFile(sessionKey)
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    WebResourceResponse(
                        mimeType,
                        encoding,
                        responseCode,
                        "OK",
                        responseHeaders,
                        FileInputStream(cacheFile)
                    )
                } else {
                    null
                }
            } else {
                // The pipe is null after destroy or a failed pipe setup, which gives null.
                val pipeIn = pipedInputStream ?: return null
                WebResourceResponse(
                    mimeType,
                    encoding,
                    responseCode,
                    "OK",
                    responseHeaders,
                    pipeIn
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private fun parseResponseHeaders(response: Response) {
        this.responseCode = response.code

        val contentType = response.header("Content-Type", "text/html; charset=UTF-8") ?: "text/html; charset=UTF-8"
        parseMimeAndCharset(contentType)

        // Names are stored as given, so for repeated headers such as several Set-Cookie lines only
        // the last value is kept.
        response.headers.let { headers ->
            for (i in 0 until headers.size) {
                val name = headers.name(i)
                val value = headers.value(i)
                responseHeaders[name] = value
            }
        }
    }

    /**
     * For "text/html; charset=\"utf-8\"", mimeType becomes "text/html" and substring(8) after
     * "charset=" gives utf-8 with the quotes removed. Without a charset parameter, encoding keeps
     * its previous value.
     */
    private fun parseMimeAndCharset(contentType: String) {
        try {
            val parts = contentType.split(";")
            if (parts.isNotEmpty()) {
                this.mimeType = parts[0].trim()
            }
            for (i in 1 until parts.size) {
                val param = parts[i].trim()
                if (param.startsWith("charset=", ignoreCase = true)) {
                    this.encoding = param.substring(8).trim().replace("\"", "")
                }
            }
        } catch (e: Exception) {
            this.mimeType = "text/html"
            this.encoding = "UTF-8"
        }
    }

    private fun saveResponseMeta(response: Response) {
        // Missing validators are stored as empty strings, which run304ConditionalCheck skips
        // through isNotEmpty.
        val eTag = response.header("ETag", "") ?: ""
        val lastModified = response.header("Last-Modified", "") ?: ""

        val meta = SonicMeta(
            url,
            response.code,
            this.mimeType,
            this.encoding,
            eTag,
            lastModified,
            this.responseHeaders
        )
        cacheManager.saveMetaData(sessionKey, meta)
    }

    /**
     * Setting the field to null makes later pipe writes in the read loop skip through the
     * null-safe calls.
     */
    private fun closePipedOutputStreamSafely() {
        try {
            pipedOutputStream?.flush()
            pipedOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            pipedOutputStream = null
        }
    }

    fun destroy() {
        // Set first so that the read loop stops and its result is not committed.
        state = State.STATE_DESTROYED
        // Releases a waiting onRequestResource. For a network load it then finds the pipe null and
        // returns null.
        headerLatch.countDown()
        activeCall?.cancel()
        closePipedOutputStreamSafely()
        try {
            pipedInputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            pipedInputStream = null
        }
        sessionMap.remove(sessionKey)
    }

    /**
     * Loads a PKCS12 client certificate from assets for the key managers. Passing a null KeyStore
     * to the trust manager factory selects the platform's default trusted certificates.
     */
    private fun loadSSLFactory(): Pair<SSLSocketFactory, Array<TrustManager>> {
        val keyStore = KeyStore.getInstance("PKCS12")

        val privateKeyPassword = "<p12-password>".toCharArray()
        keyStore.load(context.assets.open("client_certificate.p12"), privateKeyPassword)

        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, privateKeyPassword)

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)

        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, SecureRandom())
        return Pair(sslContext.socketFactory, trustManagerFactory.trustManagers)
    }
}

/*
 * Loads this app's remote configuration, keeps the last answer in shared preferences and reports
 * progress through PageState. invoke starts an IO coroutine that checks connectivity, shows the
 * cached App or Loading, calls the API and passes the response to onResponse. onResponse stores
 * the new config, publishes it when the URL changed, and may enqueue a DownloadWorker update.
 * listenWork watches that work and hands the finished APK to an UpgradeActivity. Anything thrown
 * inside the coroutine goes to one handler, which decides whether an error page is shown.
 */
package com.caltato.apkbuild

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.google.gson.Gson
import com.caltato.apkbuild.bean.App
import com.caltato.apkbuild.bean.PageState
import com.caltato.apkbuild.bean.Result
import com.caltato.apkbuild.error.AppNotSupportedException
import com.caltato.apkbuild.error.NoNetworkConnectException
import com.caltato.apkbuild.error.RequestErrorException
import com.caltato.apkbuild.utils.VersionHelper
import com.caltato.apkbuild.workers.DownloadWorker
import java.io.InputStreamReader
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object UrlLoader {

    operator fun invoke(
        context: Context,
        scope: CoroutineScope
    ) {

        // Receives every exception thrown by the launched coroutine, such as
        // NoNetworkConnectException, AppNotSupportedException, or a network or Gson failure.
        val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(handlerContext: CoroutineContext, exception: Throwable) {
                Log.e("UrlLoader", "exception occurs")
                exception.printStackTrace()
                scope.launch(Dispatchers.Default) {
                    // An error is shown when no cached App is found, or whenever the cause is a
                    // missing network, even if a cache exists. Other failures leave the cached
                    // page in place.
                    if (useCache(context) == null || exception is NoNetworkConnectException) {
                        PageState.update(PageState.Error(exception))
                    }
                }
            }
        }
        scope.launch(Dispatchers.IO + errorHandler) {

            // This check runs before the cache is read, so an offline start goes straight to the
            // handler.
            if (!isNetworkAvailable(context)) {
                throw NoNetworkConnectException()
            }

            val cache = withContext(Dispatchers.Main) {
                useCache(context)
            }

            // Showing the cache first lets the page render before the request finishes.
            if (cache != null) {
                PageState.update(PageState.AppState(cache))
            } else {
                PageState.update(PageState.Loading)
            }
            val packageName = context.packageName
            // localProxy selects the v2 endpoint. The id is the package name, for example
            // ...app?id=com.caltato.apkbuild.
            val api = if (!BuildConfig.localProxy) {
                "${BuildConfig.apiHost}/api/v1/app/app?id=$packageName"
            } else {
                "${BuildConfig.apiHost}/api/v2/app/app?id=$packageName"
            }.let { URL(it) }

            val request = Request
                .Builder()
                .url(api)
                .get()
                .build()
            // execute blocks the thread, which the IO dispatcher allows. use closes the response,
            // and with it the body stream, after onResponse returns.
            okHttpClient
                .newCall(request)
                .execute()
                .use { response ->
                    onResponse(
                        context,
                        response,
                        cache,
                        scope
                    )
                }
        }
    }

    /**
     * One lazily built client is shared by every call. BODY level logs full response bodies.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor()
                .apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
            .build()
    }

    private suspend fun onResponse(
        context: Context,
        response: Response,
        cache: App?,
        scope: CoroutineScope
    ) {
        // A non-2xx status returns without throwing, so the handler is not involved and the cache
        // stays visible if one exists.
        if (!response.isSuccessful) {
            if (cache != null) {
                PageState.update(PageState.AppState(cache))
            } else {
                PageState.update(PageState.Error(RequestErrorException()))
            }
            return
        }
        val body = response.body?.byteStream()

        // A malformed body makes Gson throw, and the handler receives the exception.
        val result = Gson().fromJson(InputStreamReader(body), Result::class.java)
        val refresh = result.data
        if (refresh == null) {
            throw AppNotSupportedException()
        }
        // The config is saved before it is published, so the next start begins from it.
        cache(context, refresh.url, refresh.dns, refresh.vpn)

        if (refresh.url != cache?.url) {
            PageState.update(PageState.AppState(refresh))
        }

        // An update needs autoUpdate, a version, a download URL and a newer version according to
        // VersionHelper.
        if (!BuildConfig.autoUpdate || refresh.appVersion.isNullOrEmpty() || refresh.downloadUrl.isNullOrEmpty()
            || !VersionHelper.needUpdate(context, refresh.appVersion)
        ) {
            return
        }

        // A null result means no work was enqueued, so there is nothing to watch.
        val workRequest =
            DownloadWorker.executeAppUpdate(context, refresh) ?: return

        listenWork(context, scope, workRequest)
    }

    private fun listenWork(context: Context, scope: CoroutineScope, work: WorkRequest) {
        scope.launch {
            val manager = WorkManager.getInstance(context)
            // The flow emits on every state change and does not complete by itself. Only a
            // SUCCEEDED emission that carries both a version and an APK path goes on; a missing
            // log text becomes "Fix Bugs".
            manager.getWorkInfoByIdFlow(work.id).collect {
                if (it == null || it.state != WorkInfo.State.SUCCEEDED) {
                    return@collect
                }
                val v = it.outputData.getString(DownloadWorker.KEY_VERSION) ?: return@collect
                val vlog = it.outputData.getString(DownloadWorker.KEY_VERSION_LOG) ?: "Fix Bugs"
                val apkPath = it.outputData.getString(DownloadWorker.KEY_APK_PATH) ?: return@collect
                withContext(Dispatchers.Main) {
                    // Other context types ignore the finished download.
                    if (context is UpgradeActivity) {
                        context.upgrade(apkPath, v, vlog)
                    }
                }
            }
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = if (activeNetwork != null) {
            connectivityManager.getNetworkCapabilities(activeNetwork)
        } else {
            null
        }
        // This is true only when the active network declares INTERNET capability. It does not test
        // whether the server can be reached.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private const val SP_FILE = "_sp_c_apk_conf_"
    private const val SP_KEY_URL = "_u"
    private const val SP_KEY_VPN = "_v"
    private const val SP_KEY_DNS = "_d"

    /**
     * A missing URL falls back to the default, so a fresh install still produces an App with an
     * empty vpn list.
     */
    private fun useCache(context: Context): App? {
        val sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
        val url = sp.getString(SP_KEY_URL, "https://app.example/")
        val vpn = sp.getStringSet(SP_KEY_VPN, null)
        val dns = sp.getStringSet(SP_KEY_DNS, null)
        return if (url == null) {
            null
        } else {
            App(context.packageName, url, vpn?.toList() ?: emptyList(), dns = dns?.toList())
        }
    }


    fun getCacheUrl(context: Context): String? = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
        .getString(SP_KEY_URL, "https://app.example/")

    private fun cache(
        context: Context,
        url: String?,
        dns: List<String>?,
        vpn: List<String>,
    ) {
        // apply writes asynchronously. A null url or dns removes that key, so later reads fall
        // back to their defaults.
        context
            .getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(SP_KEY_URL, url)
            .putStringSet(SP_KEY_VPN, vpn.toSet())
            .putStringSet(SP_KEY_DNS, dns?.toSet())
            .apply()
    }
}

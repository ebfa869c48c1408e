/*
 * Base activity that drives its screen from the shared PageState flow. The flow can show a looping
 * loading image, an error screen whose button calls load(), or pass app data to the abstract
 * onApp. On first launch only, drawing is held back by a pre-draw listener until showSplash turns
 * false, and onApp first runs with a placeholder App. It also installs APKs through an
 * activity-result launcher, and it can route one host through a local proxy after probing
 * candidate addresses on port 443. Very fast repeated taps toggle logging.
 */
package com.caltato.apkbuild

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdaro.ext.Logger
import com.caltato.apkbuild.bean.PageState
import com.caltato.apkbuild.error.AppNotSupportedException
import com.caltato.apkbuild.error.NoNetworkConnectException
import com.caltato.apkbuild.error.RequestErrorException
import com.caltato.apkbuild.proxy.SimpleProxyServer
import com.caltato.apkbuild.utils.Upgrade
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply onApp, which renders an App, and load, which the retry buttons call to fetch
 * again.
 */
abstract class UpgradeActivity : AppCompatActivity() {

    private var animatable: Animatable? = null
    /**
     * Stays empty until upgrade() stores a path, which the launcher callback then reuses.
     */
    private var apkPath: String = ""
    private var lastClickTime = 0L

    private var clickCount = 0

    private lateinit var installApkLauncher: ActivityResultLauncher<Intent>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The launcher is registered in onCreate, as registration must happen before the activity
        // starts. When the launched screen returns RESULT_OK, the install is tried again with the
        // stored apkPath.
        installApkLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                Upgrade.installApk(installApkLauncher, apkPath, this)
            }
        }

        // Runs before collection starts, so the splash hold and placeholder onApp come before any
        // state from the flow.
        firstOpenCheck()

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                PageState.pageState.collect {
                    when (it) {
                        is PageState.AppState -> {
                            // The release is in its own coroutine so the 500 ms delay does not
                            // stall collection of later states.
                            lifecycleScope.launch {
                                delay(500)
                                showSplash = false
                            }
                            // Stops the loading animation before onApp replaces the content.
                            disposeLoadingView()
                            onApp(it.app)
                        }
                        PageState.Loading -> onLoading()
                        is PageState.Error -> {
                            disposeLoadingView()
                            onError(it.throwable)
                        }
                    }
                }
            }
        }

    }

    /**
     * Read by the pre-draw listener: while it is true, frames are skipped. It starts true from
     * construction, before onCreate runs.
     */
    private var showSplash = true

    open fun onLoading() {
        // Each Loading state inflates the layout again, and the drawable is kept so
        // disposeLoadingView can stop it.
        setContentView(R.layout.layout_loading)
        val img = findViewById<ImageView>(R.id.img_loading)
        val drawable = img.drawable
        if (drawable is Animatable) {
            animatable = drawable
            drawable.start()
        }
    }


    internal fun disposeLoadingView() {
        animatable?.stop()
        animatable = null
    }

    companion object {
        const val TAG = "HostAct"
        private const val SP_APP_CONFIG = "_main_app"
        private const val FIRST_OPEN = "first_open"
    }

    abstract fun onApp(app: com.caltato.apkbuild.bean.App)

    /**
     * Every case gives the same retry action; subclasses can override this to change the messages
     * or the action.
     */
    open fun onError(throwable: Throwable) {
        when (throwable) {
            is NoNetworkConnectException -> {
                showErrorView(
                    "You're Offline",
                    "Please check your internet connection and try again.",
                    "Try Again"
                ) { load() }
            }
            is SocketTimeoutException, is RequestErrorException -> {
                showErrorView(
                    "Connection Failed",
                    "Unable to connect to the server. \nPlease check your network and try again.",
                    "Try Again"
                ) { load() }
            }
            is AppNotSupportedException -> {
                showErrorView(
                    "App not supported any more",
                    "Please download the latest version",
                    "Try Again"
                ) { load() }
            }
            else -> {
                showErrorView(
                    "Error occurs",
                    "Unable to connect to the server. \nPlease check your network and try again.",
                    "Try Again"
                ) { load() }
            }
        }
    }

    abstract fun load()

    private fun firstOpenCheck() {
        val sp = getSharedPreferences(SP_APP_CONFIG, Context.MODE_PRIVATE)
        // A missing key reads as true, so a fresh install counts as a first open.
        val firstOpen = sp.getBoolean(FIRST_OPEN, true)
        if (firstOpen) {
            showSplash = true
            val content: View = findViewById(android.R.id.content)
            // Returning false from onPreDraw cancels the frame, so the window stays blank until
            // showSplash is false. The listener then removes itself and drawing resumes.
            content.viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Check if the initial data is ready.
                        return if (showSplash) {
                            // The content is not ready. Suspend.
                            false
                        } else {
                            // The content is ready; start drawing.
                            content.viewTreeObserver.removeOnPreDrawListener(this)
                            true
                        }
                    }
                }
            )
            lifecycleScope.launch {
                // A placeholder App with "about:blank" and no entries gives onApp something to
                // render behind the splash. showSplash is cleared 1.5 s later, or 0.5 s after a
                // real AppState arrives, whichever comes first.
                onApp(com.caltato.apkbuild.bean.App(this@UpgradeActivity.packageName, "about:blank", emptyList()))
                delay(1500)
                showSplash = false
            }
            // The flag is saved at once with apply(), so later launches skip the splash even if
            // this one ends early.
            sp.edit().putBoolean(FIRST_OPEN, false).apply()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.d("new intent:" + intent.data)
        (application as? App)?.updateLaunchLink(intent.data?.toString())
    }


    fun upgrade(apkPath: String, version: String, versionLog: String) {
        // Saved so the result callback can retry the same file.
        this.apkPath = apkPath
        UpdateAppDialog(this) {
            Upgrade.installApk(installApkLauncher, apkPath, this)
        }.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each activity instance owns its own proxy, and destroying it stops the server.
        proxy.stop()
    }

    fun showErrorView(
        title: String,
        msg: String,
        positiveButton: String,
        onPositiveButtonClick: () -> Unit
    ) {
        // Replaces the whole content view, so any earlier screen, including the loading image, is
        // discarded.
        setContentView(R.layout.layout_no_network)
        findViewById<TextView>(R.id.tv_title).apply {
            text = title
        }
        findViewById<TextView>(R.id.tv_msg).apply {
            text = msg
        }
        findViewById<Button>(R.id.btn_positive).apply {
            text = positiveButton
            setOnClickListener { onPositiveButtonClick() }
        }
    }


    internal val proxy = SimpleProxyServer()
    fun useLocalProxy(url: String, ipList: List<String>, onReady: () -> Unit) {
        // Used when the URL has no host part.
        val targetHost = Uri.parse(url).host ?: "webapp.example"
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The list is probed from its end. For example, ["a","b","c"] tries c, then b,
                // then a, and the first one that completes a request wins. Each failed probe can
                // wait up to its connect and read timeouts.
                val livingIP = ipList.reversed().firstOrNull { isHostReachable(it, 443) }
                // If no address answers, onReady still runs, on the main thread, with no mapping
                // added, so the caller always proceeds.
                if (livingIP == null) {
                    withContext(Dispatchers.Main) { onReady() }
                    return@withContext
                }
                proxy.addHostMapping(targetHost, livingIP)
                // The socketv4 subdomain of the host maps to the same address.
                proxy.addHostMapping("socketv4.$targetHost", livingIP)
                proxy.start {
                    // The start callback may run on any thread, so onReady is moved to the main
                    // thread.
                    lifecycleScope.launch {
                        withContext(Dispatchers.Main) {
                            onReady()
                        }
                    }
                }
            }

        }
    }

    suspend fun isHostReachable(
        host: String,
        port: Int = 443,
        timeout: Int = 3000
    ): Boolean =
        try {
            // Counts a host as reachable only if it connects, accepts a request, and lets the
            // whole response be read. Any exception, including a timeout, makes it return false.
            Socket().use { socket ->
                socket.soTimeout = timeout
                socket.connect(InetSocketAddress(host, port), timeout)

                val writer = PrintWriter(socket.getOutputStream(), true)
                writer.println("GET / HTTP/1.1")
                // The Host header stays fixed whatever host is probed.
                writer.println("Host: webapp.example")
                writer.println("Connection: close")
                writer.println()

                val input = socket.getInputStream()
                // readBytes blocks until the server closes the connection, which "Connection:
                // close" asks for. The soTimeout ends a stalled read. The text itself is
                // discarded.
                input.readBytes().toString(Charsets.UTF_8)

                writer.close()
                input.close()
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "isHostReachable:$e")
            false
        }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.actionMasked?.let {
            if (it == MotionEvent.ACTION_DOWN) {
                val currentTime = System.currentTimeMillis()
                // Taps less than 150 ms apart build a run. For example, the 21st quick tap makes
                // clickCount 21, which toggles logging, and each further quick tap toggles it
                // again.
                if (currentTime - lastClickTime < 150) {
                    // 如果两次点击的时间间隔小于150毫秒，则认为是连续点击
                    clickCount++
                } else {
                    // 如果时间间隔大于等于150毫秒，则重置计数器
                    clickCount = 1
                }
                // 更新最后一次点击时间
                lastClickTime = currentTime

                // 当连续点击次数超过20次时，切换日志开关
                if (clickCount > 20) {
                    Logger.toggle()
                }
            }
        }
        // The event is only observed here and is then passed on unchanged.
        return super.onTouchEvent(event)
    }
}

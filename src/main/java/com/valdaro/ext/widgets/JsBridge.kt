/*
 * Exposes methods to page script through @JavascriptInterface. Posted messages are logged and
 * passed to the WindowMessageListener, and its returned string goes back to the page, while
 * getMessage answers fixed keys with the advertising ID, the AppsFlyer ID or the app version. ing
 * reports whether notifications can be shown. rnp runs the notification-permission flow on the UI
 * thread and stores the page's callback ID on the listener when it is a ContentPage. A private
 * SharedPreferences flag means the prompt is shown at most once when no rationale applies; after
 * that the user is sent to settings.
 */
package com.valdaro.ext.widgets

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.appsflyer.AppsFlyerLib
import com.valdaro.ext.v2.ContentPage
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class JsBridge(private val listener: WindowMessageListener?, private val context: Context) {
    @JavascriptInterface
    fun postMessageV2(
        key: String?,
        message: String?,
        msgId: String?,
        callbackMethodName: String?
    ): String? {
        Log.d(NAME, "v2->${key} : ${message}")
        // With no listener the page receives null; postMessage below takes the same route with a
        // null message ID and callback name.
        return listener?.onMessage(key, message, msgId, callbackMethodName)
    }

    @JavascriptInterface
    fun postMessage(key: String?, message: String?): String? {
        Log.d(NAME, "v1->${key} : ${message}")
        return listener?.onMessage(key, message, null, null)
    }

    @JavascriptInterface
    fun getMessage(key: String?): String? {
        // Unknown keys return an empty string, and a failed version lookup returns "-".
        return when (key) {
            KEY_GAID -> {
                // getAdvertisingIdInfo blocks and must not run on the main thread; bridge calls
                // arrive on the WebView's own background thread, so it can run here.
                AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext).id
            }

            KEY_AF_ID -> {
                AppsFlyerLib.getInstance().getAppsFlyerUID(context)
            }

            "version" -> {
                try {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                } catch (ignore: Exception) {
                    "-"
                }
            }

            else -> {
                ""
            }
        }
    }

    @JavascriptInterface
    fun ing(): Boolean {
        // From API 33 showing notifications needs the POST_NOTIFICATIONS runtime permission; on
        // older versions only the user's app-level notification toggle applies.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    @JavascriptInterface
    fun rnp(callbackId: String?) {
        Log.d(NAME, "rnp: ${callbackId}")
        // Permission requests and settings screens need an Activity, so with any other context the
        // call does nothing; the work is moved to the UI thread because bridge calls come in on a
        // background thread.
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            if (listener is ContentPage) {
                // toLongOrNull stores null for a missing or non-numeric ID, for example "abc".
                listener.requestNotificationCallbackId = callbackId?.toLongOrNull()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Makes sure a channel exists before the permission is checked and requested.
                createNotificationChannelIfNeed(activity)
                val hasPermission = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (!hasPermission) {
                    // A true rationale means the user has denied once but not permanently, so the
                    // system prompt can be shown again.
                    val shouldShowRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
                    if (shouldShowRequestPermission) {
                        // Request code 1024 identifies this request in the activity's
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            1024
                        )
                    } else {
                        // The rationale check is false both before the first request and after a
                        // permanent denial; the stored flag tells these apart, so the first case
                        // asks and later cases open settings.
                        val sp = activity.getSharedPreferences("notice_perm_prefs", Context.MODE_PRIVATE)
                        val hasRequest = sp.getBoolean("has_requested", false)
                        if (!hasRequest) {
                            sp.edit().apply {
                                putBoolean("has_requested", true)
                                // apply writes the flag in the background; the in-memory value is
                                // updated at once.
                                apply()
                            }
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                1024
                            )
                        } else {
                            jumpToNotificationSettings(activity)
                        }
                    }
                }
            } else {
                // Below API 33 there is no runtime permission to request, so a disabled toggle can
                // only be changed in settings.
                val notificationManager =
                    activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (!notificationManager.areNotificationsEnabled()) {
                    jumpToNotificationSettings(activity)
                }
            }
        }
    }

    private fun createNotificationChannelIfNeed(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var notificationChannel =
            notificationManager.getNotificationChannel("default_notification_channel")
        // getNotificationChannel returns null when no channel with that ID exists, so the channel
        // is created only once.
        if (notificationChannel == null) {
            notificationChannel = NotificationChannel(
                "default_notification_channel",
                "New Message",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Opens this app's notification settings and, if that screen cannot be started, falls back to
     * the general settings screen using the same intent.
     */
    private fun jumpToNotificationSettings(activity: Activity) {
        val intent = Intent()
        try {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            activity.startActivity(intent)
        } catch (e: Exception) {
            intent.action = Settings.ACTION_SETTINGS
            activity.startActivity(intent)
        }
    }

    companion object {
        /**
         * NAME is the log tag; the two keys are the values getMessage matches.
         */
        const val NAME = "f_jsBridge"
        const val KEY_AF_ID = "appsflyer_id"
        const val KEY_GAID = "advertising_id"
    }
}

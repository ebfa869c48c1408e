package com.valdaro.ext

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.Keep
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

@Keep
interface Event {

    fun log(context: Context, name: String, params: Map<String, *>? = null)

    @Keep
    object Normal: Event {
        override fun log(context: Context, name: String, params: Map<String, *>?) {
            // This is an unchecked cast, and null params pass through unchanged.
            AppsFlyerLib.getInstance().logEvent(context, name, params as Map<String, Any>?)
        }
    }

    @Keep
    class NormalWithListener(val afRequestListener: AppsFlyerRequestListener): Event {
        override fun log(context: Context, name: String, params: Map<String, *>?) {
            AppsFlyerLib.getInstance().logEvent(context, name, params as Map<String, Any>?, afRequestListener)
        }
    }

    @Keep
    object GoogleEvent: Event {

        var isGoogle: Boolean = false

        override fun log(context: Context, name: String, params: Map<String, *>?) {
            // isGoogle stays false until onAfInitialized or initFromSP sets it, so earlier events
            // are dropped.
            if (!isGoogle) return
            val firebaseApps = FirebaseApp.getApps(context)
            // Without an initialized FirebaseApp, FirebaseAnalytics cannot be obtained, so this
            // returns quietly.
            if (firebaseApps.isEmpty()) return // skipping log
            // Failures are only logged and never rethrown to the caller.
            try {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                firebaseAnalytics.logEvent(name, params.toBundle())
                Log.d("GoogleEvent", "Firebase log success")
            } catch (ex: Exception) {
                Log.e("GoogleEvent", "Firebase log failed: ${ex.message}")
            }
        }

        @Keep
        fun onAfInitialized(afApp: AFApp, mediaSource: String) {
            // The match is a case-insensitive substring "google". Other sources neither clear
            // isGoogle nor write anything.
            if (isGoogleMediaSource(mediaSource)){
                isGoogle = true
                mediaSource.apply {
                    afApp.getSharedPreferences(afApp.conf.afSPName, Context.MODE_PRIVATE).apply {
                        edit().apply {
                            putString("media_source", mediaSource)
                            // apply() writes asynchronously. The value is what initFromSP reads
                            // back on a later start.
                            apply()
                        }
                    }
                }
            }
        }

        private fun isGoogleMediaSource(mediaSource: String?) =
            mediaSource?.lowercase()?.contains("google") == true

        fun initFromSP(afApp: AFApp) {
            afApp.getSharedPreferences(afApp.conf.afSPName, Context.MODE_PRIVATE)?.apply {
                val mediaSrc = getString("media_source", null)
                // A missing key gives null, which evaluates to false.
                isGoogle = isGoogleMediaSource(mediaSrc)
            }
        }
    }

}

// Converts event params into a Firebase Bundle, keeping primitive types where possible
private fun Map<String, *>?.toBundle(): Bundle? {
    if (this == null) return null
    val bundle = Bundle()
    for ((key, value) in this) {
        when (value) {
            // Null values are skipped, so the key is absent from the Bundle.
            null -> {}
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
    return bundle
}

/*
 * Sends named events either to AppsFlyer (Normal, NormalWithListener) or to Firebase
 * (GoogleEvent). GoogleEvent logs only while its process-wide isGoogle flag is set. That flag is
 * set by onAfInitialized when the media source mentions "google", and it is saved in AFApp's
 * preferences so that initFromSP can restore it on a later launch. For Firebase, parameter maps
 * are turned into Bundles by three helpers that share one type table and call each other for
 * nested maps, lists and arrays.
 */
package com.valdaro.ext

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.annotation.Keep
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.Serializable

@Keep
interface Event {

    fun log(context: Context, name: String, params: Map<String, *>? = null)

    @Keep
    object Normal: Event {
        override fun log(context: Context, name: String, params: Map<String, *>?) {
            // Unchecked cast: values are not inspected, and null params stays null.
            AppsFlyerLib.getInstance().logEvent(context, name, params as Map<String, Any>?)
        }
    }

    @Keep
    class NormalWithListener(val afRequestListener: AppsFlyerRequestListener): Event {
        override fun log(context: Context, name: String, params: Map<String, *>?) {
            // Same as Normal, but AppsFlyer reports the request outcome to the supplied listener.
            AppsFlyerLib.getInstance().logEvent(context, name, params as Map<String, Any>?, afRequestListener)
        }
    }

    @Keep
    object GoogleEvent: Event {

        /**
         * Starts false in every process, so Firebase logging stays off until onAfInitialized or
         * initFromSP sets it.
         */
        var isGoogle: Boolean = false

        override fun log(context: Context, name: String, params: Map<String, *>?) {
            // The flag is checked first, then whether any FirebaseApp exists, so getInstance is
            // never reached without one. Failures are logged, not rethrown.
            if (!isGoogle) return
            val firebaseApps = FirebaseApp.getApps(context)
            if (firebaseApps.isEmpty()) return // skipping log
            try {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                // params resolves to the Map extension below, so null params gives a null Bundle.
                firebaseAnalytics.logEvent(name, params.toBundle())
                Log.d("GoogleEvent", "Firebase log success")
            } catch (ex: Exception) {
                Log.e("GoogleEvent", "Firebase log failed: ${ex.message}")
            }
        }

        @Keep
        fun onAfInitialized(afApp: AFApp, mediaSource: String) {
            // Matching ignores case: "googleadwords_int" matches and "Facebook Ads" does not. A
            // non-matching source leaves both the flag and the stored value unchanged.
            if (isGoogleMediaSource(mediaSource)){
                isGoogle = true
                afApp.getSharedPreferences(afApp.conf.afSPName, Context.MODE_PRIVATE).apply {
                    edit().apply {
                        putString("media_source", mediaSource)
                        // Asynchronous write; the in-memory preferences update at once.
                        apply()
                    }
                }
            }
        }

        private fun isGoogleMediaSource(mediaSource: String?) =
            mediaSource?.lowercase()?.contains("google") == true

        /**
         * A missing key reads as null, which gives false and overwrites any earlier true in this
         * process.
         */
        fun initFromSP(afApp: AFApp) {
            afApp.getSharedPreferences(afApp.conf.afSPName, Context.MODE_PRIVATE).apply {
                val mediaSrc = getString("media_source", null)
                isGoogle = isGoogleMediaSource(mediaSrc)
            }
        }
    }

}

// Each element is stored under its index as the key.
private fun List<*>.toBundle(): Bundle {
    // Keys are indices as text: listOf("a", 3) gives "0"→"a" and "1"→3 as an Int. Unsupported
    // values are logged and their key is left out.
    val bundle = Bundle()
    this.forEachIndexed { index, value ->
        val key = index.toString()
        // Branch order matters. Bundle comes before Parcelable, and Map, List, String and the
        // arrays come before Serializable, so an ArrayList becomes a nested Bundle rather than a
        // serialized value. null is stored so the key still exists.
        when (value) {
            null -> bundle.putString(key, null)
            is Bundle -> bundle.putBundle(key, value)
            is Map<*, *> -> bundle.putBundle(key, mapToBundle(value))
            is List<*> -> bundle.putBundle(key, value.toBundle())
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is Short -> bundle.putShort(key, value)
            is ByteArray -> bundle.putByteArray(key, value)
            is CharArray -> bundle.putCharArray(key, value)
            is ShortArray -> bundle.putShortArray(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is FloatArray -> bundle.putFloatArray(key, value)
            is DoubleArray -> bundle.putDoubleArray(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is Array<*> -> bundle.putBundle(key, value.toBundle())
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> Log.w("Map2Bundle", "Unsupported type: ${value.javaClass}")
        }
    }
    return bundle
}
/**
 * Object arrays go through the List path, so they get the same index keys.
 */
private fun Array<*>.toBundle(): Bundle {
    return this.toList().toBundle()
}

/**
 * Keys are made with toString, so a null key becomes "null". Keys that collide, such as 1 and "1",
 * leave the later value.
 */
private fun mapToBundle(map: Map<*, *>): Bundle {
    val bundle = Bundle()
    for ((key, value) in map) {
        val keyStr = key.toString()
        when (value) {
            null -> bundle.putString(keyStr, null)
            is Bundle -> bundle.putBundle(keyStr, value)
            is Map<*, *> -> bundle.putBundle(keyStr, mapToBundle(value))
            is List<*> -> bundle.putBundle(keyStr, value.toBundle())
            is String -> bundle.putString(keyStr, value)
            is Int -> bundle.putInt(keyStr, value)
            is Long -> bundle.putLong(keyStr, value)
            is Double -> bundle.putDouble(keyStr, value)
            is Float -> bundle.putFloat(keyStr, value)
            is Boolean -> bundle.putBoolean(keyStr, value)
            is Byte -> bundle.putByte(keyStr, value)
            is Char -> bundle.putChar(keyStr, value)
            is Short -> bundle.putShort(keyStr, value)
            is ByteArray -> bundle.putByteArray(keyStr, value)
            is CharArray -> bundle.putCharArray(keyStr, value)
            is ShortArray -> bundle.putShortArray(keyStr, value)
            is IntArray -> bundle.putIntArray(keyStr, value)
            is LongArray -> bundle.putLongArray(keyStr, value)
            is FloatArray -> bundle.putFloatArray(keyStr, value)
            is DoubleArray -> bundle.putDoubleArray(keyStr, value)
            is BooleanArray -> bundle.putBooleanArray(keyStr, value)
            is Array<*> -> bundle.putBundle(keyStr, value.toBundle())
            is Parcelable -> bundle.putParcelable(keyStr, value)
            is Serializable -> bundle.putSerializable(keyStr, value)
            else -> Log.w("Map2Bundle", "Unsupported type: ${value.javaClass}")
        }
    }
    return bundle
}


private fun Map<String, Any?>?.toBundle(): Bundle? {
    // A null map gives a null Bundle, which is passed to Firebase as no parameters.
    this ?: return null
    val bundle = Bundle()
    for ((key, value) in this) {
        // Same type table as the other two helpers, but String keys are used unchanged.
        when (value) {
            null -> bundle.putString(key, null)
            is Bundle -> bundle.putBundle(key, value)
            is Map<*, *> -> bundle.putBundle(key, mapToBundle(value))
            is List<*> -> bundle.putBundle(key, value.toBundle())
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is Short -> bundle.putShort(key, value)
            is ByteArray -> bundle.putByteArray(key, value)
            is CharArray -> bundle.putCharArray(key, value)
            is ShortArray -> bundle.putShortArray(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is FloatArray -> bundle.putFloatArray(key, value)
            is DoubleArray -> bundle.putDoubleArray(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is Array<*> -> bundle.putBundle(key, value.toBundle())
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> Log.w("Map2Bundle", "Unsupported type: ${value.javaClass}")
        }
    }
    return bundle
}

/*
 * Collects device and install details in two shapes: a positional JSONArray from an instance, and
 * a keyed JSONObject from the companion's info(). The constructor reads the model, carrier name
 * and country code at once. The device id and emulator flag are lazy, so they are first computed
 * when toJson or getUuidPub needs them. info() builds every value again on each call, including a
 * fresh MediaDrm id, and it needs the application context to be an AFApp.
 */
package com.valdaro.ext

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.Keep
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@Keep
class Device(context: Context) {

    private val model: String = "${Build.BRAND} ${Build.MODEL}"
    /**
     * Read once, at construction. When it is empty, runOnEmulator falls through to the Build
     * heuristics.
     */
    private val operator: String = operatorName(context)
    /**
     * Always true; it takes index 0 of the array built by toJson.
     */
    private val af: Boolean = true
    /**
     * Network country first, then SIM country, uppercased; "us" becomes "US", and the value is
     * empty when neither source reports a country.
     */
    private val iso2 = isoCode(context)

    /**
     * Lazy, so MediaDrm is opened only on first use, and this instance then returns the same
     * string every time.
     */
    private val uuid: String by lazy {
        Companion.uuid()
    }

    /**
     * Any non-empty carrier name gives false without checking Build fields; only an empty name
     * runs isEmulator.
     */
    private val runOnEmulator: Boolean by lazy {
        if(operator.isNotEmpty()){
            false
        } else {
            isEmulator()
        }
    }
    /**
     * A getter, so it reflects the locale when toJson runs, not when the object was built.
     */
    private val lang: String
        get() = Locale.getDefault().language

    private fun operatorName(context: Context): String {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return manager.networkOperatorName
    }

    private fun isoCode(context: Context): String {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var country: String = manager.networkCountryIso
        if (country.isEmpty()) {
            country = manager.simCountryIso
        }
        return country.uppercase()
    }

    fun getUuidPub(): String {
        return uuid
    }

    /**
     * && binds tighter than ||, so each "!= samsung" guard applies only to its own clause. The
     * goldfish, ranchu and empty-serial clauses match Samsung builds too. The QC_Reference_Phone
     * clause also excludes Xiaomi, ignoring case. Any single matching clause makes the result
     * true.
     */
    private fun isEmulator(): Boolean {
        return ((Build.MANUFACTURER == "Google" && Build.BRAND == "google" &&
                ((Build.FINGERPRINT.startsWith("google/sdk_gphone_") &&
                        Build.FINGERPRINT.endsWith(":user/release-keys")
                        && Build.PRODUCT.startsWith("sdk_gphone_")
                        && Build.MODEL.startsWith("sdk_gphone_"))
                        //alternative
                        || (Build.FINGERPRINT.startsWith("google/sdk_gphone64_")
                        && (Build.FINGERPRINT.endsWith(":userdebug/dev-keys") || Build.FINGERPRINT.endsWith(":user/release-keys"))
                        && Build.PRODUCT.startsWith("sdk_gphone64_")
                        && Build.MODEL.startsWith("sdk_gphone64_"))))
                || Build.FINGERPRINT.startsWith("generic") && Build.MANUFACTURER != "samsung"
                || Build.FINGERPRINT.startsWith("unknown") && Build.MANUFACTURER != "samsung"
                || Build.MODEL.contains("google_sdk") && Build.MANUFACTURER != "samsung"
                || Build.MODEL.contains("Emulator") && Build.MANUFACTURER != "samsung"
                || Build.MODEL.contains("Android SDK built for x86") && Build.MANUFACTURER != "samsung"
                || "QC_Reference_Phone" == Build.BOARD && !Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
                && Build.MANUFACTURER != "samsung"
                || Build.MANUFACTURER.contains("Genymotion") && Build.MANUFACTURER != "samsung"
                || Build.HOST.startsWith("Build") && Build.MANUFACTURER != "samsung"
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) && Build.MANUFACTURER != "samsung"
                || "google_sdk" == Build.PRODUCT && Build.MANUFACTURER != "samsung"
                || Build.HARDWARE == "goldfish"
                || Build.HARDWARE == "ranchu"
                || (Build.SERIAL == null || Build.SERIAL.isEmpty())
                )
    }

    /**
     * No keys are written, so position carries the meaning: 0 af, 1 runOnEmulator, 2 uuid, 3
     * model, 4 lang, 5 operator, 6 iso2. Reordering these puts changes what each index means.
     */
    fun toJson(): JSONArray {
        val array = JSONArray()
        array.put(af)
        array.put(runOnEmulator)
        array.put(uuid)
        array.put(model)
        array.put(lang)
        array.put(operator)
        array.put(iso2)
        return array
    }

    /**
     * Compact JSON text, e.g. [true,false,"0aff…","google Pixel 7","en","",""].
     */
    fun encode(): String {
        return toJson().toString()
    }


    companion object {
        /**
         * The AFApp cast throws ClassCastException for any other application class. getPackageInfo
         * here is not caught, unlike in getAppInstallTime. A null versionName becomes the text
         * "null" through the template.
         */
        @SuppressLint("HardwareIds")
        fun info(context: Context): JSONObject {
            val app = context.applicationContext as AFApp

            val json = JSONObject()
            json.put("packageName", context.packageName)
            json.put("appVersion", "${context.packageManager.getPackageInfo(context.packageName, 0).versionName}")
            json.put("launch_url",app.launchUrl)
            json.put("launch_link",app.launchLink)

            json.put("deviceId", uuid())
            json.put("deviceBrand", Build.BRAND)
            json.put("deviceModel", Build.MODEL)
            json.put("deviceLan", Locale.getDefault().language)
            json.put("osType", "Android")
            json.put("systemTimeZone", getFormattedTimeZone())
            json.put("osVersion", Build.VERSION.RELEASE)
            json.put("networkType", getNetworkType(context))
            json.put("carrier", getCarrierName(context))
            json.put("push_id",app.pushId)
            json.put("appId",app.onesignalId)
            json.put("firstInstallTime",getAppInstallTime(context))
            json.put("feature","tradeview")

            return json
        }

        /**
         * If the package lookup fails, the current time is used, so the result is never empty. It
         * is formatted in the default time zone and locale.
         */
        fun getAppInstallTime(context: Context): String {
            val installTime: Long = try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.firstInstallTime
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                System.currentTimeMillis()
            }
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return dateFormat.format(Date(installTime))
        }

        /**
         * Get device System TimeZone
         * @return  for example: "GMT-8"
         */
        fun getFormattedTimeZone(): String {
            // rawOffset leaves out daylight saving, and integer division truncates toward zero. So
            // +5:30 (19,800,000 ms) gives "GMT+5", and -3:30 gives "GMT-3".
            val timeZoneRawOffsetMills = TimeZone.getDefault().rawOffset
            val timeZoneRawOffsetHours = timeZoneRawOffsetMills / 1000 / 60 / 60

            return "GMT" + (if (timeZoneRawOffsetHours >= 0) "+" else "-") + Math.abs(timeZoneRawOffsetHours)
        }

        private fun getNetworkType(context: Context): String {
            return getNetworkTypeOn23(context)
        }

        /**
         * A null active network gives null capabilities and so "Offline", as does any transport
         * other than the three checked. Wi-Fi is tested first, so a network reporting both Wi-Fi
         * and VPN reads as "WiFi".
         */
        fun getNetworkTypeOn23(context: Context): String {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            return when{
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)==true -> "Mobile Data"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
                else -> "Offline"
            }
        }

        /**
         * Any exception from the lookup falls through to the fixed text below; the elvis covers a
         * null platform value.
         */
        fun getCarrierName(context: Context): String {
            try {
                return (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName ?: ""
            } catch (e: Exception) {
                //nothing just return permission not granted
            }
            return "permission not granted"
        }

        // Widevine DRM scheme id
        fun uuid(): String {
            // If the constructor throws, the exception reaches the caller, because it sits outside
            // the try. The finally block releases the DRM object even when reading the property
            // fails.
            val drm = MediaDrm(UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L))
            try {
                return drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID).toHex()
            } finally {
                @Suppress("DEPRECATION")
                drm.release()
            }
        }

        /**
         * Each byte becomes two lowercase hex digits, and negative bytes are formatted unsigned,
         * so bytes 0x0A and -1 give "0aff".
         */
        private fun ByteArray.toHex(): String = joinToString(separator = "") { eachByte ->
            "%02x".format(eachByte)
        }
    }
}

package com.valdaro.ext

import android.app.Application
import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.google.firebase.FirebaseApp
import com.valdaro.ext.v2.WebviewFactory
import org.json.JSONObject

/**
 * The library's Application base: starts logging, attribution, Firebase, events, the WebView pool and the
 * bundled page cache, and keeps the launch data that the page reads.
 */
abstract class AFApp : Application() {

    abstract val conf: Conf

    var launchUrl: String? = null
    var launchLink: String? = null
    var deeplinkParams: String? = null
    var pushId: String? = null
    var onesignalId: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        Logger.initLogger(TAG, conf.debug)
        AppsFlyerLib.getInstance().init(conf.afKey, AFListener(this) { organic ->
            getSharedPreferences(conf.afSPName, Context.MODE_PRIVATE).edit()
                .putBoolean(conf.afStatusKey, organic).apply()
        }, this)
        AppsFlyerLib.getInstance().start(this)
        // From the google-services settings, as FirebaseInitProvider would.
        FirebaseApp.initializeApp(this)
        Event.GoogleEvent.initFromSP(this)
        WebviewFactory.preInit(this)
        AssetsCacheHelper.initAssetCache(this)
        DurationTool.start()
    }

    /**
     * Keeps the conversion data as one JSON object where PageClient reads it, and hands the media
     * source on to GoogleEvent.
     */
    fun saveAttrs(attrs: Map<String, Any>?) {
        attrs ?: return
        getSharedPreferences(conf.afSPName, Context.MODE_PRIVATE).edit()
            .putString(KEY_CONVERSION, JSONObject(attrs).toString()).apply()
        (attrs["media_source"] as? String)?.let { Event.GoogleEvent.onAfInitialized(this, it) }
    }

    fun onUid(uid: String?) {
        AppsFlyerLib.getInstance().setCustomerUserId(uid)
    }

    companion object {
        private const val TAG = "AFApp"
        internal const val KEY_CONVERSION = "_af_conv_"
        lateinit var instance: AFApp
    }
}

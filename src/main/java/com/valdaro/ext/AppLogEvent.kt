/*
 * Sends each event with the same name and params to both of Event's GoogleEvent and Normal sinks.
 * logWithoutFirebase reaches only Normal. The listener overload replaces Normal with
 * NormalWithListener so that the caller gets the request callback.
 */
package com.valdaro.ext

import android.content.Context
import com.appsflyer.attribution.AppsFlyerRequestListener

/**
 * log全部事件
 */
object AppLogEvent : Event {

    override fun log(context: Context, name: String, params: Map<String, Any?>?) {
        Event.GoogleEvent.log(context, name, params)
        Event.Normal.log(context, name, params)
    }

    fun logWithoutFirebase(context: Context, name: String, params: Map<String, Any?>?) {
        Event.Normal.log(context, name, params)
    }

    fun log(context: Context, name: String, params: Map<String, Any?>?,
        afRequestListener: AppsFlyerRequestListener
    ) {
        Event.GoogleEvent.log(context, name, params)
        // A new wrapper is built on every call, so each listener is tied to just this one event.
        Event.NormalWithListener(afRequestListener).log(context, name, params)
    }
}

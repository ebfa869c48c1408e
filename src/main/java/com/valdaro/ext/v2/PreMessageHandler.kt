/*
 * Holds global, replaceable hooks and turns event messages from a web page into calls to
 * AppLogEvent.log. The three nullable listener fields are shared state: each register call
 * overwrites the previous value, and the unregister calls or a null argument clear it. logEvent
 * parses an optional JSON object string into nested Kotlin maps and lists through parseJson,
 * parseJsonArray and parseValue before logging. The second logEvent overload also reports success
 * or failure back into the page by running a JavaScript callback on the main dispatcher.
 */
package com.valdaro.ext.v2

import android.content.Context
import android.util.Log
import android.webkit.WebView
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.valdaro.ext.AppLogEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object PreMessageHandler{

    /**
     * Only one handler of each kind is held at a time, so a later registration replaces an earlier
     * one.
     */
    internal var preMessageHandler: OnMessageListener? = null
    internal var onBackPressHandler: OnBackPressHandler? = null
    internal var webviewClientListener: WebviewClientListener? = null

    fun registerPreMessageHandler(onMessageListener: OnMessageListener) {
        this.preMessageHandler = onMessageListener
    }

    /**
     * Wraps the lambda in an OnMessageListener, so it shares the single-handler slot with the
     * interface overload.
     */
    fun registerPreMessageHandler(action: (context: Context, key: String, value: String?) -> String) {
        registerPreMessageHandler(object : OnMessageListener {
            override fun onMessage(context: Context, key: String, message: String?): String {
                return action.invoke(context, key, message)
            }
        })
    }

    fun registerOnBackHandler(onBackPressHandler: OnBackPressHandler) {
        this.onBackPressHandler = onBackPressHandler
    }

    fun registerOnBackHandler(action: (url: String?) -> Boolean) {
        registerOnBackHandler(object : OnBackPressHandler {
            override fun onBackPress(url: String?): Boolean {
                return action.invoke(url)
            }
        })
    }

    fun unregisterPreMessageHandler() {
        preMessageHandler = null
    }

    fun unregisterOnBackHandler() {
        onBackPressHandler = null
    }

    /**
     * A message of "{\"a\":[1,{\"b\":2}]}" becomes params {a=[1, {b=2}]}, while null or
     * "undefined" leaves params null; malformed JSON or a top-level array makes JSONObject throw
     * JSONException to the caller.
     */
    fun logEvent(context: Context, key: String, message: String?) {
        Log.d("Event", "$key,$message")
        var parameters: Map<String, Any?>? = null
        if (message != null && message != "undefined") {
            val jsonObject = JSONObject(message.trim())
            parameters = parseJson(jsonObject)
        }
        AppLogEvent.log(
            context = context,
            name = key,
            params = parameters,
        )
    }

    /**
     * The page must define window.<callbackMethodName> to learn the outcome; the && guard skips
     * the call when it is absent.
     */
    fun logEvent(
        context: Context,
        key: String,
        message: String?,
        scope: CoroutineScope,
        webview: WebView,
        msgId: String,
        callbackMethodName: String,
    ) {
        var parameters: Map<String, Any?>? = null
        if (message != null && message != "undefined") {
            val jsonObject = JSONObject(message.trim())
            parameters = parseJson(jsonObject)
        }
        AppLogEvent.log(
            context = context,
            name = key,
            params = parameters,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    // evaluateJavascript must run on the main thread, and the listener may be
                    // invoked on another one.
                    scope.launch(Dispatchers.Main) {
                        webview.evaluateJavascript(
                            """
                        window.$callbackMethodName && window.$callbackMethodName("$msgId",true);
                    """.trimIndent()
                        ) { }
                    }
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    scope.launch(Dispatchers.Main) {
                        // With msgId "7", errorCode 40 and message "bad", the page runs
                        // callback("7",false,40,"bad"); JSONObject.quote escapes quotes and
                        // backslashes in the message text.
                        webview.evaluateJavascript(
                            """
                        window.$callbackMethodName && window.$callbackMethodName("$msgId",false,$errorCode,${JSONObject.quote(errorMessage)});
                    """.trimIndent()
                        ) { }
                    }
                }
            }
        )
    }

    /**
     * Keys are copied in the iterator order of JSONObject, and nested values are converted
     * recursively.
     */
    private fun parseJson(jsonObject: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key)
            map[key] = parseValue(value)
        }
        return map
    }

    private fun parseJsonArray(jsonArray: JSONArray): MutableList<Any?> {
        val list = mutableListOf<Any?>()
        for (i in 0 until jsonArray.length()) {
            val value = jsonArray.get(i)
            list.add(parseValue(value))
        }
        return list
    }

    /**
     * Scalars pass through unchanged, including the JSONObject.NULL sentinel, which stays a
     * non-null object rather than Kotlin null.
     */
    private fun parseValue(any: Any): Any? {
        return if (any is JSONObject) parseJson(any)
        else if (any is JSONArray) parseJsonArray(any)
        else any
    }

    /**
     * Accepts null, which clears the listener.
     */
    fun registerWebviewClientListener(listener: WebviewClientListener?) {
        this.webviewClientListener = listener
    }

    /**
     * Does nothing when no listener is registered.
     */
    fun onPageStarted(url: String?) {
        webviewClientListener?.onPageStarted(url)
    }

    fun onPageFinished(url: String?) {
        webviewClientListener?.onPageFinished(url)
    }

    interface OnMessageListener {
        fun onMessage(context: Context, key: String, message: String?): String
    }

    interface OnBackPressHandler {
        fun onBackPress(url: String?): Boolean
    }

    interface WebviewClientListener {
        fun onPageStarted(url: String?)
        fun onPageFinished(url: String?)
    }
}

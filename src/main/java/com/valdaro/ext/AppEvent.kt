package com.valdaro.ext

/**
 * Logs the main page's open result with its url and message.
 */
fun AppEvent(url: String, name: String, message: String) {
    AppLogEvent.log(AFApp.instance, name, mapOf("url" to url, "message" to message))
}

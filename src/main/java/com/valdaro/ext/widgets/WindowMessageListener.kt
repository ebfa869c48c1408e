/*
 * Receives messages posted from page script; the returned string goes back to the page.
 */
package com.valdaro.ext.widgets

interface WindowMessageListener {
    fun onMessage(key: String?, message: String?, msgId: String?, callbackMethodName: String?): String?
}

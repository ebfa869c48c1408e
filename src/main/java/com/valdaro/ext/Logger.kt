/*
 * A global logger that can be switched on or off. It writes each message under one shared tag (or
 * a custom tag for debug messages). It then logs one stack frame, found by scanning the current
 * thread's stack for the logging method's own name.
 */
package com.valdaro.ext

import android.util.Log
import kotlin.reflect.KFunction

object Logger {
    private var tag = "Logger"
    private var showLog = true

    fun initLogger(tag: String, showLog: Boolean) {
        Logger.tag = tag
        Logger.showLog = showLog
    }

    fun toggle() {
        showLog = !showLog
    }

    fun d(any: Any?, customTag: String? = null) {
        if (showLog) {
            Log.d(customTag ?: tag, any.toString())
            printStacktrace(Logger::d)
        }
    }

    fun e(any: Any?) {
        if (showLog) {
            Log.e(tag, any.toString())
            printStacktrace(Logger::e)
        }

    }

    private fun printStacktrace(method: KFunction<*>) {
        val stacktrace = Thread.currentThread().stackTrace
        val methodName = method.name
        var index = 0
        // The scan gives up silently once the index passes 6. A match too near the end of the
        // stack is skipped, so that index+2 stays in range.
        while (
            stacktrace[index].methodName != methodName || index >= stacktrace.size - 2
        ) {
            if (++index > 6) return
        }
        // Logs the frame two positions below the matched logging method.
        Log.d(tag, "\tAt\t${stacktrace[index+2]}")
    }
}

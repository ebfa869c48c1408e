/*
 * Logs milliseconds elapsed since the last start() under one tag; the state is process-wide, so
 * overlapping timings share one start time.
 */
package com.valdaro.ext

import android.util.Log
import androidx.annotation.Keep

@Keep
object DurationTool {
    private const val TAG = "DurationTool"
    private var time = 0L
    private var isEnded = false
    fun start(){
        isEnded = false
        time = System.currentTimeMillis()
    }
    fun end(tag: String = ""){
        isEnded = true
        Log.d(TAG,"$tag: use time ${System.currentTimeMillis() - time}")
    }

    fun log(msg: String){
        Log.d(TAG,"$msg at ${System.currentTimeMillis() - time}")
    }
}

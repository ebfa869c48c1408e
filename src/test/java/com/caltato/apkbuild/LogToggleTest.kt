/*
 * Checks a hidden logging switch in MainActivity: more than twenty quick touch-downs flip it, and
 * a pause restarts the count. logging() probes the switch by clearing Robolectric's log, writing
 * one debug line through Logger and checking whether that line was recorded.
 */
package com.caltato.apkbuild

import android.view.MotionEvent
import com.valdaro.ext.Logger
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogToggleTest {

    @Test
    fun moreThanTwentyQuickTapsToggleLoggingAndASlowTapCountsAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun tap(times: Int) = repeat(times) {
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        }
        fun logging(): Boolean {
            ShadowLog.clear()
            Logger.d("probe")
            return ShadowLog.getLogs().any { it.msg == "probe" }
        }
        assertTrue(logging())
        // Exactly twenty taps leave logging on. The 21st tap below is the one that turns it off.
        tap(20)
        assertTrue(logging())
        tap(1)
        assertFalse(logging())
        // After the 200 ms pause the count starts over. The 19 taps that follow do not flip the
        // switch, and the 2 after them make 21, which turns logging back on.
        Thread.sleep(200)
        tap(19)
        assertFalse(logging())
        tap(2)
        assertTrue(logging())
    }
}

package com.caltato.apkbuild

import android.widget.Button
import android.widget.TextView
import com.valdaro.ext.v2.ContentPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start: runs the app in Robolectric, its host, on a device that is online, against
 * the config API that -Dapi.host names, and prints what the screen shows. The default test run
 * skips it (its name is no test's).
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        online()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 5000
        waitUntil { System.currentTimeMillis() > end }
        val title = activity.findViewById<TextView>(R.id.tv_title)
        val page = activity.supportFragmentManager.fragments.filterIsInstance<ContentPage>().lastOrNull()
        println(
            when {
                title != null -> "Screen: error \"${title.text}\" / \"${activity.findViewById<TextView>(R.id.tv_msg).text}\" / button \"${activity.findViewById<Button>(R.id.btn_positive).text}\""
                activity.findViewById<android.view.View>(R.id.img_loading) != null -> "Screen: loading"
                page?.view != null -> "Screen: page ${shadowOf(page.webview).lastLoadedUrl}"
                else -> "Screen: empty"
            }
        )
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog: ${it.javaClass.simpleName}") }
        println("Cached url: ${UrlLoader.getCacheUrl(activity)}")
    }
}

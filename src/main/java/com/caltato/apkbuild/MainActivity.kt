/*
 * Shows the app's web page. Creating the activity starts a config load, and onApp puts the
 * config's url into a ContentPage fragment. It goes through useLocalProxy first when the build
 * sets local proxy and the config lists vpn addresses. onError drops that page before the base
 * class handles the error.
 */
package com.caltato.apkbuild

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.valdaro.ext.HostHolder
import com.valdaro.ext.Reporter
import com.valdaro.ext.v2.ContentPage

class MainActivity : UpgradeActivity() {

    private val reporter by lazy { Reporter(lifecycleScope) }

    // The page that showPage placed, taken away when an error screen replaces the content.
    private var page: ContentPage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        load()
    }

    override fun load() {
        UrlLoader(this, lifecycleScope)
    }

    override fun onApp(app: com.caltato.apkbuild.bean.App) {
        if (BuildConfig.localProxy && app.vpn.isNotEmpty()) {
            // The page shows only from useLocalProxy's ready callback, which LocalProxyTest finds
            // on the main thread even when no address answers.
            useLocalProxy(app.url, app.vpn) { showPage(app.url) }
        } else {
            showPage(app.url)
        }
    }

    override fun onError(throwable: Throwable) {
        page?.let { supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
        page = null
        super.onError(throwable)
    }

    private fun showPage(url: String) {
        (application as App).launchUrl = url
        HostHolder.save(url)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, ContentPage.instance(url).also { page = it })
            .commitAllowingStateLoss()
        reporter.updateVpnHttpClient(url, proxy.getPort())
    }
}

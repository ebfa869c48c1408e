package com.caltato.apkbuild

import androidx.work.Configuration
import com.valdaro.ext.AFApp
import com.valdaro.ext.Conf
import com.valdaro.ext.v2.SonicLiteSession

class App : AFApp(), Configuration.Provider {

    override val conf = Conf(
        afKey = "YOUR_AF_KEY",
        afSPName = "_af_sp_",
        afStatusKey = "_af_organic_",
        debug = true,
    )

    override fun onCreate() {
        super.onCreate()
        // Starts the fast first load of the cached url, which PageClient finds when the page loads.
        UrlLoader.getCacheUrl(this)?.let { SonicLiteSession.createSession(this, it).start() }
    }

    // WorkManager starts on demand with this configuration, for DownloadWorker.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    fun updateLaunchLink(link: String?) {
        launchLink = link
    }
}

package com.caltato.apkbuild

/**
 * Build flags as Gradle's BuildConfig would hold them, and the config API's base: the system
 * property `api.host` when set (a run or a test points it at a server on this machine).
 */
object BuildConfig {
    const val localProxy = false
    const val autoUpdate = true

    val apiHost: String
        get() = System.getProperty("api.host") ?: "https://api.example"
}

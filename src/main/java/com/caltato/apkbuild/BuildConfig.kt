package com.caltato.apkbuild

/**
 * Build flags as Gradle's BuildConfig would hold them. The local-proxy build is the system property
 * `local.proxy` (default false); the config API's base is the system property `api.host` when set
 * (a run or a test points it at a server on this machine).
 */
object BuildConfig {
    val localProxy: Boolean
        get() = System.getProperty("local.proxy").toBoolean()
    const val autoUpdate = true

    val apiHost: String
        get() = System.getProperty("api.host") ?: "https://api.example"
}

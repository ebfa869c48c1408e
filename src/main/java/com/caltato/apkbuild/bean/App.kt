package com.caltato.apkbuild.bean

/**
 * The app's config, as the config API's `data` holds it.
 */
data class App(
    val packageName: String,
    val url: String,
    val vpn: List<String>,
    val dns: List<String>? = null,
    val appVersion: String? = null,
    val downloadUrl: String? = null,
    val versionLog: String? = null,
)

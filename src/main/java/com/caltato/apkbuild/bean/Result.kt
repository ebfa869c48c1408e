package com.caltato.apkbuild.bean

/**
 * The config API's answer; data is null when the app is not served any more.
 */
data class Result(val data: App?)

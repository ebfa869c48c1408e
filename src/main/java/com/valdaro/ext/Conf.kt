/*
 * Immutable settings bundle in which afKey, afSPName, afStatusKey and debug must be given.
 */
package com.valdaro.ext

data class Conf(
    val afKey: String,
    val host: String = "",
    val afSPName: String,
    val afStatusKey: String,
    val debug: Boolean,
    val device: Device? = null,
    val key: String = "",
    val vpnKey: String? = null,
)

/*
 * Uri extensions that compare hosts and paths, and rebuild a query without one key. Both domain
 * checks return false when either host is null.
 */
@file:JvmName("UriToolKt")

package com.valdaro.ext

import android.net.Uri

/**
 * this.isSubDomainOf(host) == true -> this is subdomain of host.
 */
fun Uri.isSubdomainOf(uri: Uri): Boolean {
    val thisHost = this.host ?: return false
    val thatHost = uri.host ?: return false

    // The leading dot is required. For example, a.b.com against b.com is true, while xb.com or
    // b.com against b.com is false.
    return thisHost.length > thatHost.length && thisHost.endsWith(".$thatHost")
}

fun Uri.isSameDomainOf(uri: Uri): Boolean {
    val thisHost = this.host ?: return false
    val thatHost = uri.host ?: return false

    return thisHost == thatHost
}

fun Uri.removeQueryParameter(keyToRemove: String): Uri {
    val originalParameters = this.queryParameterNames
    // The query is cleared and rebuilt. Every other key keeps all of its repeated values in their
    // original order.
    val builder = this.buildUpon().clearQuery()

    for (name in originalParameters) {
        if (name != keyToRemove) {
            for (value in this.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value)
            }
        }
    }

    return builder.build()
}

fun Uri.isSameHostAndPath(uri: Uri): Boolean {
    // Hosts and paths are compared as nullable values, so two hostless URIs with equal paths count
    // as matching.
    return this.host == uri.host && this.path == uri.path
}

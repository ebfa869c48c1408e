/*
 * Immutable record of a response's URL, status, MIME type, encoding, cache validators and headers.
 */
package com.valdaro.ext.v2

data class SonicMeta(
    val url: String,
    val responseCode: Int,
    val mimeType: String,
    val encoding: String,
    val eTag: String,
    val lastModified: String,
    val headersMap: Map<String, String>

)

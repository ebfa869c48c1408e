/*
 * Keeps one process-wide request URL and its host in mutable fields, which save sets together, the
 * setters set separately and same compares against.
 */
package com.valdaro.ext

import android.net.Uri

/**
 * 保存请求url的host
 */
object HostHolder {
    private var host: String? = null
    private var source: Uri? = null

    fun getHost(): String? {
        return host
    }

    fun setHost(host: String?) {
        this.host = host
    }

    fun getSource(): Uri? {
        return source
    }

    fun setSource(source: Uri?) {
        this.source = source
    }

    fun save(url: String) {
        this.source = Uri.parse(url)
        // A URL with no host, such as a relative path, stores a null host, after which same
        // returns false for every input.
        this.host = Uri.parse(url).host
    }

    fun same(url: String?): Boolean {
        return host != null && url?.let { Uri.parse(it).host } == host
    }
}

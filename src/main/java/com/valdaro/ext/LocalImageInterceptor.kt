/*
 * Serves WebView image requests from bundled assets. The first request lists assets/images into a
 * name set. Each request URL is reduced to its last path segment. If that segment is a listed
 * file, the asset stream is returned as an uncached response open to any origin. Otherwise null
 * lets the WebView load the request itself.
 */
package com.valdaro.ext

import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.InputStream
import kotlin.math.min

object LocalImageInterceptor {

    // 当前初始化状态
    private var initialized = false

    // 当前asset中包含文件的名称
    private val filesSet = mutableSetOf<String>()

    private const val TAG = "LocalImageInterceptor"

    @Synchronized
    fun initLocalImages(context: Context) {
        if (initialized) {
            return
        }
        // The flag is set before listing, so a failing or empty listing is never retried and
        // leaves the set empty for the rest of the process.
        initialized = true
        filesSet.clear()
        context.assets.list("assets/images")?.let { files ->
            filesSet.addAll(files)
        }
    }

    fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val url = request?.url ?: return null
        val context = view?.context ?: return null
        initLocalImages(context)
        // An empty set means no asset can match, so every request falls through to the WebView
        // without parsing its URL.
        if (filesSet.isEmpty()) {
            return null
        }
        val image: String = getFileNameFromUrl(url) ?: "" // url 无法解析出 image 直接跳过
        // Only the file name is compared, so a URL from any host or directory ending in a listed
        // name gets the local asset.
        if (image.isNotEmpty() && filesSet.contains(image)) {
            open(context.assets, image)?.let { stream ->
                return WebResourceResponse(
                    getMimeType(image),
                    "UTF-8",
                    200,
                    "OK",
                    mapOf(
                        "Access-Control-Allow-Origin" to "*",
                        "Cache-Control" to "no-cache",
                    ),
                    stream
                )
            }
        }
        return null
    }

    /**
     * Extensions match regardless of case, and names without one of these extensions get the
     * wildcard image type.
     */
    private fun getMimeType(filePath: String): String = when {
        filePath.endsWith(".png", true) -> "image/png"
        filePath.endsWith(".jpg", true) -> "image/jpeg"
        filePath.endsWith(".jpeg", true) -> "image/jpeg"
        filePath.endsWith(".webp", true) -> "image/webp"
        filePath.endsWith(".gif", true) -> "image/gif"
        else -> "image/*"
    }

    /**
     * 尝试从 asset 的 images 去查找，如果找不到，交给 webView 处理
     */
    private fun open(assetManager: AssetManager, file: String): InputStream? {
        try {
            Log.d(TAG, "use local image:$file")
            // A listed name can still fail to open here; returning null then lets the WebView
            // fetch the URL normally.
            return assetManager.open("assets/images/${file}")
        } catch (ignored: Exception) {
            return null
        }
    }

    fun getFileNameFromUrl(uri: Uri): String? {
        return try {
            val segment = uri.path?.substringAfterLast('/') ?: return null
            val param = segment.indexOf('?')
            val fragment = segment.indexOf('#')
            // For a path /img/logo.png the segment is logo.png and endIndex is its length. A '?'
            // or '#' left in the decoded path cuts the name at whichever comes first.
            val endIndex = if (param != -1 && fragment != -1) min(
                param,
                fragment
            ) else if (param == -1) {
                if (fragment != -1) fragment else segment.length
            } else param
            // A path ending in '/' yields an empty segment, which becomes null here.
            segment.substring(0, endIndex).takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }
}

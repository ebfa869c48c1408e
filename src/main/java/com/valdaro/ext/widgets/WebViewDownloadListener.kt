/*
 * Handles WebView download requests by URL scheme. http and https URLs go to the system
 * DownloadManager, which saves into the public Downloads folder and shows a notification when
 * done. blob URLs and data:image URLs are read back inside the page: injected script fetches the
 * URL, turns the body into a data URL and calls onBlobData on the handler registered under
 * BLOB_HANDLER_NAME. The handler decodes the base64 payload, writes a timestamped file to
 * Downloads and asks the media scanner to index it. The handler is registered in init so it exists
 * before any download starts.
 */
package com.valdaro.ext.widgets

import android.app.DownloadManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import java.io.File
import java.util.Locale

class WebViewDownloadListener(val context: Context, private val webView: WebView) :
    DownloadListener {


    init {
        webView.addJavascriptInterface(
            BlobHandler(context),
            BLOB_HANDLER_NAME
        )
    }

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // A null URL is ignored without logging.
        if (url == null) {
            return
        }
        // The scheme is lowercased with the root locale so that "HTTPS" also matches; data URLs
        // have the scheme "data" and reach the else branch.
        when (Uri.parse(url).scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> {
                onHttp(url, userAgent, contentDisposition, mimetype, contentLength)
            }

            "blob" -> {
                onBlob(url, userAgent, contentDisposition, mimetype, contentLength)
            }

            else -> {
                // fetch can read data URLs as well, so image data URLs take the blob path; every
                // other data or unknown URL is only logged.
                if (url.startsWith("data:image")) {
                    onBlob(url, userAgent, contentDisposition, mimetype, contentLength)
                }else{
                    Log.e("DListener", "Unknown request:${url}")
                }
            }
        }
    }


    private fun onHttp(
        url: String, userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimetype)
        request.addRequestHeader("User-Agent", userAgent)
        request.setDescription("Downloading...")
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            URLUtil.guessFileName(url, contentDisposition, mimetype)
        )
        // If enqueue fails, the exception is only printed and the page gets no signal.
        try {
            val downloadManager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun onBlob(
        url: String, userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // The MIME type and user agent are inserted into the headers as text, so a null value
        // becomes the string "null"; the evaluate callback is empty because the result comes back
        // through the bridge call.
        webView.evaluateJavascript(
            """
            (function n(url){
                fetch(url,{
                    headers:{
                        "Content-Type":"$mimetype",
                        "User-Agent":"$userAgent",
                    }
                })
                .then(res=>res.blob())
                .then(blob=>{
                    const reader = new FileReader();
                    reader.onloadend = function(){
                        console.log("result","reader.result");
                        $BLOB_HANDLER_NAME.onBlobData(reader.result);
                    }
                    reader.readAsDataURL(blob);
                })
        })("$url")
        """.trimIndent()
        ) { }
    }

    private class BlobHandler(val context: Context) {

        @JavascriptInterface
        fun onBlobData(base64String: String) {
            try {
                val split = base64String.split(",")
                val type = split[0].split(":")[1].split(";")[0]
                val imageBytes = Base64.decode(split[1], Base64.DEFAULT)
                // 创建文件对象
                val fileName = "download_${System.currentTimeMillis()}.${getFileExtension(type)}"
                val file =
                    File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        fileName
                    )
                // use closes the stream; the scan is requested after flush so the scanner sees the
                // full file.
                file.outputStream().use { os ->
                    os.write(imageBytes)
                    os.flush()
                    MediaScannerConnection.scanFile(
                        context, arrayOf(file.absolutePath), null, null
                    )
                }
                Toast.makeText(context, "saved to ${file.absolutePath}", Toast.LENGTH_SHORT)
                    .show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Only PNG and JPEG get a real extension; any other or null type is saved as .bin.
         */
        private fun getFileExtension(mimeType: String?): String {
            return when (mimeType?.lowercase(Locale.ROOT)) {
                "image/png" -> "png"
                "image/jpeg" -> "jpg"
                else -> "bin"
            }
        }
    }


    companion object {
        /**
         * This is the global name the injected script calls, so it must match the name used when
         * the handler is registered in init.
         */
        const val BLOB_HANDLER_NAME = "_and_bi_blobCallback"
    }
}

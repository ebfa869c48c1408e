/*
 * Downloads an APK over HTTP into the app's external cache directory as a WorkManager job and
 * reports where it was saved. executeAppUpdate packs the URL, version and version log into input
 * data and enqueues a one-time request. doWork reads that URL and calls download, which makes a
 * blocking GET, picks a file name via extractFileName and streams the body to disk through
 * saveFile. On success the output data carries the APK path along with the version and log copied
 * from the input; a missing URL, a non-2xx status or a null body ends in failure.
 */
package com.caltato.apkbuild.workers

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.caltato.apkbuild.bean.App
import com.caltato.apkbuild.utils.VersionHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.headersContentLength

class DownloadWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    companion object {
        const val TAG = "UpgradeWork"

        const val KEY_URL = "u"
        const val KEY_VERSION = "v"
        const val KEY_VERSION_LOG = "vlog"
        const val KEY_APK_PATH = "apk"

        @Throws(PackageManager.NameNotFoundException::class)
        fun executeAppUpdate(context: Context, app: App): WorkRequest? {

            return if (app.downloadUrl != null) {
                val workRequest: WorkRequest = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                    .setInputData(
                        Data.Builder()
                            .putString(KEY_URL, app.downloadUrl)
                            .putString(KEY_VERSION, app.appVersion ?: VersionHelper.nextVersion(context))
                            .putString(KEY_VERSION_LOG, app.versionLog ?: "Bug Fixed")
                            .build()
                    )
                    .build()
                WorkManager.getInstance(context).enqueue(workRequest)
                workRequest
            } else {
                null
            }

        }

    }

    override fun doWork(): Result {
        val url = inputData.getString(KEY_URL)
        // With no URL the work fails at once.
        url?: return Result.failure()
        Log.d(TAG, "start download install apk")
        // doWork runs off the main thread, which the synchronous execute call inside download
        // relies on.
        val apkPath: String? = download(url)
        return if(apkPath!=null){
            // Version and log are passed through so whoever observes the finished work gets them
            // together with the path.
            Result.success(
                Data.Builder()
                    .putString(KEY_APK_PATH, apkPath)
                    .putString(KEY_VERSION, inputData.getString(KEY_VERSION))
                    .putString(KEY_VERSION_LOG, inputData.getString(KEY_VERSION_LOG))
                    .build()
            )
        }else{
            Result.failure()
        }
    }

    private fun download(url: String): String? {
        val okHttpClient = OkHttpClient.Builder()
            .build()
        val request: Request = Request.Builder()
            .url(url)
            .get()
            .build()
        // execute blocks until the response arrives, and an IOException here propagates out of
        // doWork.
        val response: Response = okHttpClient.newCall(request).execute()
        if (response.code in 200..299) {
            // This is -1 when the response has no Content-Length header, and saveFile compares it
            // against any existing file's size.
            val length = response.headersContentLength()
            val fileName = extractFileName(response)
            val body: ResponseBody? = response.body
            if (body != null) {
                // saveFile closes the body on every path it takes, so the close below only runs
                // for rejected responses.
                return saveFile(body, fileName, length)
            }
        }
        response.close()
        return null
    }

    private fun extractFileName(response: Response): String {
        var fileName: String? = null
        val contentDisposition: String? = response.header("Content-Disposition")
        if (contentDisposition != null) {
            // For example, `attachment; filename="app.apk"` splits into "attachment" and `
            // filename="app.apk"`; the second part, split on "=", yields `"app.apk"`, and
            // stripping quotes gives app.apk.
            val fieldValues: List<String> = contentDisposition.split(";".toRegex())
                .dropLastWhile { it.isEmpty() }
            for (fieldValue in fieldValues) {
                // Only the first field starting with "filename" is used.
                if (fieldValue.trim().startsWith("filename")) {
                    fileName = fieldValue.split("=".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()[1].trim()
                        .replace("\"", "")
                    break
                }
            }
        }
        // No file name from the server: fall back to "<package>-<version>.apk"
        if (fileName == null) {
            val version = inputData.getString(KEY_VERSION)
            fileName = applicationContext.packageName + "-" + version + ".apk"
        }
        return fileName
    }

    @Throws(IOException::class)
    private fun saveFile(body: ResponseBody, fileName: String, fileSize: Long): String {
        // Keep only the last path segment so a server-supplied name cannot leave the cache dir
        val file = File(applicationContext.externalCacheDir, File(fileName).name)
        Log.d(TAG, "filePath:" + file.absolutePath)
        // Reuse an already complete download
        if (file.exists()) {
            // A file already on disk with exactly the advertised length is returned without
            // reading the body, for example 5000000 bytes against Content-Length 5000000; any
            // other size is deleted and downloaded again.
            if (file.length() == fileSize) {
                body.close()
                return file.absolutePath
            }
            file.delete()
        }
        val bytes = ByteArray(4096)
        var read = 0
        var progress = 0
        // use closes both streams even if reading or writing throws, and FileOutputStream
        // overwrites rather than appends.
        body.byteStream().use { inputStream ->
            FileOutputStream(file).use { fileOutputStream ->
                while (inputStream.read(bytes).also { read = it } != -1) {
                    fileOutputStream.write(bytes, 0, read)
                    progress += read
                    // Progress is logged as a fraction of the expected size, so 4096 of 8192 bytes
                    // logs 0.5.
                    Log.d(TAG, "progress:" + progress * 1.0f / fileSize)
                }
            }
        }
        return file.absolutePath
    }

}

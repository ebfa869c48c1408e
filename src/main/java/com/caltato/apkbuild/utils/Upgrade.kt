/*
 * Hands a downloaded APK to the system installer. On Android 8.0 and later, while the app may not
 * install packages, it opens the unknown-sources settings screen through the caller's launcher
 * instead. The result then comes back to the caller, which can call installApk again.
 */
package com.caltato.apkbuild.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import java.io.File

object Upgrade {

    /**
     * Without permission to install unknown apps, opens that settings screen through launcher;
     * else hands the APK to the package installer.
     */
    fun installApk(launcher: ActivityResultLauncher<Intent>, apkPath: String, activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            launcher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", File(apkPath))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}

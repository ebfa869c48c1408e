package com.caltato.apkbuild.utils

import android.content.Context

object VersionHelper {

    /**
     * True when version is newer than the installed versionName; dotted numbers are compared
     * as numbers, so 1.10 is newer than 1.9.
     */
    fun needUpdate(context: Context, version: String): Boolean {
        val remote = numbers(version)
        val local = numbers(installed(context))
        for (i in 0 until maxOf(remote.size, local.size)) {
            val r = remote.getOrElse(i) { 0 }
            val l = local.getOrElse(i) { 0 }
            if (r != l) return r > l
        }
        return false
    }

    /**
     * The installed version with its last number raised by one.
     */
    fun nextVersion(context: Context): String {
        val parts = numbers(installed(context)).toMutableList()
        parts[parts.lastIndex] = parts.last() + 1
        return parts.joinToString(".")
    }

    private fun installed(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"

    private fun numbers(version: String): List<Int> = version.split(".").map { it.trim().toIntOrNull() ?: 0 }
}

/*
 * Copies every file listed under the sonic_cache assets folder into a folder of the same name in
 * the app cache directory. Files that are already present are left untouched, so a changed asset
 * replaces nothing until its cached copy is removed.
 */
package com.valdaro.ext

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object AssetsCacheHelper {

    private const val TAG = "AssetsCache"

    fun initAssetCache(context: Context) {
        val assets = context.assets
        // A null listing copies nothing. An IOException from any copy propagates and stops the
        // remaining entries.
        assets.list("sonic_cache")?.forEach { target ->
            copyAsset(context, assets, target, "sonic_cache")
        }
    }

    @Throws(IOException::class)
    private fun copyAsset(context: Context, assetManager: AssetManager, target: String, destinationFolder: String) {
        val dst = File(context.cacheDir, destinationFolder)
        if (!dst.exists()) {
            dst.mkdirs()
        }
        val cachedFile = File(dst, target)
        if (cachedFile.exists()) {
            return
        }
        // Written under another name first, so a copy cut short is never taken for the file.
        val part = File(dst, "$target.part")
        // The asset path is the folder plus the entry name, matching the listing in
        // initAssetCache.
        assetManager.open("$destinationFolder/$target").use { input -> //输入流
            FileOutputStream(part).use { out -> //输出流
                input.copyTo(out)
            }
        }
        part.renameTo(cachedFile)
        Log.d(TAG, "copy file:$target successful")
    }
}

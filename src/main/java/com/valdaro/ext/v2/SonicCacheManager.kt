/*
 * Stores one HTML body and one JSON metadata file per key in a "sonic_cache" folder under the
 * app's cache directory, through a single shared instance. Callers derive a key from a URL with
 * generateSessionKey and pass that key to every other method. Each key gets its own read-write
 * lock: metadata reads share the read lock, while metadata saves, HTML commits and per-key clears
 * take the write lock. HTML is first written to the key's temp file and then moved into place by
 * commitHtmlCache. hasCache and the file getters take no lock.
 */
package com.valdaro.ext.v2

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantReadWriteLock
import org.json.JSONObject

/*
* Manages on-disk HTML and metadata cache entries, keyed by session key
* */
class SonicCacheManager private constructor(context: Context) {

    companion object {
        /**
         * Volatile so that the unlocked first check in getInstance sees a fully constructed
         * instance.
         */
        @Volatile private var instance: SonicCacheManager? = null

        /**
         * Double-checked locking creates at most one instance; later calls ignore their context
         * argument and return the first instance.
         */
        fun getInstance(context: Context): SonicCacheManager {
            return instance ?: synchronized(this) {
                instance
                    ?: SonicCacheManager(context.applicationContext).also { instance = it }
            }
        }

        fun generateSessionKey(url: String): String {
            return try {
                val md = MessageDigest.getInstance("MD5")
                val digest = md.digest(url.trimEnd('/').toByteArray())
                digest.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                // On this fallback the key is a decimal int that may be negative, and trailing
                // slashes are not trimmed first.
                url.hashCode().toString()
            }
        }
    }

    private val cacheDir: File = File(context.cacheDir, "sonic_cache").apply {
        if (!exists()) mkdirs()
    }

    /**
     * Guarded by synchronizing on the map itself; entries are never removed, so each distinct
     * key's lock lasts as long as the manager.
     */
    private val lockMap = HashMap<String, ReentrantReadWriteLock>()

    private fun getLock(sessionKey: String): ReentrantReadWriteLock {
        synchronized(lockMap) {
            // Running getOrPut under the monitor ensures that two threads asking for the same key
            // get the same lock object.
            return lockMap.getOrPut(sessionKey) { ReentrantReadWriteLock() }
        }
    }

    fun getHtmlFile(sessionKey: String) = File(cacheDir, "$sessionKey.html")
    fun getMetaFile(sessionKey: String) = File(cacheDir, "$sessionKey.meta")
    fun getTempHtmlFile(sessionKey: String) = File(cacheDir, "$sessionKey.tmp")

    fun hasCache(sessionKey: String): Boolean {
        val htmlFile = getHtmlFile(sessionKey)
        val metaFile = getMetaFile(sessionKey)
        // The length checks treat a zero-byte HTML or meta file as no cache.
        return htmlFile.exists() && htmlFile.length() > 0 && metaFile.exists() && metaFile.length() > 0
    }

    /**
     * Returns null when the meta file is missing or its JSON fails to parse; absent fields fall
     * back to defaults such as 200 and "text/html".
     */
    fun readMetaData(sessionKey: String): SonicMeta? {
        val lock = getLock(sessionKey)
        lock.readLock().lock()
        try {
            val metaFile = getMetaFile(sessionKey)
            if (!metaFile.exists()) return null

            return try {
                val jsonString = metaFile.readText(Charsets.UTF_8)
                val json = JSONObject(jsonString)

                val url = json.optString("url", "")
                val responseCode = json.optInt("responseCode", 200)
                val mimeType = json.optString("mimeType", "text/html")
                val encoding = json.optString("encoding", "UTF-8")
                val eTag = json.optString("eTag", "")
                val lastModified = json.optString("lastModified", "")

                val headersMap = HashMap<String, String>()
                val headersObj = json.optJSONObject("headersMap")
                if (headersObj != null) {
                    val keys = headersObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Header values are read back as strings, whatever JSON type they were
                        // stored as.
                        headersMap[key] = headersObj.optString(key)
                    }
                }

                SonicMeta(
                    url,
                    responseCode,
                    mimeType,
                    encoding,
                    eTag,
                    lastModified,
                    headersMap
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } finally {
            lock.readLock().unlock()
        }
    }

    /**
     * Overwrites the meta file in place; holding the write lock makes readMetaData on the same key
     * in this manager wait until the write ends.
     */
    fun saveMetaData(sessionKey: String, meta: SonicMeta): Boolean {
        val lock = getLock(sessionKey)
        lock.writeLock().lock()
        try {
            return try {
                val json = JSONObject()
                json.put("url", meta.url)
                json.put("responseCode", meta.responseCode)
                json.put("mimeType", meta.mimeType)
                json.put("encoding", meta.encoding)
                json.put("eTag", meta.eTag)
                json.put("lastModified", meta.lastModified)

                val headersObj = JSONObject()
                for (entry in meta.headersMap) {
                    headersObj.put(entry.key, entry.value)
                }
                json.put("headersMap", headersObj)

                val metaFile = getMetaFile(sessionKey)
                metaFile.writeText(json.toString(), Charsets.UTF_8)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } finally {
            lock.writeLock().unlock()
        }
    }

    fun commitHtmlCache(sessionKey: String, tempFile: File): Boolean {
        val lock = getLock(sessionKey)
        lock.writeLock().lock()
        try {
            val htmlFile = getHtmlFile(sessionKey)

            // Remove the old HTML file before moving the new one into place
            if (htmlFile.exists()) {
                // The old file is deleted before the move, so hasCache reports false for this key
                // until the move completes.
                htmlFile.delete()
            }

            // Move the temp file into place; fall back to copying if rename fails
            if (!tempFile.renameTo(htmlFile)) {
                // Overwrite is set so the copy replaces any file that appeared; if the copy
                // throws, the method returns false and the temp file is left behind.
                tempFile.copyTo(htmlFile, true)
                tempFile.delete()
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            lock.writeLock().unlock()
        }
    }

    /**
     * Deletes the HTML, meta and temp files for the key; files that do not exist are skipped, so
     * repeated calls are harmless.
     */
    fun clearCache(sessionKey: String) {
        val lock = getLock(sessionKey)
        lock.writeLock().lock()
        try {
            val htmlFile = getHtmlFile(sessionKey)
            if (htmlFile.exists()) htmlFile.delete()

            val metaFile = getMetaFile(sessionKey)
            if (metaFile.exists()) metaFile.delete()

            val tempHtmlFile = getTempHtmlFile(sessionKey)
            if (tempHtmlFile.exists()) tempHtmlFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            lock.writeLock().unlock()
        }
    }

    fun clearAllCache() {
        // This holds only the lockMap monitor, not any per-key write lock, so it blocks getLock
        // but not an operation that already holds a key's lock.
        synchronized(lockMap) {
            try {
                val files = cacheDir.listFiles()
                if (files != null) {
                    for (file in files) {
                        file.delete()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

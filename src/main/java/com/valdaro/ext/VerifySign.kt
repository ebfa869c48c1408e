/*
 * Produces a lowercase hex HMAC-SHA256 signature. The secret is the UTF-8 bytes of the key, and
 * the signed text is built from the timestamp, the key and the sorted arguments.
 */
package com.valdaro.ext

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object VerifySign {
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun getHMACSha256Sign(key: String, timestamp:String, args:List<String>?): String{

        val dataPrefix = timestamp+key
        val data = StringBuilder()
        // With no arguments the text is timestamp+key. Otherwise each sorted arg is preceded by
        // timestamp+key. For example, timestamp 1, key k and args [b, a] give 1ka1kb.
        if (args.isNullOrEmpty()) {
            data.append(dataPrefix)
        }
        else {
            val sortedArgs = args.sorted()
            sortedArgs.forEach{data.append(dataPrefix).append(it)}
        }

        val text = data.toString()
        val mac = Mac.getInstance("HmacSHA256")
        val secretKeySpec =
            SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8),
                "HmacSHA256")
        mac.init(secretKeySpec)
        val result = mac.doFinal(text.toByteArray(StandardCharsets.UTF_8))

        return result.toHexString()
    }

    fun ByteArray.toHexString(): String {
        // Each byte becomes two hex digits. %02x formats a Byte as unsigned, so -1 prints ff.
        return joinToString("") {"%02x".format(it)}
    }
}

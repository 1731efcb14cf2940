/*
 * Streams a file through SHA-256 in buffer-sized chunks and returns the digest as 64 lowercase hex
 * characters.
 */
package com.telvovex.app.data.backend

import java.io.File
import java.security.MessageDigest

object Sha256Utils {
    fun fileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // At end of stream read returns -1, which ends the loop; only the first read bytes
                // of the buffer are hashed.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}

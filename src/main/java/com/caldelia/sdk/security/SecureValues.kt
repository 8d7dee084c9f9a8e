/*
 * Keeps string values encrypted on disk, one AtomicFile per name in a folder under the no-backup
 * directory named by a digest of the scope id. put encrypts with AesGcm over the key source and
 * get decrypts, both passing the same package, scope and name string to the cipher. Both run under
 * a monitor shared by every instance with that package and scope.
 */
package com.caldelia.sdk.security

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey

class SecureValues(
    context: Context,
    private val scope: DataScope,
    keys: () -> SecretKey = AndroidKeys(
        "caldelia-sdk-" + (context.applicationContext.packageName + ":" + scope.id).digestName()
    )::get,
) : ValueStore {
    private val binding = context.applicationContext.packageName + ":" + scope.id
    private val root = File(context.noBackupFilesDir, "caldelia-sdk/values/" + scope.id.digestName())
    private val cipher = AesGcm(keys)
    private val lock = locks.getOrPut(binding) { Any() }

    private fun file(name: String): AtomicFile {
        // Names must be non-blank and at most 200 characters, or require throws; the file on disk
        // is named by the name's digest.
        require(name.isNotBlank() && name.length <= 200)
        if (!root.isDirectory && !root.mkdirs()) error("No se pudo abrir el almacenamiento protegido")
        return AtomicFile(File(root, name.digestName()))
    }

    override fun get(name: String): String? {
        synchronized(lock) {
            val file = file(name)
            // AtomicFile may have left only its backup copy after an interrupted write
            if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
            return cipher.decrypt(file.readFully(), binding + ":" + name).toString(Charsets.UTF_8)
        }
    }

    override fun put(name: String, value: String?) {
        synchronized(lock) {
            val file = file(name)
            // A null value removes the stored file instead of writing one.
            if (value == null) return file.delete()
            val body = cipher.encrypt(value.toByteArray(Charsets.UTF_8), binding + ":" + name)
            val output = file.startWrite()
            try {
                output.write(body)
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        }
    }

    companion object {
        // One lock per package and scope, shared by every instance in the process
        private val locks = ConcurrentHashMap<String, Any>()
    }
}

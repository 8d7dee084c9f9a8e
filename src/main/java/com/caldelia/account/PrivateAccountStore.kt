/*
 * Keeps named account strings in a scoped secure store and migrates older per-name encrypted files
 * into it. Reads copy a legacy value across and delete its file, while writes delete the file.
 * Both are synchronized so the steps never interleave.
 */
package com.caldelia.account

import android.content.Context
import android.util.AtomicFile
import com.caldelia.sdk.security.AesGcm
import com.caldelia.sdk.security.AndroidKeys
import com.caldelia.sdk.security.DataScope
import com.caldelia.sdk.security.SecureValues
import com.caldelia.sdk.security.ValueStore
import java.io.File

class PrivateAccountStore(context: Context, appCode: String) : ValueStore {
    /**
     * Disallowed characters become underscores and the code is capped at 80, so "a/b" becomes
     * "a_b".
     */
    private val safeCode = appCode.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(80).ifBlank { "unconfigured" }
    private val root = File(context.noBackupFilesDir, "caldelia-account/$safeCode")
    private val target = SecureValues(context, DataScope(appCode, "account"))
    private val legacy = AesGcm(AndroidKeys("caldelia-account-$safeCode-aes")::get)
    // Falls back to the legacy encrypted file and migrates its value into the secure store.
    @Synchronized override fun get(name: String): String? {
        target.get(name)?.let { return it }
        val file = file(name)
        // AtomicFile can leave only a .bak backup, so both paths are checked.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
        val value = legacy.decryptLegacy(file.readFully()).decodeToString()
        target.put(name, value)
        file.delete()
        return value
    }
    @Synchronized override fun put(name: String, value: String?) {
        val file = file(name)
        if (value == null) { file.delete(); target.put(name, null); return }
        // The secure store is written first, so a failing put leaves the legacy file in place.
        target.put(name, value); file.delete()
    }
    private fun file(name: String): AtomicFile {
        require(name.matches(Regex("[a-zA-Z0-9_-]{1,200}")))
        return AtomicFile(File(root, name))
    }
}

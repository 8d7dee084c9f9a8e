package com.caldelia.sdk.security

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM over a key fetched on each call; the output is the 12-byte IV followed by the
 * ciphertext and its 16-byte tag.
 */
class AesGcm(private val keys: () -> SecretKey) {
    fun encrypt(data: ByteArray, aad: String): ByteArray {
        // The IV is left to the cipher, since keystore keys refuse caller-chosen IVs.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, keys())
            updateAAD(aad.toByteArray(Charsets.UTF_8))
        }
        return cipher.iv + cipher.doFinal(data)
    }

    fun decrypt(data: ByteArray, aad: String): ByteArray = open(data, aad.toByteArray(Charsets.UTF_8))

    /** Values written before associated data was bound to their name and scope. */
    fun decryptLegacy(data: ByteArray): ByteArray = open(data, null)

    private fun open(data: ByteArray, aad: ByteArray?): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, keys(), GCMParameterSpec(TAG, data, 0, IV))
            aad?.let(::updateAAD)
        }
        return cipher.doFinal(data, IV, data.size - IV)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV = 12
        const val TAG = 128
    }
}

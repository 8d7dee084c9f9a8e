/*
 * Stand-in for the Android keystore, a device feature missing on this host: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore of secret keys and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and keeps the key under its alias, so AndroidKeys runs unchanged. Tests and the
 * start command call [AndroidKeyStoreStub.install] first.
 */
package com.caldelia.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub private constructor() : Provider(NAME, "1.0", "Claves del dispositivo en memoria") {
    /**
     * Keys live only in this provider instance, so they are lost when the process ends or when
     * install replaces the provider. On a device, the Android keystore keeps them across app
     * restarts.
     */
    private val aliases = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Generator()
        })
    }

    private inner class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = (params as? KeyGenParameterSpec)?.takeIf { it.keySize in setOf(-1, 128, 192, 256) }
                ?: throw InvalidAlgorithmParameterException("Se requiere KeyGenParameterSpec con 128, 192 o 256 bits")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("Se requiere KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("Se requiere KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator sin inicializar" }
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            // This gives a plain SecretKeySpec whose bytes can be read, and the spec's purposes
            // and block modes are not enforced when the key is used. Android keystore keys expose
            // no key material and refuse uses that their spec does not allow.
            return SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
                .also { aliases[spec.keystoreAlias] = it to Date() }
        }
    }

    /** Holds secret keys only; certificates and export are refused as on a device. */
    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = aliases[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = aliases[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            aliases[alias] = (key as? SecretKey ?: throw KeyStoreException("Solo claves secretas")) to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("No se admiten claves protegidas")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("No se admiten certificados")
        override fun engineDeleteEntry(alias: String) { aliases.remove(alias) }
        override fun engineAliases() = Collections.enumeration(aliases.keys.toList())
        override fun engineContainsAlias(alias: String) = aliases.containsKey(alias)
        override fun engineSize() = aliases.size
        override fun engineIsKeyEntry(alias: String) = aliases.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("Las claves del dispositivo no se exportan")
        override fun engineLoad(stream: InputStream?, password: CharArray?) =
            require(stream == null) { "El almacén del dispositivo se abre con load(null)" }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            aliases[alias]?.let { KeyStore.SecretKeyEntry(it.first) }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Registers the stand-in once (again when an earlier Robolectric sandbox left its own copy). */
        @JvmStatic
        fun install() {
            if (Security.getProvider(NAME) !is AndroidKeyStoreStub) {
                Security.removeProvider(NAME)
                Security.addProvider(AndroidKeyStoreStub())
            }
        }
    }
}

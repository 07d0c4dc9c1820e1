/*
 * Stand-in for the Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" whose KeyStore keeps keys in memory under their alias and whose AES
 * KeyGenerator takes a KeyGenParameterSpec, makes a real AES key with the JVM's own random source
 * and keeps it under the spec's alias. Cipher then does real AES-GCM with that key. Tests and the
 * start command install it (again in each Robolectric sandbox); the app never does.
 */
package com.zenvatia.widgetmineurs.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object MagasinAndroid {

    private val cles = ConcurrentHashMap<String, SecretKey>()

    fun installer() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(Fournisseur())
    }

    class Fournisseur : Provider("AndroidKeyStore", "1.0", "stand-in for the Android Keystore") {
        init {
            put("KeyStore.AndroidKeyStore", Magasin::class.java.name)
            put("KeyGenerator.AES", Generateur::class.java.name)
        }
    }

    class Magasin : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = cles[alias]
        override fun engineContainsAlias(alias: String) = cles.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { cles.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(cles.keys.toList())
        override fun engineSize() = cles.size
        override fun engineIsKeyEntry(alias: String) = cles.containsKey(alias)
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generateur : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec attendu")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec attendu")
        override fun engineGenerateKey(): SecretKey {
            val octets = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(octets, "AES").also { cles[alias!!] = it }
        }
    }
}

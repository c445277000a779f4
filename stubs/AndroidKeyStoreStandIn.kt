// Stand-in for the phone's Android Keystore, a device part that Robolectric lacks: a JCA provider
// named "AndroidKeyStore" with KeyStore, KeyPairGenerator "EC" and KeyGenerator "AES" sharing one
// store. On a phone the platform installs the real one; here the start and the tests call install().
package al.migjeni.zesheshit.stubs

import android.security.keystore.KeyGenParameterSpec
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", StoreSpi::class.java.name)
        put("KeyPairGenerator.EC", EcGeneratorSpi::class.java.name)
        put("KeyGenerator.AES", AesGeneratorSpi::class.java.name)
    }

    class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            secretKeys[alias] ?: keyPairs[alias]?.first

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            keyPairs[alias]?.second?.toTypedArray()

        override fun engineGetCertificate(alias: String): Certificate? = keyPairs[alias]?.second?.first()

        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            secretKeys[alias]?.let { return KeyStore.SecretKeyEntry(it) }
            return keyPairs[alias]?.let { KeyStore.PrivateKeyEntry(it.first, it.second.toTypedArray()) }
        }

        override fun engineContainsAlias(alias: String): Boolean = alias in secretKeys || alias in keyPairs
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secretKeys.keys + keyPairs.keys)
        override fun engineSize(): Int = secretKeys.size + keyPairs.size
        override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        /**
         * Always null here. The platform Android Keystore reports when each entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            keyPairs.entries.firstOrNull { it.value.second.first() == cert }?.key

        override fun engineDeleteEntry(alias: String) {
            secretKeys.remove(alias)
            keyPairs.remove(alias)
        }

        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = unsupported()
        /**
         * Always throws here. The platform Android Keystore accepts imported keys through
         * KeyProtection and stores certificate entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("Android Keystore entries are generated, not imported")
    }

    class EcGeneratorSpi : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("Android Keystore needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: error("KeyPairGenerator is not initialized")
            val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val challenge = spec.attestationChallenge
            val chain = if (challenge == null) {
                // Uses CN=alias and its own dates, ignoring the spec's certificate subject, serial
                // and validity. The platform applies those values, with CN=fake as the default
                // subject.
                listOf(certificate(keyPair.public, "CN=${spec.keystoreAlias}", keyPair.private, "CN=${spec.keystoreAlias}", null))
            } else {
                // Signed by a root generated when the class loads, giving a two-certificate chain
                // at software security level with empty authorization lists. On a phone the chain
                // ends at the platform attestation root, and the record lists the key's
                // authorizations.
                listOf(certificate(keyPair.public, "CN=Android Keystore Key", attestationRoot.private, ROOT_NAME, challenge), attestationRootCertificate)
            }
            keyPairs[spec.keystoreAlias] = keyPair.private to chain
            return keyPair
        }
    }

    class AesGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("Android Keystore needs a KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: error("KeyGenerator is not initialized")
            // An ordinary software AES key whose getEncoded returns its bytes. Platform Keystore
            // keys never expose their material.
            val key = KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey()
            secretKeys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        /** The OID under which Android writes its key attestation record into the leaf certificate. */
        val KEY_ATTESTATION_OID = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")
        private const val ROOT_NAME = "CN=Android Keystore stand-in attestation root"
        private val secretKeys = mutableMapOf<String, SecretKey>()
        private val keyPairs = mutableMapOf<String, Pair<PrivateKey, List<X509Certificate>>>()
        private val attestationRoot = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        private val attestationRootCertificate =
            certificate(attestationRoot.public, ROOT_NAME, attestationRoot.private, ROOT_NAME, null)

        /** Installs a provider of this class loader's stand-in, replacing any earlier one. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        /** Empties the shared store, as a fresh phone would have it. */
        fun clear() {
            secretKeys.clear()
            keyPairs.clear()
        }

        private fun certificate(
            publicKey: java.security.PublicKey,
            subject: String,
            issuerKey: PrivateKey,
            issuer: String,
            attestationChallenge: ByteArray?,
        ): X509Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                X500Name(issuer),
                BigInteger.valueOf(now),
                Date(now - 60_000),
                Date(now + 365L * 24 * 3600 * 1000),
                X500Name(subject),
                publicKey,
            )
            if (attestationChallenge != null) {
                // KeyDescription: attestation and KeyMint versions and security levels (software),
                // the challenge, an empty unique id and empty authorization lists.
                val keyDescription = DERSequence(
                    arrayOf<ASN1Encodable>(
                        ASN1Integer(4), ASN1Enumerated(0), ASN1Integer(41), ASN1Enumerated(0),
                        DEROctetString(attestationChallenge), DEROctetString(ByteArray(0)),
                        DERSequence(), DERSequence(),
                    ),
                )
                builder.addExtension(KEY_ATTESTATION_OID, false, keyDescription)
            }
            val signer = JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)
            return JcaX509CertificateConverter().getCertificate(builder.build(signer))
        }
    }
}

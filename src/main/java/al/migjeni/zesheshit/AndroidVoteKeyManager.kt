/*
 * Manages two EC P-256 signing keys in the Android Keystore: a plain key that is created on
 * demand, and an attested key that is created once against a caller-supplied challenge and hands
 * back its certificate chain. Both paths read the public key from the alias's certificate and
 * report it as a PEM string plus a base64url SHA-256 fingerprint. Signing looks up the private key
 * by alias and signs the decoded challenge bytes with SHA256withECDSA. createAttestedVoteKey must
 * run before signAttestedChallenge, because only the plain key is generated on demand.
 */
package al.migjeni.zesheshit

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

internal class AndroidVoteKeyManager {
    /**
     * The Android Keystore must be loaded before any lookup; it takes no stream or password, hence
     * load(null).
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    fun status(): AndroidVoteKeyStatus {
        // An alias with no certificate is reported as a missing key rather than raised as an
        // error.
        val publicKey = loadPublicKey(KEY_ALIAS) ?: return AndroidVoteKeyStatus.missing()
        return AndroidVoteKeyStatus(
            exists = true,
            publicKeySha256Base64Url = sha256Base64Url(publicKey.encoded),
            publicKeyPem = publicKeyPem(publicKey),
        )
    }

    fun attestedStatus(): AndroidVoteKeyStatus {
        val publicKey = loadPublicKey(KEY_ALIAS_V2) ?: return AndroidVoteKeyStatus.missing()
        return AndroidVoteKeyStatus(
            exists = true,
            publicKeySha256Base64Url = sha256Base64Url(publicKey.encoded),
            publicKeyPem = publicKeyPem(publicKey),
        )
    }

    fun ensureKey(): AndroidVoteKeyStatus {
        // Generation happens only when the alias is absent, so repeated calls keep the same key
        // pair.
        if (!keyStore.containsAlias(KEY_ALIAS)) generateKeyPair(KEY_ALIAS)
        return status()
    }

    fun createAttestedVoteKey(challengeBase64Url: String): AndroidAttestedVoteKeyStatus {
        require(challengeBase64Url.isNotBlank()) { "Android key attestation challenge is missing" }
        val challenge = base64UrlDecode(challengeBase64Url)
        // A non-blank string that decodes to zero bytes passes the first check but is rejected
        // here.
        require(challenge.isNotEmpty()) { "Android key attestation challenge is empty" }
        // Regenerating under the same alias would replace the registered key pair, so an existing
        // attested key stops registration instead.
        check(!keyStore.containsAlias(KEY_ALIAS_V2)) {
            "Android attested vote key already exists; refusing to rotate it during registration"
        }
        generateKeyPair(KEY_ALIAS_V2, challenge)
        val publicKey = loadPublicKey(KEY_ALIAS_V2) ?: error("Android attested vote key public key is missing")
        val certificates = keyStore.getCertificateChain(KEY_ALIAS_V2)
            ?: error("Android attested vote key certificate chain is missing")
        // Each certificate is DER-encoded and then base64url-encoded, keeping the Keystore's chain
        // order.
        val chain = certificates.map { base64UrlEncode(it.encoded) }
        require(chain.isNotEmpty()) { "Android attested vote key certificate chain is empty" }
        return AndroidAttestedVoteKeyStatus(
            exists = true,
            publicKeySha256Base64Url = sha256Base64Url(publicKey.encoded),
            publicKeyPem = publicKeyPem(publicKey),
            attestationChallengeBase64Url = challengeBase64Url,
            certificateChainDerBase64Url = chain,
        )
    }

    fun signChallenge(challengeBase64Url: String): String {
        // Creates the plain key on first use; the attested path has no such step and fails if its
        // key was never created.
        ensureKey()
        return signChallengeWithAlias(KEY_ALIAS, challengeBase64Url, "Android vote key")
    }

    fun signAttestedChallenge(challengeBase64Url: String): String {
        return signChallengeWithAlias(KEY_ALIAS_V2, challengeBase64Url, "Android attested vote key")
    }

    private fun signChallengeWithAlias(
        alias: String,
        challengeBase64Url: String,
        keyLabel: String,
    ): String {
        // Both an absent key and a non-private-key entry end in the same error.
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey
            ?: error("$keyLabel private key is missing")
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM).apply {
            initSign(privateKey)
            // The challenge is decoded first, so the signature covers the raw bytes, not the
            // base64url text.
            update(base64UrlDecode(challengeBase64Url))
        }
        return base64UrlEncode(signature.sign())
    }

    private fun loadPublicKey(alias: String): PublicKey? =
        keyStore.getCertificate(alias)?.publicKey

    private fun generateKeyPair(alias: String, attestationChallenge: ByteArray? = null) {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            ANDROID_KEYSTORE,
        )
        val purposes = KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        val builder = KeyGenParameterSpec.Builder(alias, purposes)
            .setAlgorithmParameterSpec(ECGenParameterSpec(EC_CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
        // Only the attested key gets a challenge, which the Keystore embeds in the key's
        // attestation certificate.
        if (attestationChallenge != null) {
            builder.setAttestationChallenge(attestationChallenge)
        }
        val spec = builder.build()
        keyPairGenerator.initialize(spec)
        keyPairGenerator.generateKeyPair()
    }

    private fun publicKeyPem(publicKey: PublicKey): String {
        val base64 = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
        return buildString {
            append("-----BEGIN PUBLIC KEY-----\n")
            // The encoded X.509 public key is split into 64-character lines, the standard PEM
            // layout.
            append(base64.chunked(64).joinToString("\n"))
            append("\n-----END PUBLIC KEY-----")
        }
    }

    private fun sha256Base64Url(bytes: ByteArray): String =
        base64UrlEncode(MessageDigest.getInstance("SHA-256").digest(bytes))

    companion object {
        const val KEY_ALIAS = "migjeni_android_vote_key_v1"
        const val KEY_ALIAS_V2 = "migjeni_android_vote_key_v2_attested"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val EC_CURVE = "secp256r1"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

        // Encoding and decoding share these flags: URL-safe alphabet, no padding, no line breaks;
        // for example, a 32-byte digest becomes 43 characters.
        private val BASE64_URL_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

        fun base64UrlEncode(bytes: ByteArray): String = Base64.encodeToString(bytes, BASE64_URL_FLAGS)

        fun base64UrlDecode(value: String): ByteArray = Base64.decode(value, BASE64_URL_FLAGS)
    }
}

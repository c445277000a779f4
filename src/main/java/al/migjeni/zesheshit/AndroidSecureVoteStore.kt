/*
 * Keeps JSON vote records in private shared preferences, each one encrypted with AES-GCM under a
 * 256-bit AES key held in the Android Keystore. A record is addressed by a record type plus a
 * scope, and the scope is hashed with SHA-256 so it never appears in the preference key. Writes go
 * through putJson, which encrypts the record, stores it and drops any older plaintext entry in one
 * synchronous commit. Reads try the encrypted key first and fall back to a plaintext entry stored
 * under the raw scope, which they re-save encrypted when found. The bulk reader scans every key
 * with the type prefix and counts unreadable entries instead of failing.
 */
package al.migjeni.zesheshit

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class AndroidSecureVoteStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )
    private val secureRandom = SecureRandom()
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    /**
     * The new encrypted entry and the removal of the plaintext entry are applied in one
     * synchronous edit. If commit returns false, the method throws IllegalStateException with the
     * caller's message.
     */
    fun putJson(recordType: String, scope: String, value: JSONObject, message: String) {
        val encrypted = encrypt(value.toString())
        val committed = preferences.edit()
            .putString(storageKey(recordType, scope), encrypted)
            .remove(legacyKey(recordType, scope))
            .commit()
        if (!committed) throw IllegalStateException(message)
    }

    fun readJson(recordType: String, scope: String): JSONObject? {
        val encrypted = preferences.getString(storageKey(recordType, scope), null)
        // A stored value that fails decryption or JSON parsing throws here, because this path does
        // not catch errors the way the bulk reader does.
        if (encrypted != null) return JSONObject(decrypt(encrypted))

        // Plaintext records from the legacy key are re-saved encrypted; a failed migration is ignored.
        val legacy = preferences.getString(legacyKey(recordType, scope), null) ?: return null
        // A malformed plaintext string throws JSONException to the caller.
        val value = JSONObject(legacy)
        runCatching {
            putJson(recordType, scope, value, "Stored vote record could not be migrated to encrypted storage.")
        }
        return value
    }

    fun readAllJson(recordType: String): List<JSONObject> =
        readAllJsonWithFailures(recordType).records

    fun readAllJsonWithFailures(recordType: String): AndroidVoteStoreReadAllResult {
        // The trailing colon stops one type from matching another whose name merely starts with
        // it. Hashed and plaintext keys both carry this prefix, so both forms are collected.
        val prefix = "$recordType:"
        var corruptRecordCount = 0
        // The order of the results follows the map from preferences.all and is not defined.
        val records = preferences.all
            .filterKeys { it.startsWith(prefix) }
            .mapNotNull { (_, value) ->
                if (value !is String) { corruptRecordCount += 1; return@mapNotNull null }
                runCatching {
                    if (value.startsWith(ENCRYPTED_VALUE_PREFIX)) {
                        JSONObject(decrypt(value))
                    } else {
                        val legacy = JSONObject(value)
                        // Only the record body holds the scope here. Without a scope field the
                        // record is still returned but stays in plaintext.
                        val scope = legacy.optString("scope", "")
                        if (scope.isNotBlank()) {
                            runCatching {
                                putJson(
                                    recordType,
                                    scope,
                                    legacy,
                                    "Stored vote record could not be migrated to encrypted storage.",
                                )
                            }
                        }
                        legacy
                    }
                }.getOrElse {
                    corruptRecordCount += 1
                    null
                }
            }
        return AndroidVoteStoreReadAllResult(
            records = records,
            corruptRecordCount = corruptRecordCount,
        )
    }

    fun removeJson(recordType: String, scope: String): Boolean =
        preferences.edit()
            .remove(storageKey(recordType, scope))
            .remove(legacyKey(recordType, scope))
            .commit()

    /**
     * SHA-256 gives 32 bytes, which unpadded base64url turns into 43 characters. For example, any
     * scope under type pending yields pending: followed by 43 characters.
     */
    private fun storageKey(recordType: String, scope: String) =
        "$recordType:${sha256Base64Url(scope.toByteArray(StandardCharsets.UTF_8))}"

    private fun legacyKey(recordType: String, scope: String) = "$recordType:$scope"

    private fun encrypt(plainText: String): String {
        // Each call draws a fresh random 12-byte IV, because GCM must not reuse an IV with the
        // same key. The IV is stored with the ciphertext since decrypt needs it.
        val iv = ByteArray(GCM_IV_BYTES).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            secretKey(),
            GCMParameterSpec(GCM_TAG_BITS, iv),
        )
        val ciphertext = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        // The result is enc:v1, then the IV, then the ciphertext with its tag, joined by colons.
        // The URL-safe alphabet has no colon, so decrypt's four-way split is unambiguous.
        return "$ENCRYPTED_VALUE_PREFIX:${base64UrlEncode(iv)}:${base64UrlEncode(ciphertext)}"
    }

    private fun decrypt(payload: String): String {
        val parts = payload.split(":")
        // Anything other than four parts tagged enc and v1 is rejected with
        // IllegalArgumentException before the key is used.
        require(parts.size == 4 && parts[0] == "enc" && parts[1] == "v1") {
            "Unsupported encrypted vote-store payload"
        }
        val iv = base64UrlDecode(parts[2])
        val ciphertext = base64UrlDecode(parts[3])
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(GCM_TAG_BITS, iv),
        )
        // doFinal checks the 128-bit tag, so an altered ciphertext or IV, or a different key,
        // throws instead of returning text.
        return String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
    }

    /**
     * Synchronized so that two first-time callers do not each generate a key under the same alias.
     */
    @Synchronized
    private fun secretKey(): SecretKey {
        val existing = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        if (existing != null) return existing.secretKey

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        // The key is limited to GCM with no padding and needs no user authentication before use.
        val parameters = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(AES_KEY_SIZE_BITS)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .build()
        generator.init(parameters)
        return generator.generateKey()
    }

    private fun sha256Base64Url(bytes: ByteArray): String =
        base64UrlEncode(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun base64UrlEncode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, BASE64_URL_FLAGS)

    private fun base64UrlDecode(value: String): ByteArray =
        Base64.decode(value, BASE64_URL_FLAGS)

    companion object {
        // These record type names serve as key prefixes and contain no colon, which keeps the
        // prefix scan exact.
        const val REGISTRATION_RECORD = "registration"
        const val PENDING_RECORD = "pending"
        const val COUPON_RECORD = "coupon"
        const val PARTICIPATION_MARKER_RECORD = "participation_marker"

        private const val PREFERENCES_NAME = "migjeni_android_vote_store_v1"
        private const val KEY_ALIAS = "migjeni_android_vote_store_key_v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val AES_KEY_SIZE_BITS = 256
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128
        // Keys, IVs and ciphertexts all use the URL-safe alphabet, with no line breaks and no
        // trailing equals signs.
        private const val BASE64_URL_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        // Marks encrypted values so that readAllJsonWithFailures can tell them from plaintext
        // JSON.
        private const val ENCRYPTED_VALUE_PREFIX = "enc:v1"
    }
}

/*
 * Gets Play Integrity standard tokens bound to a request hash for four request shapes:
 * registration with a public key hash, registration with an attestation challenge, registration of
 * an existing key for an event, and a proof-v2 vote. Each public method checks configuration and
 * inputs, builds a canonical JSON context, hashes it with SHA-256 and base64url-encodes the
 * digest. It can also compare that hash with one the caller supplies. Only when every check passes
 * does control reach requestPreparedToken, which reuses or prepares a
 * StandardIntegrityTokenProvider and requests a token carrying the hash. Outcomes are handed to
 * onResult as an AndroidPlayIntegrityResult rather than returned or thrown.
 */
package al.migjeni.zesheshit

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import java.security.MessageDigest

/**
 * The cached provider lives per instance, so only calls made through the same instance skip the
 * prepare step. cloudProjectNumber defaults to the build's configured value and gates every
 * request method through isConfigured.
 */
class AndroidPlayIntegrityClient(
    context: Context,
    private val cloudProjectNumber: Long = BuildConfig.MIGJENI_PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER
) {
    /**
     * Only the application context reaches the factory, and the context parameter is not kept as a
     * property, so this class holds no reference to a passed Activity.
     */
    private val manager: StandardIntegrityManager =
        IntegrityManagerFactory.createStandard(context.applicationContext)
    /**
     * Set only after a successful prepare and cleared when a token request through it fails. A
     * null provider makes the next request prepare again. Two requests started before the first
     * prepare finishes each prepare, and the last to succeed stays cached.
     */
    private var tokenProvider: StandardIntegrityTokenProvider? = null

    /**
     * A project number of zero or below counts as unset. For example, a build whose configured
     * number is 0 makes every request method report notConfigured() at once, without contacting
     * Play.
     */
    val isConfigured: Boolean
        get() = cloudProjectNumber > 0L

    /**
     * Results from the checks before the Play call reach onResult synchronously, before this
     * method returns, while results from Play arrive later from the Task listeners.
     * distributionMode goes into the hash verbatim, so anyone recomputing the hash must use the
     * same string, "apk" by default.
     */
    fun requestRegistrationToken(
        challengeId: String,
        publicKeySha256Base64Url: String,
        distributionMode: String = "apk",
        expectedRequestHash: String? = null,
        onResult: (AndroidPlayIntegrityResult) -> Unit
    ) {
        // Checked first, so an unconfigured build never reports a blank-input error.
        if (!isConfigured) {
            onResult(AndroidPlayIntegrityResult.notConfigured())
            return
        }
        // isBlank rejects both empty and whitespace-only values, such as " ", before anything is
        // hashed, so this result carries a null requestHash.
        if (challengeId.isBlank() || publicKeySha256Base64Url.isBlank()) {
            onResult(
                AndroidPlayIntegrityResult(
                    configured = true,
                    requestStarted = false,
                    tokenReceived = false,
                    requestHash = null,
                    token = null,
                    message = "Mungon celesi publik ose sfida per kontrollin teknik."
                )
            )
            return
        }

        // Only flow-specific fields are passed, so packageName and versionCode take the companion
        // defaults. Every hash built here binds "al.migjeni.zesheshit" and this build's
        // BuildConfig.VERSION_CODE.
        val requestHash = requestHashForRegistration(
            challengeId = challengeId,
            publicKeySha256Base64Url = publicKeySha256Base64Url,
            distributionMode = distributionMode
        )
        // A null expectedRequestHash skips the comparison. On a mismatch the locally computed hash
        // is still returned, so the caller can compare both values. For example, a hash built with
        // versionCode 41 never equals this build's hash when BuildConfig.VERSION_CODE is 42, and
        // in that case no Play request is made.
        if (expectedRequestHash != null && expectedRequestHash != requestHash) {
            onResult(
                AndroidPlayIntegrityResult(
                    configured = true,
                    requestStarted = false,
                    tokenReceived = false,
                    requestHash = requestHash,
                    token = null,
                    message = "Hash-i i sfides se serverit nuk perputhet me aplikacionin."
                )
            )
            return
        }

        requestPreparedToken(requestHash = requestHash, onResult = onResult)
    }

    /**
     * Follows the same sequence as requestRegistrationToken, but the hash binds an attestation
     * challenge and an event ID instead of the public key hash. All three inputs must be
     * non-blank.
     */
    fun requestKeyAttestationRegistrationToken(
        challengeId: String,
        attestationChallengeBase64Url: String,
        eventId: String,
        distributionMode: String = "apk",
        expectedRequestHash: String? = null,
        onResult: (AndroidPlayIntegrityResult) -> Unit
    ) {
        if (!isConfigured) {
            onResult(AndroidPlayIntegrityResult.notConfigured())
            return
        }
        if (challengeId.isBlank() || attestationChallengeBase64Url.isBlank() || eventId.isBlank()) {
            onResult(
                AndroidPlayIntegrityResult(
                    configured = true,
                    requestStarted = false,
                    tokenReceived = false,
                    requestHash = null,
                    token = null,
                    message = "Mungon event, sfida ose atestimi per kontrollin teknik."
                )
            )
            return
        }

        // The event ID is part of the hashed context, so the same challenge under two different
        // events yields two different contexts and hashes.
        val requestHash = requestHashForKeyAttestationRegistration(
            challengeId = challengeId,
            attestationChallengeBase64Url = attestationChallengeBase64Url,
            eventId = eventId,
            distributionMode = distributionMode
        )
        if (expectedRequestHash != null && expectedRequestHash != requestHash) {
            onResult(
                AndroidPlayIntegrityResult(
                    configured = true,
                    requestStarted = false,
                    tokenReceived = false,
                    requestHash = requestHash,
                    token = null,
                    message = "Hash-i i sfides se serverit nuk perputhet me aplikacionin."
                )
            )
            return
        }

        requestPreparedToken(requestHash = requestHash, onResult = onResult)
    }

    /**
     * Binds both the public key hash and the event ID. The context's version key and purpose
     * differ from the plain registration context, so its hashed bytes always differ from that
     * context for the same inputs.
     */
    fun requestExistingKeyRegistrationToken(
        challengeId: String,
        publicKeySha256Base64Url: String,
        eventId: String,
        distributionMode: String = "apk",
        expectedRequestHash: String? = null,
        onResult: (AndroidPlayIntegrityResult) -> Unit
    ) {
        if (!isConfigured) {
            onResult(AndroidPlayIntegrityResult.notConfigured())
            return
        }
        if (
            challengeId.isBlank() ||
            publicKeySha256Base64Url.isBlank() ||
            eventId.isBlank()
        ) {
            onResult(
                AndroidPlayIntegrityResult(
                    configured = true,
                    requestStarted = false,
                    tokenReceived = false,
                    requestHash = null,
                    token = null,
                    message = "Mungon celesi, event ose sfida per kontrollin teknik."
                )
            )
            return
        }

        val requestHash = requestHashForExistingKeyRegistration(
            challengeId = challengeId,
            publicKeySha256Base64Url = publicKeySha256Base64Url,
            eventId = eventId,
            distributionMode = distributionMode
        )
        if (expectedRequestHash != null && expectedRequestHash != requestHash) {
            onResult(
                AndroidPlayIntegrityResult(
                    configured = true,
                    requestStarted = false,
                    tokenReceived = false,
                    requestHash = requestHash,
                    token = null,
                    message = "Hash-i i sfides se serverit nuk perputhet me aplikacionin."
                )
            )
            return
        }

        requestPreparedToken(requestHash = requestHash, onResult = onResult)
    }

    /**
     * Only this flow hashes voteContextHash and androidVoteKeyHash, and only this flow passes its
     * own success message to requestPreparedToken. The other three use the default message.
     */
    fun requestProofV2VoteToken(
        challengeId: String,
        eventId: String,
        voteContextHash: String,
        androidVoteKeyHash: String,
        distributionMode: String = "apk",
        expectedRequestHash: String? = null,
        onResult: (AndroidPlayIntegrityResult) -> Unit
    ) {
        if (!isConfigured) {
            onResult(AndroidPlayIntegrityResult.notConfigured())
            return
        }
        if (
            challengeId.isBlank() ||
            eventId.isBlank() ||
            voteContextHash.isBlank() ||
            androidVoteKeyHash.isBlank()
        ) {
            onResult(
                AndroidPlayIntegrityResult(
                    configured = true,
                    requestStarted = false,
                    tokenReceived = false,
                    requestHash = null,
                    token = null,
                    message = "Mungon sfida ose konteksti i votes per kontrollin teknik."
                )
            )
            return
        }

        // Four caller values, plus package name, version code and distribution mode, go into the
        // context. Changing any one of them, even by a single character, changes the bytes that
        // are hashed.
        val requestHash = requestHashForProofV2Vote(
            challengeId = challengeId,
            eventId = eventId,
            voteContextHash = voteContextHash,
            androidVoteKeyHash = androidVoteKeyHash,
            distributionMode = distributionMode
        )
        if (expectedRequestHash != null && expectedRequestHash != requestHash) {
            onResult(
                AndroidPlayIntegrityResult(
                    configured = true,
                    requestStarted = false,
                    tokenReceived = false,
                    requestHash = requestHash,
                    token = null,
                    message = "Hash-i i sfides se votes nuk perputhet me aplikacionin."
                )
            )
            return
        }

        requestPreparedToken(
            requestHash = requestHash,
            onResult = onResult,
            successMessage = "Play Integrity u lidh me voten dhe sfiden e serverit. Tokeni perdoret vetem per kete dergim dhe nuk ruhet."
        )
    }

    /**
     * Shared tail of all four request methods. It expects requestHash to be already validated and
     * built, and it never checks isConfigured itself. requestStarted is true only once
     * provider.request has been issued, so a failed prepare, which reports false, can be told
     * apart from a failed token request.
     */
    private fun requestPreparedToken(
        requestHash: String,
        onResult: (AndroidPlayIntegrityResult) -> Unit,
        successMessage: String = "Play Integrity u lidh me sfiden e serverit. Tokeni perdoret vetem per regjistrim dhe nuk ruhet."
    ) {
        // Captures requestHash, onResult and successMessage, so one lambda serves both the
        // cached-provider path and the freshly prepared path.
        val requestTokenWithProvider: (StandardIntegrityTokenProvider) -> Unit = { provider ->
            provider.request(
                StandardIntegrityTokenRequest.builder()
                    .setRequestHash(requestHash)
                    .build()
            ).addOnSuccessListener { response ->
                val tokenText = response.token()
                // A successful response with a blank token is still reported with requestStarted
                // true, but with tokenReceived false and a null token. The provider stays cached
                // in that case, because only the failure listener clears it.
                onResult(
                    AndroidPlayIntegrityResult(
                        configured = true,
                        requestStarted = true,
                        tokenReceived = tokenText.isNotBlank(),
                        requestHash = requestHash,
                        token = tokenText.ifBlank { null },
                        message = if (tokenText.isBlank()) {
                            "Play Integrity u kthye pa token te vlefshem."
                        } else {
                            successMessage
                        }
                    )
                )
            }.addOnFailureListener { error ->
                // An invalid or expired provider keeps failing, so the next request prepares anew.
                tokenProvider = null
                onResult(
                    AndroidPlayIntegrityResult(
                        configured = true,
                        requestStarted = true,
                        tokenReceived = false,
                        requestHash = requestHash,
                        token = null,
                        message = "Play Integrity nuk ktheu token: ${error.safeMessage()}"
                    )
                )
            }
        }

        // Reuse the already prepared provider instead of preparing a new one.
        tokenProvider?.let { provider ->
            requestTokenWithProvider(provider)
            // Because let is inline, this returns from requestPreparedToken itself, so a cached
            // provider never triggers a prepare.
            return
        }

        // Reached only when no provider was cached at the check above. A failed prepare leaves
        // tokenProvider as it was and reports requestStarted false, so a later call prepares again
        // while the field is still null.
        manager.prepareIntegrityToken(
            PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(cloudProjectNumber)
                .build()
        ).addOnSuccessListener { provider ->
            tokenProvider = provider
            // Cached before the token request, so later calls reuse this provider unless this
            // request fails.
            requestTokenWithProvider(provider)
        }.addOnFailureListener { error ->
            onResult(
                AndroidPlayIntegrityResult(
                    configured = true,
                    requestStarted = false,
                    tokenReceived = false,
                    requestHash = requestHash,
                    token = null,
                    message = "Play Integrity nuk u pergatit: ${error.safeMessage()}"
                )
            )
        }
    }

    /**
     * The context builders and hash functions need no instance, so any code can rebuild the exact
     * request hash for given inputs. They share the default package name, version code and
     * distribution mode that the request methods rely on.
     */
    companion object {
        /**
         * Hashes the UTF-8 bytes of the canonical context with SHA-256, then encodes the digest
         * with AndroidVoteKeyManager.base64UrlEncode. The digest is always 32 bytes whatever the
         * input length, so the encoded hash has a fixed length.
         */
        fun requestHashForRegistration(
            challengeId: String,
            publicKeySha256Base64Url: String,
            packageName: String = "al.migjeni.zesheshit",
            versionCode: Int = BuildConfig.VERSION_CODE,
            distributionMode: String = "apk"
        ): String {
            val context = canonicalRegistrationContext(
                challengeId = challengeId,
                publicKeySha256Base64Url = publicKeySha256Base64Url,
                packageName = packageName,
                versionCode = versionCode,
                distributionMode = distributionMode
            )
            // MessageDigest.getInstance creates a fresh digest on each call, so concurrent calls
            // share no digest state.
            return AndroidVoteKeyManager.base64UrlEncode(
                MessageDigest.getInstance("SHA-256")
                    .digest(context.toByteArray(Charsets.UTF_8))
            )
        }

        /**
         * Uses the same digest and encoding steps as requestHashForRegistration, applied to the
         * key-attestation context.
         */
        fun requestHashForKeyAttestationRegistration(
            challengeId: String,
            attestationChallengeBase64Url: String,
            eventId: String,
            packageName: String = "al.migjeni.zesheshit",
            versionCode: Int = BuildConfig.VERSION_CODE,
            distributionMode: String = "apk"
        ): String {
            val context = canonicalKeyAttestationRegistrationContext(
                challengeId = challengeId,
                attestationChallengeBase64Url = attestationChallengeBase64Url,
                eventId = eventId,
                packageName = packageName,
                versionCode = versionCode,
                distributionMode = distributionMode
            )
            return AndroidVoteKeyManager.base64UrlEncode(
                MessageDigest.getInstance("SHA-256")
                    .digest(context.toByteArray(Charsets.UTF_8))
            )
        }

        fun requestHashForExistingKeyRegistration(
            challengeId: String,
            publicKeySha256Base64Url: String,
            eventId: String,
            packageName: String = "al.migjeni.zesheshit",
            versionCode: Int = BuildConfig.VERSION_CODE,
            distributionMode: String = "apk"
        ): String {
            val context = canonicalExistingKeyRegistrationContext(
                challengeId = challengeId,
                publicKeySha256Base64Url = publicKeySha256Base64Url,
                eventId = eventId,
                packageName = packageName,
                versionCode = versionCode,
                distributionMode = distributionMode
            )
            return AndroidVoteKeyManager.base64UrlEncode(
                MessageDigest.getInstance("SHA-256")
                    .digest(context.toByteArray(Charsets.UTF_8))
            )
        }

        /**
         * Passing packageName or versionCode explicitly lets a caller compute the hash for another
         * build. For example, passing versionCode 41 from a build at 42 gives the hash that build
         * 41 would send.
         */
        fun requestHashForProofV2Vote(
            challengeId: String,
            eventId: String,
            voteContextHash: String,
            androidVoteKeyHash: String,
            packageName: String = "al.migjeni.zesheshit",
            versionCode: Int = BuildConfig.VERSION_CODE,
            distributionMode: String = "apk"
        ): String {
            val context = canonicalProofV2VoteContext(
                challengeId = challengeId,
                eventId = eventId,
                voteContextHash = voteContextHash,
                androidVoteKeyHash = androidVoteKeyHash,
                packageName = packageName,
                versionCode = versionCode,
                distributionMode = distributionMode
            )
            return AndroidVoteKeyManager.base64UrlEncode(
                MessageDigest.getInstance("SHA-256")
                    .digest(context.toByteArray(Charsets.UTF_8))
            )
        }

        /**
         * Hand-built JSON with keys in ascending alphabetical order, no whitespace, and
         * version_code as a bare number, so the byte string is fixed for given inputs. Reordering
         * keys, adding spaces or quoting the number changes the hash. Example: versionCode 42 with
         * distributionMode "apk" yields ...,"distribution_mode":"apk",...,"version_code":42}.
         */
        fun canonicalRegistrationContext(
            challengeId: String,
            publicKeySha256Base64Url: String,
            packageName: String = "al.migjeni.zesheshit",
            versionCode: Int = BuildConfig.VERSION_CODE,
            distributionMode: String = "apk"
        ): String =
            "{" +
                "\"android_registration_context_version\":1," +
                "\"android_vote_key_public_key_sha256\":\"${jsonEscape(publicKeySha256Base64Url)}\"," +
                "\"challenge_id\":\"${jsonEscape(challengeId)}\"," +
                "\"distribution_mode\":\"${jsonEscape(distributionMode)}\"," +
                "\"package_name\":\"${jsonEscape(packageName)}\"," +
                "\"purpose\":\"android_register\"," +
                "\"version_code\":$versionCode" +
                "}"

        /**
         * Keys are again sorted: android_key_attestation_registration_context_version comes before
         * attestation_challenge because "an" precedes "at". A new field has to be inserted at its
         * sorted position to keep that order.
         */
        fun canonicalKeyAttestationRegistrationContext(
            challengeId: String,
            attestationChallengeBase64Url: String,
            eventId: String,
            packageName: String = "al.migjeni.zesheshit",
            versionCode: Int = BuildConfig.VERSION_CODE,
            distributionMode: String = "apk"
        ): String =
            "{" +
                "\"android_key_attestation_registration_context_version\":1," +
                "\"attestation_challenge\":\"${jsonEscape(attestationChallengeBase64Url)}\"," +
                "\"challenge_id\":\"${jsonEscape(challengeId)}\"," +
                "\"distribution_mode\":\"${jsonEscape(distributionMode)}\"," +
                "\"event_id\":\"${jsonEscape(eventId)}\"," +
                "\"package_name\":\"${jsonEscape(packageName)}\"," +
                "\"purpose\":\"android_register_key_attestation\"," +
                "\"version_code\":$versionCode" +
                "}"

        /**
         * Shares the public key field with the registration context, but adds event_id and uses
         * its own version key and purpose value. These keep the bytes of the two contexts distinct
         * for equal inputs.
         */
        fun canonicalExistingKeyRegistrationContext(
            challengeId: String,
            publicKeySha256Base64Url: String,
            eventId: String,
            packageName: String = "al.migjeni.zesheshit",
            versionCode: Int = BuildConfig.VERSION_CODE,
            distributionMode: String = "apk"
        ): String =
            "{" +
                "\"android_existing_key_registration_context_version\":1," +
                "\"android_vote_key_public_key_sha256\":\"${jsonEscape(publicKeySha256Base64Url)}\"," +
                "\"challenge_id\":\"${jsonEscape(challengeId)}\"," +
                "\"distribution_mode\":\"${jsonEscape(distributionMode)}\"," +
                "\"event_id\":\"${jsonEscape(eventId)}\"," +
                "\"package_name\":\"${jsonEscape(packageName)}\"," +
                "\"purpose\":\"android_register_existing_key\"," +
                "\"version_code\":$versionCode" +
                "}"

        /**
         * The two numeric fields, proof_version 2 and version_code, are written unquoted.
         * android_v2_vote_context_version precedes android_vote_key_hash because the character '2'
         * sorts before 'o', and proof_version precedes purpose because 'r' sorts before 'u', which
         * keeps the sorted-key order.
         */
        fun canonicalProofV2VoteContext(
            challengeId: String,
            eventId: String,
            voteContextHash: String,
            androidVoteKeyHash: String,
            packageName: String = "al.migjeni.zesheshit",
            versionCode: Int = BuildConfig.VERSION_CODE,
            distributionMode: String = "apk"
        ): String =
            "{" +
                "\"android_v2_vote_context_version\":1," +
                "\"android_vote_key_hash\":\"${jsonEscape(androidVoteKeyHash)}\"," +
                "\"challenge_id\":\"${jsonEscape(challengeId)}\"," +
                "\"distribution_mode\":\"${jsonEscape(distributionMode)}\"," +
                "\"event_id\":\"${jsonEscape(eventId)}\"," +
                "\"package_name\":\"${jsonEscape(packageName)}\"," +
                "\"proof_version\":2," +
                "\"purpose\":\"android_v2_vote\"," +
                "\"version_code\":$versionCode," +
                "\"vote_context_hash\":\"${jsonEscape(voteContextHash)}\"" +
                "}"

        /**
         * Backslashes are escaped first. Doing that step after the quote step would double the
         * backslash just inserted, turning a"b into a\\"b instead of a\"b. Only backslash, double
         * quote, newline, carriage return and tab are rewritten; every other character passes
         * through and is hashed as its UTF-8 bytes.
         */
        private fun jsonEscape(value: String): String =
            value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")

        /**
         * Falls back to the exception's simple class name when it has no localized message, so an
         * exception thrown without a message still shows up in the result text as its class name.
         */
        private fun Exception.safeMessage(): String =
            localizedMessage ?: javaClass.simpleName
    }
}

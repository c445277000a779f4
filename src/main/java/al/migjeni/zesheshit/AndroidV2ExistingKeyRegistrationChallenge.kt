/*
 * Carries one registration challenge for an existing key: proof version, challenge, request hash,
 * expiry, event and app identity.
 */
package al.migjeni.zesheshit

internal data class AndroidV2ExistingKeyRegistrationChallenge(
    val proofVersion: Int,
    val challengeId: String,
    val challenge: String,
    val requestHash: String,
    val expiresAtUtc: String,
    val eventId: String,
    val packageName: String,
    val versionCode: Int,
    val distributionMode: String,
)

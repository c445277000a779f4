/*
 * Immutable holder for a registration challenge, its request hash, its UTC expiry and the app
 * build it targets.
 */
package al.migjeni.zesheshit

data class AndroidRegistrationChallenge(
    val challengeId: String,
    val challenge: String,
    val requestHash: String,
    val expiresAtUtc: String,
    val packageName: String,
    val versionCode: Int,
    val distributionMode: String,
)

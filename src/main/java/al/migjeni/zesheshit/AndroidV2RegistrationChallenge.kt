/*
 * Groups one registration challenge's proof version, challenge strings, request hash, expiry text
 * and app identity into an immutable value compared field by field.
 */
package al.migjeni.zesheshit

internal data class AndroidV2RegistrationChallenge(
  val proofVersion: Int,
  val challengeId: String,
  val challenge: String,
  val attestationChallenge: String,
  val requestHash: String,
  val expiresAtUtc: String,
  val eventId: String,
  val packageName: String,
  val versionCode: Int,
  val distributionMode: String,
)

/*
 * Groups one vote challenge's proof version, request hash, expiry text, vote key hash and app
 * identity into an immutable value with generated equality and copy.
 */
package al.migjeni.zesheshit

internal data class AndroidV2VoteChallenge(
  val proofVersion: Int,
  val challengeId: String,
  val challenge: String,
  val requestHash: String,
  val expiresAtUtc: String,
  val eventId: String,
  val androidVoteKeyHash: String,
  val packageName: String,
  val versionCode: Int,
  val distributionMode: String,
)

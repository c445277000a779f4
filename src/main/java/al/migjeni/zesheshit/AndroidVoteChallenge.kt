/*
 * Carries the same nine fields as AndroidV2VoteChallenge without proofVersion, so the two types
 * never compare equal.
 */
package al.migjeni.zesheshit

internal data class AndroidVoteChallenge(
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

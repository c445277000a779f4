/*
 * Immutable registration outcome: a success flag plus the event and vote-key hash.
 */
package al.migjeni.zesheshit

data class AndroidRegistrationResult(
    val ok: Boolean,
    val eventId: String,
    val androidVoteKeyHash: String,
)

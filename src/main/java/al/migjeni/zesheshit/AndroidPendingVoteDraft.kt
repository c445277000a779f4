/*
 * Holds saved vote answers, tied to scope, event, config hash and key.
 */
package al.migjeni.zesheshit

internal data class AndroidPendingVoteDraft(
    val scope: String,
    val eventId: String,
    val configHash: String,
    val publicKeySha256Base64Url: String,
    val answersJson: String,
    val savedAtMillis: Long
)

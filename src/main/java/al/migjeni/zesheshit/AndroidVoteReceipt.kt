/*
 * Carries an accepted-vote receipt: whether it was new or repeated, its identifier, sequence and
 * entry hash.
 */
package al.migjeni.zesheshit

data class AndroidVoteReceipt(
    val ok: Boolean,
    val alreadyAccepted: Boolean,
    val eventId: String,
    val receiptId: String,
    val acceptedAtUtc: String,
    val configHash: String?,
    val sequence: Int,
    val entryHash: String,
)

/*
 * Holds one saved accepted vote: event and receipt details, raw and display answers as JSON
 * strings, and the save time.
 */
package al.migjeni.zesheshit

internal data class AndroidVoteCoupon(
    val scope: String,
    val eventId: String,
    val title: String,
    val date: String,
    val configHash: String,
    val receiptId: String,
    val acceptedAtUtc: String,
    val answersJson: String,
    val answersDisplayJson: String,
    val savedAtMillis: Long,
)

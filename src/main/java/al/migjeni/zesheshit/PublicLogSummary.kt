package al.migjeni.zesheshit

/**
 * Summary of a public log: its event, config hash, entry count, final hash and latest receipt.
 */
data class PublicLogSummary(
    val eventId: String,
    val configHash: String,
    val generatedAtUtc: String,
    val entryCount: Int,
    val finalHash: String,
    val latestReceiptId: String?,
)

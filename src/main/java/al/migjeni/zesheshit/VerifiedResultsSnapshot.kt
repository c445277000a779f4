package al.migjeni.zesheshit

/**
 * Results recounted from the public log on the phone, with the log's summary.
 */
data class VerifiedResultsSnapshot(
    val results: Results,
    val publicLog: PublicLogSummary,
)

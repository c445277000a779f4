package al.migjeni.zesheshit

/**
 * What one load from the server gives: the verified event, the server time and, once recounted,
 * the results and the public log summary.
 */
data class RemoteSnapshot(
    val event: EventConfig?,
    val serverTime: ServerTime,
    val results: Results?,
    val publicLog: PublicLogSummary?,
)

package al.migjeni.zesheshit

/**
 * Signed event configuration. The signature metadata travels with the config.
 */
data class EventConfig(
    val eventId: String,
    val title: String,
    val date: String,
    val configHash: String,
    val signatureKeyId: String,
    val signedAtUtc: String,
    val windowLabel: String,
    val windowFromUtc: String,
    val windowToUtc: String,
    val presencePolicy: GPSPresencePolicy,
    val ballots: List<BallotQuestion>,
    val displaySlogans: List<String>,
    val honestyStatement: String
)

package al.migjeni.zesheshit

/**
 * Records that this phone took part in an event, without the answers.
 */
internal data class AndroidVoteParticipationMarker(
    val scope: String,
    val eventId: String,
    val title: String,
    val date: String,
    val configHash: String,
    val acceptedAtUtc: String,
    val savedAtMillis: Long,
)

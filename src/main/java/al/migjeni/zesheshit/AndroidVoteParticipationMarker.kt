package al.migjeni.zesheshit

/**
 * Private to this file, so no other file can construct or read it.
 */
private data class AndroidVoteParticipationMarker(
    val scope: String,
    val eventId: String,
    val title: String,
    val date: String,
    val configHash: String,
    val acceptedAtUtc: String,
    val savedAtMillis: Long,
)

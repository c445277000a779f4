/*
 * The recount of one event: totals, hashes, generation time and ballot tallies.
 */
package al.migjeni.zesheshit

data class Results(
    val eventId: String,
    val configHash: String,
    val entryCount: Int,
    val totalVotes: Int,
    val generatedAtUtc: String,
    val finalHash: String,
    val ballots: List<ResultBallot>,
)

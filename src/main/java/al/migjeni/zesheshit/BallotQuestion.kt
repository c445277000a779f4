package al.migjeni.zesheshit

/**
 * One ballot of a signed event config. Choice ballots carry options; text ballots carry a
 * placeholder, help text and maxLength instead.
 */
data class BallotQuestion(
    val id: String,
    val title: String,
    val kind: String,
    val responseType: String,
    val options: List<BallotOption>,
    val placeholder: String?,
    val helpText: String?,
    val maxLength: Int,
)

/*
 * One ballot's recounted tally, with its total answers and option counts.
 */
package al.migjeni.zesheshit

data class ResultBallot(
    val id: String,
    val title: String,
    val totalAnswers: Int,
    val options: List<ResultOption>,
)

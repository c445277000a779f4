/*
 * Holds one ballot's title and its chosen answer as display text.
 */
package al.migjeni.zesheshit

internal data class AndroidVoteCouponAnswer(
    val ballotId: String,
    val ballotTitle: String,
    val answerText: String,
)

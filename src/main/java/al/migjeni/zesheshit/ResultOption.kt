package al.migjeni.zesheshit

/**
 * percent is a whole number from 0 to 100.
 */
data class ResultOption(
    val id: String,
    val text: String,
    val count: Int,
    val percent: Int,
)

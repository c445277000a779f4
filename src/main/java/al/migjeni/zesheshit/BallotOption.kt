package al.migjeni.zesheshit

data class BallotOption(
    val id: String,
    val text: String,
)

/*
 * The server's clock as a UTC string and as Unix milliseconds.
 */
package al.migjeni.zesheshit

data class ServerTime(
    val serverTimeUtc: String,
    val unixTimeMs: Long,
)

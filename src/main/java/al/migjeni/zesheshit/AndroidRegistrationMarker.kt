/*
 * Internal immutable record of a saved registration: event, key hashes and build, stamped with a
 * save time in milliseconds.
 */
package al.migjeni.zesheshit

internal data class AndroidRegistrationMarker(
    val scope: String,
    val eventId: String,
    val publicKeySha256Base64Url: String,
    val androidVoteKeyHash: String,
    val versionCode: Int,
    val distributionMode: String,
    val savedAtMillis: Long,
)

/*
 * Reports whether a vote key exists, with its fingerprint and PEM; missing() leaves both null.
 */
package al.migjeni.zesheshit

internal data class AndroidVoteKeyStatus(
    val exists: Boolean,
    val publicKeySha256Base64Url: String?,
    val publicKeyPem: String?,
) {
    companion object {
        fun missing(): AndroidVoteKeyStatus = AndroidVoteKeyStatus(false, null, null)
    }
}

/*
 * Holds a vote key's public key data, attestation challenge and certificate chain.
 */
package al.migjeni.zesheshit

data class AndroidAttestedVoteKeyStatus(
    val exists: Boolean,
    val publicKeySha256Base64Url: String,
    val publicKeyPem: String,
    val attestationChallengeBase64Url: String,
    val certificateChainDerBase64Url: List<String>
)

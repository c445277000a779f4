package al.migjeni.zesheshit

/**
 * An event config whose signature, key id and hash have been verified.
 */
data class VerifiedSignedEventConfig(
    val eventConfig: EventConfig,
    val configHash: String,
    val signatureKeyId: String,
    val signedAtUtc: String,
)

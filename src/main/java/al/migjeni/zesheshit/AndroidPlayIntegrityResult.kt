/*
 * Describes the Play Integrity request state: whether it is configured, started and has a token,
 * plus a user-facing message.
 */
package al.migjeni.zesheshit

data class AndroidPlayIntegrityResult(
    val configured: Boolean,
    val requestStarted: Boolean,
    val tokenReceived: Boolean,
    val requestHash: String?,
    val token: String?,
    val message: String
) {
    companion object {
        /**
         * Same as notStarted with configured false, which gives the missing-project message.
         */
        fun notConfigured() = notStarted(configured = false)

        /**
         * Uses the ready message when configured is true and the missing-project message
         * otherwise. Hash and token stay null.
         */
        fun notStarted(configured: Boolean) = AndroidPlayIntegrityResult(
            configured = configured,
            requestStarted = false,
            tokenReceived = false,
            requestHash = null,
            token = null,
            message = if (configured) "Gati per kontrollin teknik te aplikacionit." else
                "Mungon numri i Google Cloud project per Play Integrity."
        )

        /**
         * Differs from notStarted only in its message; requestStarted and tokenReceived stay false
         * while waiting.
         */
        fun checking(configured: Boolean) = AndroidPlayIntegrityResult(
            configured = configured,
            requestStarted = false,
            tokenReceived = false,
            requestHash = null,
            token = null,
            message = "Duke kerkuar token nga Google Play Integrity..."
        )
    }
}

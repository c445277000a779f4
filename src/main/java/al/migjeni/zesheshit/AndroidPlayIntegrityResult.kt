package al.migjeni.zesheshit

data class AndroidPlayIntegrityResult(
    val configured: Boolean,
    val prepared: Boolean,
    val checked: Boolean,
    val requestHash: String?,
    val playIntegrityToken: String?,
    val message: String
) {
    companion object {
        /**
         * Same as notStarted with configured false, which gives the missing project message.
         */
        fun notConfigured() = notStarted(configured = false)

        fun notStarted(configured: Boolean) = AndroidPlayIntegrityResult(
            configured = configured,
            prepared = false,
            checked = false,
            requestHash = null,
            playIntegrityToken = null,
            message = if (configured) "Gati per kontrollin teknik te aplikacionit." else
                "Mungon numri i Google Cloud project per Play Integrity."
        )

        /**
         * Differs from notStarted only in its message; prepared and checked stay false while
         * waiting.
         */
        fun checking(configured: Boolean) = AndroidPlayIntegrityResult(
            configured = configured,
            prepared = false,
            checked = false,
            requestHash = null,
            playIntegrityToken = null,
            message = "Duke kerkuar token nga Google Play Integrity..."
        )
    }
}

/*
 * Immutable registration status for display; the companion builds two unregistered presets with
 * Albanian messages.
 */
package al.migjeni.zesheshit

internal data class AndroidRegistrationUiStatus(
    val registered: Boolean,
    val keyHash: String?,
    val message: String,
    val eventId: String? = null,
    val publicKeySha256Base64Url: String? = null,
) {
    companion object {
        /**
         * Nothing prepared yet; the key hash is null, and the event id and public-key digest take
         * their null defaults.
         */
        fun notStarted() = AndroidRegistrationUiStatus(
            registered = false,
            keyHash = null,
            message = "Aplikacioni nuk është përgatitur ende për këtë votim.",
        )

        /**
         * Preparation in progress; still unregistered with a null key hash, like notStarted.
         */
        fun checking() = AndroidRegistrationUiStatus(
            registered = false,
            keyHash = null,
            message = "Duke përgatitur aplikacionin...",
        )
    }
}

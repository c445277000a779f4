/*
 * Thrown when a pending vote draft fails verification.
 */
package al.migjeni.zesheshit

internal class AndroidPendingVoteDraftUnverifiedException(
    message: String
) : IllegalStateException(message)

/*
 * Holds the immutable outcome of a location check: a status, a user-facing reason title and
 * detail, and the counts of valid and required samples for showing progress. The companion
 * factories fix the text for the not-started, checking and eligible states, and only `ineligible`
 * takes its text from the caller.
 */
package al.migjeni.zesheshit

data class LocationEligibilityResult(
    val status: Status,
    val reasonTitle: String,
    val reasonDetail: String,
    val validSampleCount: Int,
    val requiredSampleCount: Int,
) {
    enum class Status {
        NOT_STARTED,
        CHECKING,
        ELIGIBLE,
        INELIGIBLE,
    }

    /**
     * Only `ELIGIBLE` counts as eligible, so `CHECKING` and `NOT_STARTED` both read as false.
     */
    val isEligible: Boolean get() = status == Status.ELIGIBLE

    companion object {
        /**
         * Both counts are zero here, so progress shows 0 of 0 before any check starts.
         */
        fun notStarted(): LocationEligibilityResult = LocationEligibilityResult(
            status = Status.NOT_STARTED,
            reasonTitle = "Gati per kontroll",
            reasonDetail = "Vendndodhja kontrollohet vetem ne kete telefon.",
            validSampleCount = 0,
            requiredSampleCount = 0,
        )

        fun checking(validSampleCount: Int, requiredSampleCount: Int): LocationEligibilityResult =
            LocationEligibilityResult(
                status = Status.CHECKING,
                reasonTitle = "Kontrolli po kryhet",
                reasonDetail = "Mbajeni aplikacionin hapur brenda zones se votimit.",
                validSampleCount = validSampleCount,
                requiredSampleCount = requiredSampleCount,
            )

        fun eligible(validSampleCount: Int, requiredSampleCount: Int): LocationEligibilityResult =
            LocationEligibilityResult(
                status = Status.ELIGIBLE,
                reasonTitle = "Brenda zones se votimit",
                reasonDetail = "Kontrolli lokal kaloi. Koordinatat nuk u derguan.",
                validSampleCount = validSampleCount,
                requiredSampleCount = requiredSampleCount,
            )

        fun ineligible(
            title: String,
            detail: String,
            validSampleCount: Int,
            requiredSampleCount: Int,
        ): LocationEligibilityResult = LocationEligibilityResult(
            status = Status.INELIGIBLE,
            reasonTitle = title,
            reasonDetail = detail,
            validSampleCount = validSampleCount,
            requiredSampleCount = requiredSampleCount,
        )
    }
}

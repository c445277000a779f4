package al.migjeni.zesheshit

internal class RefreshAcceptedAtThenDescendingComparator(
    private val primary: Comparator<AndroidVoteCoupon>,
) : Comparator<AndroidVoteCoupon> {
    override fun compare(
        first: AndroidVoteCoupon,
        second: AndroidVoteCoupon,
    ): Int {
        val comparison = primary.compare(first, second)
        // Ties on the primary order fall back to acceptedAtUtc, descending, compared as text.
        return if (comparison == 0) {
            compareValues(second.acceptedAtUtc, first.acceptedAtUtc)
        } else {
            comparison
        }
    }
}

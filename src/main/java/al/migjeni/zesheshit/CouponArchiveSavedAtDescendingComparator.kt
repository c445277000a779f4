/*
 * Sorts archived coupons newest first by swapping the savedAtMillis operands, so larger values
 * come first.
 */
package al.migjeni.zesheshit

internal class CouponArchiveSavedAtDescendingComparator : Comparator<AndroidVoteCoupon> {
    override fun compare(
        first: AndroidVoteCoupon,
        second: AndroidVoteCoupon,
    ): Int = compareValues(second.savedAtMillis, first.savedAtMillis)
}

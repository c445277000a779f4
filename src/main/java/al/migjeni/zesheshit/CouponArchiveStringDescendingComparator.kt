/*
 * Orders strings in reverse natural order by swapping the operands given to compareValues.
 */
package al.migjeni.zesheshit

internal class CouponArchiveStringDescendingComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        return compareValues(second, first)
    }
}

package al.migjeni.zesheshit

/**
 * A projected point in meters on a local plane.
 */
data class MetricPoint(
    val x: Double,
    val y: Double,
)

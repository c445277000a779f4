package al.migjeni.zesheshit

/**
 * A point in degrees, latitude first, as the config's lat_lon polygon lists it.
 */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
)

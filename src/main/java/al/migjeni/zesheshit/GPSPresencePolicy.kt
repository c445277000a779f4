package al.migjeni.zesheshit

/**
 * GPS presence policy of an event config.
 */
data class GPSPresencePolicy(
    val polygon: List<GeoPoint>,
    val requiredAccuracyMeters: Double,
    val bufferMeters: Double,
    val bufferRequiredAccuracyMeters: Double,
    val maxLocationAgeSeconds: Long,
    val verificationDurationSeconds: Long,
    val minimumValidSamples: Int,
    val minimumEdgeDistanceMeters: Double,
    val rejectSimulatedLocation: Boolean,
    val rejectExternalAccessory: Boolean
)

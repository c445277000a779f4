/*
 * One location fix with its accuracy, timestamp and source flags, as checked for eligibility.
 */
package al.migjeni.zesheshit

data class LocationEligibilitySample(
    val latitude: Double,
    val longitude: Double,
    val horizontalAccuracy: Double,
    val timestampMillis: Long,
    val isSimulatedBySoftware: Boolean,
    val isProducedByExternalAccessory: Boolean,
)

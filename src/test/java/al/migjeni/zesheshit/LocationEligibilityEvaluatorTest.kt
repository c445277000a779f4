/*
 * Unit tests of LocationEligibilityEvaluator against a fixed square zone and policy. They cover
 * samples accepted inside the zone and in the buffer, the reason title given for each kind of
 * rejected sample, a jump between samples that is too fast, too few samples before and at the
 * final check, and a polygon with too few corners.
 */
package al.migjeni.zesheshit

import al.migjeni.zesheshit.LocationEligibilityResult.Status
import org.junit.Assert.assertEquals
import org.junit.Test

class LocationEligibilityEvaluatorTest {
    // A square of about 1.1 km per side around (41.32, 19.82).
    private val policy = GPSPresencePolicy(
        polygon = listOf(GeoPoint(41.315, 19.813), GeoPoint(41.325, 19.813), GeoPoint(41.325, 19.827), GeoPoint(41.315, 19.827)),
        requiredAccuracyMeters = 30.0,
        bufferMeters = 20.0,
        bufferRequiredAccuracyMeters = 10.0,
        maxLocationAgeSeconds = 30,
        verificationDurationSeconds = 20,
        minimumValidSamples = 3,
        minimumEdgeDistanceMeters = 15.0,
        rejectSimulatedLocation = true,
        rejectExternalAccessory = true,
    )
    /**
     * A fixed now in milliseconds makes every sample age exact.
     */
    private val now = 1_800_000_000_000L

    /**
     * By default a sample lies at the zone's center, has 8 m accuracy and is 1 s old, with its
     * time set to now minus ageMillis.
     */
    private fun sample(
        latitude: Double = 41.32,
        longitude: Double = 19.82,
        accuracy: Double = 8.0,
        ageMillis: Long = 1_000,
        simulated: Boolean = false,
        external: Boolean = false,
    ) = LocationEligibilitySample(latitude, longitude, accuracy, now - ageMillis, simulated, external)

    /**
     * Three samples, the policy's minimum, each built from its index.
     */
    private fun threeOf(make: (Int) -> LocationEligibilitySample) = List(3) { make(it) }

    private fun evaluate(samples: List<LocationEligibilitySample>, isFinal: Boolean = true) =
        LocationEligibilityEvaluator.evaluate(samples, now, policy, isFinal)

    @Test
    fun insideAndBufferSamplesAreEligible() {
        // Ages of 1, 2 and 3 s stay under the 30 s age limit.
        assertEquals(Status.ELIGIBLE, evaluate(threeOf { sample(ageMillis = 1_000L + it * 1_000) }).status)
        // About 11 m west of the western edge: inside the 20 m buffer, at the buffer's accuracy.
        val buffer = evaluate(threeOf { sample(longitude = 19.81287, ageMillis = 1_000L + it * 1_000) })
        assertEquals(Status.ELIGIBLE, buffer.status)
        // At 20 m accuracy the buffer point is within the 30 m limit for inside points but above
        // the 10 m buffer limit, so it is refused as inaccurate.
        val coarseInBuffer = evaluate(threeOf { sample(longitude = 19.81287, accuracy = 20.0, ageMillis = 1_000L + it * 1_000) })
        assertEquals("Sinjal GPS i pasakte", coarseInBuffer.reasonTitle)
    }

    @Test
    fun eachRejectedSampleGivesItsReasonWhenFinal() {
        // A latitude of 41.33 lies about 550 m north of the edge; with 50 m accuracy, the accuracy
        // reason is reported instead of the zone reason. A latitude of 41.3151 lies about 11 m
        // inside the southern edge, under the 15 m minimum edge distance.
        val cases = listOf(
            threeOf { sample(latitude = 41.33) } to "Jashte zones se votimit",
            threeOf { sample(latitude = 41.33, accuracy = 50.0) } to "Sinjal GPS i pasakte",
            threeOf { sample(latitude = 41.3151) } to "Shume afer kufirit te zones",
            threeOf { sample(accuracy = 45.0) } to "Sinjal GPS i pasakte",
            threeOf { sample(accuracy = 0.0) } to "Sinjal GPS i pasakte",
            threeOf { sample(ageMillis = 31_000) } to "Sinjal i vjeter",
            threeOf { sample(ageMillis = -5_000) } to "Sinjal i vjeter",
            listOf(sample(), sample(simulated = true)) to "Vendndodhje e simuluar",
            listOf(sample(external = true)) to "Vendndodhje nga pajisje e jashtme",
            emptyList<LocationEligibilitySample>() to "Kontrolli nuk kaloi",
        )
        // The expected title also serves as the assertion message, so a failure names its case.
        for ((samples, title) in cases) {
            val result = evaluate(samples)
            assertEquals(title, Status.INELIGIBLE, result.status)
            assertEquals(title, result.reasonTitle)
        }
        // Only the sample that is not simulated is counted as valid.
        assertEquals(1, evaluate(listOf(sample(), sample(simulated = true))).validSampleCount)
    }

    @Test
    fun anImpossibleJumpIsRefused() {
        // In 1 s the fix moves 0.001 degrees of latitude, about 111 m, which is refused even
        // before the final check.
        val jump = listOf(sample(ageMillis = 3_000), sample(ageMillis = 2_000), sample(latitude = 41.321, ageMillis = 1_000))
        assertEquals("Levizje e pamundur", evaluate(jump, isFinal = false).reasonTitle)
    }

    @Test
    fun tooFewSamplesKeepCheckingUntilFinal() {
        val two = List(2) { sample(ageMillis = 1_000L + it * 1_000) }
        // With two of three samples and isFinal false, the result keeps checking and reports both
        // counts.
        val checking = evaluate(two, isFinal = false)
        assertEquals(Status.CHECKING, checking.status)
        assertEquals(2, checking.validSampleCount)
        assertEquals(3, checking.requiredSampleCount)
        // At the final check, the same two samples are refused.
        assertEquals(Status.INELIGIBLE, evaluate(two).status)
        // A two-point polygon cannot enclose an area, so the configuration is refused.
        val twoCorners = policy.copy(polygon = policy.polygon.take(2))
        assertEquals("Konfigurim i pavlefshem", LocationEligibilityEvaluator.evaluate(two, now, twoCorners).reasonTitle)
    }
}

/*
 * Decides whether recent location fixes place the phone inside a polygon zone. `evaluate` sorts
 * the samples and keeps the ten newest. It checks each one for age, simulated or
 * external-accessory source, accuracy, inside-or-buffer position and distance from the edge. It
 * returns eligible when enough samples pass and no two accepted fixes imply an impossible speed,
 * and ineligible on a hard failure or when `isFinal` is set; otherwise it returns checking. The
 * object holds no state: the point-in-polygon test uses raw degrees, edge distances use an
 * equirectangular projection, and speed uses haversine distance.
 */
package al.migjeni.zesheshit

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object LocationEligibilityEvaluator {
    /**
     * Mean Earth radius, shared by the haversine distance and the metric projection.
     */
    private const val EarthRadiusMeters = 6_371_000.0
    /**
     * A jump is impossible above this speed: 100 m covered in 5 s is 20 m/s and is rejected, while
     * 50 m in 5 s is 10 m/s and passes.
     */
    private const val MaximumPlausibleSpeedMetersPerSecond = 12.0

    fun evaluate(
        samples: List<LocationEligibilitySample>,
        nowMillis: Long,
        policy: GPSPresencePolicy,
        isFinal: Boolean = false
    ): LocationEligibilityResult {
        // Fewer than three vertices cannot enclose an area, so the check fails before any sample
        // is looked at and reports zero valid samples.
        if (policy.polygon.size < 3) {
            return LocationEligibilityResult.ineligible(
                title = "Konfigurim i pavlefshem",
                detail = "Zona e votimit nuk eshte konfiguruar sakte.",
                validSampleCount = 0,
                requiredSampleCount = policy.minimumValidSamples,
            )
        }

        // Only the ten newest samples by timestamp are considered, so the accepted count can never
        // exceed ten.
        val ordered = samples.sortedBy { it.timestampMillis }.takeLast(10)
        val accepted = mutableListOf<LocationEligibilitySample>()
        // Holds the reason of the most recently rejected soft failure; each later failure
        // overwrites it, and it is shown only when a final check ends ineligible.
        var lastFailure: Pair<String, String>? = null

        for (sample in ordered) {
            // For example, now 10_000 ms and timestamp 4_000 ms give 6.0 s; a negative age,
            // meaning a timestamp in the future, is rejected like a stale one.
            val ageSeconds = (nowMillis - sample.timestampMillis) / 1_000.0
            if (ageSeconds < 0.0 || ageSeconds > policy.maxLocationAgeSeconds) {
                lastFailure = "Sinjal i vjeter" to "Telefoni nuk dha vendndodhje te fresket."
                continue
            }

            // Unlike the skip-and-continue failures, a simulated or accessory fix ends the whole
            // evaluation at once, even if earlier samples were already accepted.
            if (policy.rejectSimulatedLocation && sample.isSimulatedBySoftware) {
                return LocationEligibilityResult.ineligible(
                    title = "Vendndodhje e simuluar",
                    detail = "Votimi nuk lejohet me vendndodhje te simuluar.",
                    validSampleCount = accepted.size,
                    requiredSampleCount = policy.minimumValidSamples,
                )
            }

            if (policy.rejectExternalAccessory && sample.isProducedByExternalAccessory) {
                return LocationEligibilityResult.ineligible(
                    title = "Vendndodhje nga pajisje e jashtme",
                    detail = "Votimi lejohet vetem me vendndodhjen e telefonit.",
                    validSampleCount = accepted.size,
                    requiredSampleCount = policy.minimumValidSamples,
                )
            }

            // A non-positive accuracy is treated as unusable rather than as perfect.
            if (sample.horizontalAccuracy <= 0.0) {
                lastFailure = "Sinjal GPS i pasakte" to "Prisni pak ose levizni ne nje vend me te hapur."
                continue
            }

            val point = GeoPoint(sample.latitude, sample.longitude)
            val inside = contains(point, policy.polygon)
            // The edge distance feeds both the buffer test for outside points and the
            // minimum-edge-distance test for inside points.
            val distanceToEdge = distanceToNearestPolygonEdgeMeters(point, policy.polygon)
            // The buffer applies only to points outside the polygon, and a `bufferMeters` of zero
            // turns it off.
            val withinBuffer = !inside &&
                    policy.bufferMeters > 0.0 &&
                    distanceToEdge <= policy.bufferMeters

            if (!inside && !withinBuffer) {
                // When the fix is outside and also too imprecise, the accuracy message is
                // reported, since the poor fix may be why it lands outside.
                if (sample.horizontalAccuracy > policy.requiredAccuracyMeters) {
                    lastFailure = "Sinjal GPS i pasakte" to
                            "Mbajeni aplikacionin hapur edhe pak ose afrohuni ne nje hapesire me te hapur."
                } else {
                    lastFailure = "Jashte zones se votimit" to "Votimi hapet vetem brenda zones se publikuar."
                }
                continue
            }

            // Inside points that are still too near the boundary are skipped: with a minimum of 20
            // m, a point 15 m from the edge is rejected.
            if (inside &&
                policy.minimumEdgeDistanceMeters > 0.0 &&
                distanceToEdge < policy.minimumEdgeDistanceMeters
            ) {
                lastFailure = "Shume afer kufirit te zones" to "Afrohuni me thelle brenda zones se votimit."
                continue
            }

            // Buffer-zone fixes are held to their own, separate accuracy limit.
            val requiredAccuracy = if (inside) {
                policy.requiredAccuracyMeters
            } else {
                policy.bufferRequiredAccuracyMeters
            }

            if (sample.horizontalAccuracy > requiredAccuracy) {
                lastFailure = "Sinjal GPS i pasakte" to
                        "Mbajeni aplikacionin hapur edhe pak ose afrohuni ne nje hapesire me te hapur."
                continue
            }

            accepted += sample
        }

        // The jump check runs only once enough samples are accepted; one implausible jump then
        // rejects the check even though the count was met.
        if (accepted.size >= policy.minimumValidSamples) {
            if (containsImpossibleJump(accepted)) {
                return LocationEligibilityResult.ineligible(
                    title = "Levizje e pamundur",
                    detail = "Sinjali i vendndodhjes ndryshoi ne menyre te papranueshme.",
                    validSampleCount = accepted.size,
                    requiredSampleCount = policy.minimumValidSamples,
                )
            }
            return LocationEligibilityResult.eligible(accepted.size, policy.minimumValidSamples)
        }

        if (isFinal) {
            // Infix `to` binds tighter than `?:`, so the generic pair is used only when no sample
            // recorded a failure, for example when the list is empty.
            val failure = lastFailure ?: "Kontrolli nuk kaloi" to
                    "Nuk u mblodhen mjaftueshem lexime te vlefshme te vendndodhjes."
            return LocationEligibilityResult.ineligible(
                title = failure.first,
                detail = failure.second,
                validSampleCount = accepted.size,
                requiredSampleCount = policy.minimumValidSamples,
            )
        }

        // When the check is not final, it reports progress so the caller can keep collecting
        // samples and call again.
        return LocationEligibilityResult.checking(accepted.size, policy.minimumValidSamples)
    }

    /**
     * Compares each consecutive pair of accepted fixes in time order and returns true at the first
     * pair whose implied speed exceeds the limit.
     */
    private fun containsImpossibleJump(samples: List<LocationEligibilitySample>): Boolean {
        val ordered = samples.sortedBy { it.timestampMillis }
        for (index in 1 until ordered.size) {
            val previous = ordered[index - 1]
            val current = ordered[index]
            val elapsedSeconds = (current.timestampMillis - previous.timestampMillis) / 1_000.0
            // Pairs 0.5 s or less apart are skipped, which avoids dividing by zero and keeps tiny
            // intervals from inflating the speed.
            if (elapsedSeconds <= 0.5) continue
            val distance = distanceMeters(
                GeoPoint(previous.latitude, previous.longitude),
                GeoPoint(current.latitude, current.longitude),
            )
            if (distance / elapsedSeconds > MaximumPlausibleSpeedMetersPerSecond) {
                return true
            }
        }
        return false
    }

    // Ray-casting point-in-polygon test.
    private fun contains(point: GeoPoint, polygon: List<GeoPoint>): Boolean {
        // Each polygon edge that straddles the point's latitude and crosses it east of the point
        // flips `inside`, so an odd count means inside; starting `previous` at the last index
        // includes the closing edge.
        var inside = false
        var previous = polygon.lastIndex
        for (current in polygon.indices) {
            val currentPoint = polygon[current]
            val previousPoint = polygon[previous]
            // The strict comparison on both ends counts a vertex lying on the point's latitude for
            // only one of its edges, and it keeps the interpolation denominator nonzero.
            val crosses = (currentPoint.latitude > point.latitude) !=
                    (previousPoint.latitude > point.latitude)
            if (crosses) {
                val longitudeAtLatitude = (
                        previousPoint.longitude - currentPoint.longitude
                        ) * (point.latitude - currentPoint.latitude) /
                        (previousPoint.latitude - currentPoint.latitude) +
                        currentPoint.longitude
                if (point.longitude < longitudeAtLatitude) {
                    inside = !inside
                }
            }
            previous = current
        }
        return inside
    }

    private fun distanceToNearestPolygonEdgeMeters(point: GeoPoint, polygon: List<GeoPoint>): Double {
        // Everything is projected around the point's own latitude, and `% polygon.size` pairs the
        // last vertex with the first to close the ring.
        val originLatitude = toRadians(point.latitude)
        val projectedPoint = project(point, originLatitude)
        var nearest = Double.POSITIVE_INFINITY

        for (index in polygon.indices) {
            val start = project(polygon[index], originLatitude)
            val end = project(polygon[(index + 1) % polygon.size], originLatitude)
            nearest = min(nearest, distanceFrom(projectedPoint, start, end))
        }

        return nearest
    }

    // Haversine great-circle distance.
    private fun distanceMeters(start: GeoPoint, end: GeoPoint): Double {
        val latitudeA = toRadians(start.latitude)
        val latitudeB = toRadians(end.latitude)
        val latitudeDelta = toRadians(end.latitude - start.latitude)
        val longitudeDelta = toRadians(end.longitude - start.longitude)
        // `a` is the haversine term; the arc length is 2R·atan2(√a, √(1−a)).
        val a = sin(latitudeDelta / 2.0).let { it * it } +
                cos(latitudeA) * cos(latitudeB) * sin(longitudeDelta / 2.0).let { it * it }
        return 2.0 * EarthRadiusMeters * atan2(sqrt(a), sqrt(1.0 - a))
    }

    // Equirectangular projection around the given origin latitude.
    private fun project(point: GeoPoint, originLatitudeRadians: Double): MetricPoint {
        // Scaling x by the cosine of the origin latitude shrinks east-west meters toward the
        // poles; at 60° a degree of longitude spans half its equatorial length.
        return MetricPoint(
            x = toRadians(point.longitude) * cos(originLatitudeRadians) * EarthRadiusMeters,
            y = EarthRadiusMeters * toRadians(point.latitude),
        )
    }

    /**
     * Returns the planar distance from `point` to the closest point on the segment from `start` to
     * `end`.
     */
    private fun distanceFrom(point: MetricPoint, start: MetricPoint, end: MetricPoint): Double {
        val deltaX = end.x - start.x
        val deltaY = end.y - start.y
        val lengthSquared = deltaX * deltaX + deltaY * deltaY
        // A zero-length segment, such as a repeated vertex, falls back to the distance from
        // `start`.
        if (lengthSquared <= 0.0) {
            return hypot(point.x - start.x, point.y - start.y)
        }
        // For start (0,0), end (10,0) and point (15,3), the fraction is 1.5 and is clamped to 1,
        // so the closest point is (10,0) and the distance is about 5.83.
        val fraction = (((point.x - start.x) * deltaX) + ((point.y - start.y) * deltaY)) / lengthSquared
        val clampedFraction = fraction.coerceIn(0.0, 1.0)
        val closestX = start.x + clampedFraction * deltaX
        val closestY = start.y + clampedFraction * deltaY
        return hypot(point.x - closestX, point.y - closestY)
    }

    private fun toRadians(degrees: Double): Double = degrees * PI / 180.0
}

/*
 * Gathers location fixes from the GPS and network providers, checks them against a
 * GPSPresencePolicy and reports every evaluation through onResult. If fine location permission is
 * missing, start requests it, and the hosting activity must pass the answer to
 * onRequestPermissionsResult, which then begins updates or fails. Each new fix is added to a
 * shared sample list, stale samples are pruned, and LocationEligibilityEvaluator runs again. An
 * eligible result, a final evaluation when the policy timeout fires, or a failure ends the check
 * through stop. isChecking blocks a second start until stop clears it.
 */
package al.migjeni.zesheshit

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.Locale

class AndroidLocationVerifier(
    private val activity: Activity,
    private val onResult: (LocationEligibilityResult) -> Unit
) {
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Accumulates fixes for the current check only; start and stop both clear it.
     */
    private val samples = mutableListOf<LocationEligibilitySample>()
    /**
     * Null while idle, so late listener or timeout callbacks after stop return without doing
     * anything.
     */
    private var policy: GPSPresencePolicy? = null
    private var timeoutRunnable: Runnable? = null
    /**
     * True from start until stop; handleLocation and permission results are ignored while false.
     */
    private var isChecking = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = handleLocation(location)

        @Deprecated("Deprecated in Android framework")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    fun start(policy: GPSPresencePolicy) {
        if (isChecking) return
        this.policy = policy
        samples.clear()
        isChecking = true
        // Reports 0 of minimumValidSamples at once, before any permission answer or fix arrives.
        onResult(LocationEligibilityResult.checking(0, policy.minimumValidSamples))

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                LOCATION_PERMISSION_REQUEST
            )
            // No timeout is scheduled on this path, so the check stays pending until
            // onRequestPermissionsResult arrives.
            return
        }

        beginLocationUpdates()
    }

    fun stop() {
        timeoutRunnable?.let(handler::removeCallbacks)
        timeoutRunnable = null
        runCatching { locationManager.removeUpdates(listener) }
        samples.clear()
        policy = null
        isChecking = false
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != LOCATION_PERMISSION_REQUEST || !isChecking) return
        // Only fine permission counts: if the user grants just coarse location, the check fails.
        if (grantResults.isNotEmpty() && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            beginLocationUpdates()
        } else {
            fail(
                "Vendndodhja e sakte mungon",
                "Lejoni Precise Location per kete aplikacion. Votimi nuk hapet me vendndodhje te perafert."
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun beginLocationUpdates() {
        val activePolicy = policy ?: return
        // Fails at once only when both providers are off; if at least one is on, the check
        // continues.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            fail("Vendndodhja eshte e fikur", "Aktivizoni vendndodhjen ne telefon dhe provoni perseri.")
            return
        }

        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { locationManager.isProviderEnabled(it) }.getOrDefault(false) }
            .forEach { provider ->
                locationManager.requestLocationUpdates(provider, SAMPLE_INTERVAL_MILLIS, 0f, listener)
                // Feeds the cached fix immediately, which may be old; handleLocation's age pruning
                // decides whether it stays.
                locationManager.getLastKnownLocation(provider)?.let(::handleLocation)
            }

        // The timeout starts only after the providers are registered.
        scheduleTimeout(activePolicy.verificationDurationSeconds)
    }

    private fun handleLocation(location: Location) {
        val activePolicy = policy ?: return
        if (!isChecking) return
        samples += LocationEligibilitySample(
            latitude = location.latitude,
            longitude = location.longitude,
            horizontalAccuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0,
            timestampMillis = location.time,
            isSimulatedBySoftware = location.isMockLocation(),
            isProducedByExternalAccessory = location.isExternalAccessoryLocation()
        )

        val now = System.currentTimeMillis()
        // Drops samples older than maxLocationAgeSeconds plus verificationDurationSeconds,
        // measured against the device clock. For example, 30 s plus 60 s removes any fix older
        // than 90,000 ms.
        samples.removeAll {
            now - it.timestampMillis > (activePolicy.maxLocationAgeSeconds + activePolicy.verificationDurationSeconds) * 1000
        }
        val result = LocationEligibilityEvaluator.evaluate(samples, now, activePolicy)
        onResult(result)
        // stop also cancels the timeout, so an early success produces no final evaluation.
        if (result.isEligible) stop()
    }

    private fun scheduleTimeout(seconds: Long) {
        // Cancels any earlier timeout so that only one is pending.
        timeoutRunnable?.let(handler::removeCallbacks)
        val runnable = Runnable {
            val activePolicy = policy ?: return@Runnable
            val result = LocationEligibilityEvaluator.evaluate(
                samples,
                System.currentTimeMillis(),
                activePolicy,
                isFinal = true
            )
            onResult(result)
            stop()
        }
        timeoutRunnable = runnable
        // A duration of 0 or less still waits 1,000 ms.
        handler.postDelayed(runnable, seconds.coerceAtLeast(1L) * 1000)
    }

    private fun fail(title: String, detail: String) {
        // Read before stop clears the policy. It falls back to 0 when no policy is set.
        val requiredSampleCount = policy?.minimumValidSamples ?: 0
        // Reports zero valid samples whatever has already been collected.
        onResult(LocationEligibilityResult.ineligible(title, detail, validSampleCount = 0, requiredSampleCount = requiredSampleCount))
        stop()
    }

    private fun Location.isMockLocation(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider

    private fun Location.isExternalAccessoryLocation(): Boolean {
        val source = provider?.lowercase(Locale.ROOT) ?: return false
        // Any provider name other than gps, network or fused is flagged; a null provider is not.
        return source !in setOf("gps", "network", "fused")
    }

    companion object {
        private const val SAMPLE_INTERVAL_MILLIS = 1_000L
        /**
         * Public so the activity can route its permission callback here.
         */
        const val LOCATION_PERMISSION_REQUEST = 4201
    }
}

/*
 * Robolectric end-to-end tests of MainActivity against a local TestVoting server. They cover
 * onboarding and rotation, signing key pinning, the rules page, the phone's recount of results,
 * stored coupons, presence checks from simulated GPS fixes, the Play Integrity stop during
 * registration, a full vote with its receipt, coupon and marker, and the restoring of a saved
 * draft. Before each test the keystore is cleared and system properties point the app at the test
 * server and its signing key. After each test those properties are cleared and the server is
 * stopped. The helpers find views by their exact text and click the nearest ancestor that has a
 * click listener.
 */
package al.migjeni.zesheshit

import al.migjeni.zesheshit.stubs.AndroidKeyStoreStandIn
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Instant
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var voting: TestVoting
    /**
     * Being lazy, the store is built on first use, which comes after start() has installed the
     * keystore.
     */
    private val store by lazy { AndroidSecureVoteStore(RuntimeEnvironment.getApplication()) }
    private val title = "Protesta para Kryeministrisë"

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        AndroidKeyStoreStandIn.clear()
        voting = TestVoting()
        // These properties point the app at the test server and pin that server's own signing key.
        System.setProperty("migjeni.server_base_url", voting.server.baseUrl)
        System.setProperty("migjeni.config_signing_key_id", voting.server.keyId)
        System.setProperty("migjeni.config_signing_public_key", voting.server.publicKeyBase64Url)
    }

    @After
    fun stop() {
        // Clearing the properties keeps the settings from reaching other test classes.
        listOf("migjeni.server_base_url", "migjeni.config_signing_key_id", "migjeni.config_signing_public_key").forEach(System::clearProperty)
        voting.server.stop()
    }

    @Test
    fun onboardingLeadsToTheMainScreenAndRotationKeepsThePage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(controller.get(), "Vazhdo")
        // recreate stands for a rotation; the page reached by one Vazhdo must survive it.
        controller.recreate()
        assertNotNull(find(controller.get(), "Në fillim duhet të verifikosh praninë se je vërtet në protestë"))
        click(controller.get(), "Kapërce")
        waitFor(controller.get(), title)
        // Once onboarding has been skipped, a recreated activity opens straight on the main
        // screen, without the onboarding.
        controller.recreate()
        waitFor(controller.get(), title)
        assertNull(find(controller.get(), "Kapërce"))
    }

    @Test
    fun eventIsShownAndRefusedWhenTheKeySettingNamesAnotherKey() {
        val activity = main()
        assertNotNull(find(activity, "2026-12-17 · Sot, gjatë protestës"))
        // Naming the build's configured key id instead of the server's makes the signature key id
        // unpinned, so the event is refused and its title never shows.
        System.setProperty("migjeni.config_signing_key_id", BuildConfig.MIGJENI_CONFIG_SIGNING_KEY_ID)
        val refused = launch()
        waitFor(refused, "signature key_id is not pinned")
        assertNull(find(refused, title))
    }

    @Test
    fun rulesAreShown() {
        val activity = main()
        click(activity, "Rregullat")
        // The rules page shows the policy's sample rule, the event's texts, the config hash and
        // the signing key id.
        for (text in listOf(
            "Lexime të vlefshme: 3 brenda 20 s",
            voting.server.event.getString("honesty_statement"),
            "Jo më heshtje",
            "Hash-i i konfigurimit: ${voting.event.configHash}",
            "Çelësi i nënshkrimit: ${voting.server.keyId}",
        )) assertNotNull(text, find(activity, text))
    }

    @Test
    fun resultsShowTheRecountOfVotesCastThroughTheServer() {
        voting.registerV1()
        voting.voteV1(TestVoting.answers("o1-dorheqje", "o2-protesta", "Zeri yne"))
        // Clearing the keystore between the two votes gives the second registration a fresh key.
        AndroidKeyStoreStandIn.clear()
        voting.registerV1()
        voting.voteV1(TestVoting.answers("o3-drejtesi", "o2-protesta", "Zeri yne"))
        val activity = main()
        click(activity, "Rezultatet")
        // The recount has 2 votes: an option chosen once shows 50%, and the option and text chosen
        // in both votes show 100%.
        assertNotNull(find(activity, "2 vota të numëruara në telefon"))
        assertNotNull(find(activity, "Dorëheqja e qeverisë: 1 vota (50%)"))
        assertNotNull(find(activity, "Protesta çdo javë: 2 vota (100%)"))
        assertNotNull(find(activity, "Zeri yne: 2 vota (100%)"))
    }

    @Test
    fun couponsOfThisPhoneAreShownNewestFirst() {
        // Two coupons are saved at 1 and 2 ms, and the list must show the later one first.
        listOf("r_old" to 1L, "r_new" to 2L).forEach { (receipt, savedAt) ->
            val coupon = AndroidVoteCoupon(
                receipt, "e", "Protesta e vjetër", "2026-11-01", "sha256:h", receipt, "2026-11-01T10:00:00.000Z", "[]",
                listOf(AndroidVoteCouponAnswer("b1", "Kërkesa", "Drejtësi")).toJsonArray().toString(), savedAt,
            )
            store.putJson(AndroidSecureVoteStore.COUPON_RECORD, receipt, coupon.toJson(), "not saved")
        }
        val activity = main()
        click(activity, "Verifiko")
        val receipts = texts(activity).filter { it.startsWith("Kodi i votës:") }
        assertEquals(listOf("Kodi i votës: r_new", "Kodi i votës: r_old"), receipts)
        // Each coupon shows its own answer line, so the same line appears twice.
        assertEquals(2, texts(activity).count { it == "Kërkesa: Drejtësi" })
        assertNotNull(find(activity, "0 hyrje"))
    }

    @Test
    fun presenceIsEligibleInsideTheZoneAndIneligibleAtTheTimeoutOutside() {
        val activity = main()
        // The test event's zone contains this point, so three good fixes give 3 of 3 readings.
        locate(activity, 41.3190, 19.8200)
        assertNotNull(find(activity, "Brenda zones se votimit"))
        assertNotNull(find(activity, "3 nga 3 lexime"))

        val outside = main()
        locate(outside, 41.3300, 19.8200)
        assertNotNull(find(outside, "Kontrolli po kryhet"))
        // Idling 20 s uses up the verification time, so the check ends with the outside reason.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS)
        assertNotNull(find(outside, "Jashte zones se votimit"))
    }

    @Test
    fun registrationStopsAtThePlayIntegrityCheck() {
        val activity = main()
        locate(activity, 41.3190, 19.8200)
        answer(activity)
        click(activity, "Dërgo votën")
        // With no Play Integrity check configured, registration stops with its not-configured
        // message.
        waitFor(activity, AndroidPlayIntegrityResult.notConfigured().message)
        // Nothing is stored at that stop: no attested key, no registration and no draft.
        assertFalse(AndroidVoteKeyManager().attestedStatus().exists)
        assertTrue(store.readAllJson(AndroidSecureVoteStore.REGISTRATION_RECORD).isEmpty())
        assertTrue(store.readAllJson(AndroidSecureVoteStore.PENDING_RECORD).isEmpty())
    }

    @Test
    fun aVoteThroughTheTabGivesAReceiptACouponAndAMarkerOnce() {
        // Registering first means the send goes straight to voting.
        registerAsTheAppDoes()
        val activity = main()
        click(activity, "Kontrollo praninë")
        click(activity, "Dërgo votën")
        // Without location permission the presence check cannot pass, so sending is refused.
        assertNotNull(find(activity, "Kontrolli i pranisë duhet të kalojë para votimit."))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Delivering the permission result as the system would starts the check, which is why
        // locate is called with start = false.
        activity.onRequestPermissionsResult(
            AndroidLocationVerifier.LOCATION_PERMISSION_REQUEST,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        locate(activity, 41.3190, 19.8200, start = false)
        // A blank reply to the free-text ballot is refused with a message that names that ballot.
        answer(activity, text = " ")
        click(activity, "Dërgo votën")
        assertNotNull(find(activity, "Shkruani një përgjigje për \"Mesazhi i ditës\"."))
        answer(activity)
        click(activity, "Dërgo votën")
        waitFor(activity, "Vota u pranua")
        val coupon = store.readAllJson(AndroidSecureVoteStore.COUPON_RECORD).single().toVoteCoupon()
        assertNotNull(find(activity, "Kodi i votës: ${coupon.receiptId}"))
        // answers_display keeps the typed text as the third answer.
        assertEquals("Zeri yne", JSONArray(coupon.answersDisplayJson).toVoteCouponAnswers()[2].answerText)
        assertEquals(voting.event.eventId, store.readAllJson(AndroidSecureVoteStore.PARTICIPATION_MARKER_RECORD).single().toVoteParticipationMarker().eventId)
        assertTrue(store.readAllJson(AndroidSecureVoteStore.PENDING_RECORD).isEmpty())
        // Sending again shows the earlier receipt instead of casting a new vote.
        click(activity, "Dërgo votën")
        waitFor(activity, "Vota ishte pranuar më parë")
        assertNotNull(find(activity, "Kodi i votës: ${coupon.receiptId}"))
    }

    @Test
    fun aMatchingDraftIsRestoredAndAMismatchingOneRefused() {
        val marker = registerAsTheAppDoes()
        val answers = TestVoting.answers("o3-drejtesi", "o1-greve", "Zeri yne").toString()
        // Each draft is stored under the registration's scope with its key hash, and only the
        // config hash varies.
        fun draft(configHash: String) = store.putJson(
            AndroidSecureVoteStore.PENDING_RECORD, marker.scope,
            AndroidPendingVoteDraft(marker.scope, marker.eventId, configHash, marker.publicKeySha256Base64Url, answers, 1L).toJson(), "not saved",
        )
        draft("sha256:another-config")
        val refused = main()
        assertNotNull(find(refused, "Vota e ruajtur nuk përputhet me këtë votim ose me këtë telefon. Përgjigjuni përsëri."))
        // The mismatched draft is dropped, and its choice is not preselected.
        assertFalse(find(refused, "Drejtësi e pavarur")!!.isSelected)
        assertTrue(store.readAllJson(AndroidSecureVoteStore.PENDING_RECORD).isEmpty())

        draft(voting.event.configHash)
        val restored = main()
        assertNotNull(find(restored, "Vota e papërfunduar u rikthye. Dërgojeni përsëri."))
        assertTrue(find(restored, "Drejtësi e pavarur")!!.isSelected)
        assertEquals("Zeri yne", all(restored).filterIsInstance<EditText>().single().text.toString())
    }

    /** A v1 registration through ServerClient, stored as MainActivity stores its marker. */
    private fun registerAsTheAppDoes(): AndroidRegistrationMarker {
        val result = voting.registerV1()
        // The scope joins the server URL and the event id.
        val scope = "${voting.server.baseUrl}/${voting.event.eventId}"
        val marker = AndroidRegistrationMarker(
            scope, voting.event.eventId, voting.keys.status().publicKeySha256Base64Url!!, result.androidVoteKeyHash, 3, "apk", 1L,
        )
        store.putJson(AndroidSecureVoteStore.REGISTRATION_RECORD, scope, marker.toJson(), "not saved")
        return marker
    }

    /**
     * Launching skips onboarding; main also waits until the event title is shown.
     */
    private fun launch(): Activity {
        val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(controller.get(), "Kapërce")
        return controller.get()
    }

    private fun main(): Activity = launch().also { waitFor(it, title) }

    /**
     * Each of the three fixes has 5 m accuracy and the current clocks, and the looper idles 1 s
     * after each, giving the three readings the policy needs.
     */
    private fun locate(activity: Activity, latitude: Double, longitude: Double, start: Boolean = true) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (start) click(activity, "Kontrollo praninë")
        repeat(3) {
            shadowOf(locations).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    this.latitude = latitude
                    this.longitude = longitude
                    accuracy = 5f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        }
    }

    /**
     * Picks two options and types into the screen's single text field.
     */
    private fun answer(activity: Activity, text: String = "Zeri yne") {
        click(activity, "Drejtësi e pavarur")
        click(activity, "Protesta çdo javë")
        all(activity).filterIsInstance<EditText>().single().setText(text)
    }

    /**
     * Polls for up to 10 s of real time, idling the looper each round so updates posted from other
     * threads get run.
     */
    private fun waitFor(activity: Activity, text: String) {
        val deadline = Instant.now().plusSeconds(10)
        while (Instant.now() < deadline) {
            ShadowLooper.idleMainLooper()
            if (find(activity, text) != null) return
            Thread.sleep(10)
        }
        fail("\"$text\" not shown; the screen shows ${texts(activity)}")
    }

    private fun all(activity: Activity): List<View> = all(activity.window.decorView)

    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun texts(activity: Activity): List<String> = all(activity).filterIsInstance<TextView>().map { it.text.toString() }

    private fun find(activity: Activity, text: String): TextView? = all(activity).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    private fun click(activity: Activity, text: String) {
        var view: View = find(activity, text) ?: return fail("\"$text\" not shown; the screen shows ${texts(activity)}")
        // Climbs from the label to the first ancestor that has a click listener, because the label
        // itself may not be the clickable view.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        // Idling afterwards lets the work posted by the click run before the next check.
        ShadowLooper.idleMainLooper()
    }
}

/*
 * Signs event configs with the key of a fresh replacement server, then runs them through a
 * SignedEventConfigVerifier pinned to that server's public key and key id. It checks what a valid
 * config parses into and the exact message of every refusal. event() hands each case its own copy
 * to change and re-sign. refusal() expects verify to throw IllegalArgumentException and returns
 * the message for comparison.
 */
package al.migjeni.zesheshit

import al.migjeni.zesheshit.stubs.VotingServerReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SignedEventConfigVerifierTest {
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own server, which
     * stop() shuts down afterwards.
     */
    private val server = VotingServerReplacement.start()
    private val verifier = SignedEventConfigVerifier(server.publicKeyBase64Url, server.keyId)

    @After
    fun stop() = server.stop()

    /**
     * The toString round trip makes a deep copy, so mutations never reach server.event.
     */
    private fun event() = JSONObject(server.event.toString())

    /**
     * Fails the test if verify returns normally or throws another exception type.
     */
    private fun refusal(envelope: String): String =
        assertThrows(IllegalArgumentException::class.java) { verifier.verify(envelope) }.message!!

    @Test
    fun acceptsAConfigSignedWithThePinnedKey() {
        val verified = verifier.verify(server.signEventConfig(event()))
        val event = verified.eventConfig
        assertEquals(server.keyId, verified.signatureKeyId)
        // The hash reported beside the verified config must equal the one carried inside the
        // parsed event.
        assertEquals(verified.configHash, event.configHash)
        assertEquals("Protesta para Kryeministrisë", event.title)
        assertEquals(6, event.presencePolicy.polygon.size)
        assertEquals(GeoPoint(41.3217, 19.8172), event.presencePolicy.polygon.first())
        assertEquals(20.0, event.presencePolicy.bufferMeters, 0.0)
        assertEquals(listOf("choice", "choice", "text"), event.ballots.map { it.responseType })
        assertEquals(60, event.ballots[2].maxLength)
        assertEquals("Shkruaj mesazhin tënd", event.ballots[2].placeholder)

        // With response_type removed, the first ballot still parses as "choice", so that is the
        // value used when the field is absent.
        val withoutType = event().apply { ballots().getJSONObject(0).remove("response_type") }
        assertEquals("choice", verifier.verify(server.signEventConfig(withoutType)).eventConfig.ballots[0].responseType)
    }

    @Test
    fun refusesAnUnpinnedKeyAChangedEventABadSignatureAndUnknownFields() {
        // Signed under a key id that is not pinned, the config is refused for that reason alone.
        assertEquals("signature key_id is not pinned", refusal(server.signEventConfig(event(), "other-key")))

        // The title is changed after signing, so the hash in the signature no longer matches the
        // event. startsWith allows the message to carry more detail after that text.
        val changed = JSONObject(server.signEventConfig(event()))
        changed.getJSONObject("event").put("title", "Nje titull tjeter")
        assertTrue(refusal(changed.toString()).startsWith("signature config_hash does not match event"))

        // Takes a valid signature value made over an event with a different date. The config_hash
        // still matches this event, so only the cryptographic check can reject it.
        val forged = JSONObject(server.signEventConfig(event()))
        val other = JSONObject(server.signEventConfig(event().put("date", "2026-12-18")))
        forged.getJSONObject("signature").put("value", other.getJSONObject("signature").getString("value"))
        assertEquals("signature verification failed", refusal(forged.toString()))

        // Unknown fields are refused with their full path, down to a nested option such as
        // event.ballots[0].options[0].color.
        assertEquals("event.extra: unknown field", refusal(server.signEventConfig(event().put("extra", 1))))
        val option = event().apply { ballots().getJSONObject(0).getJSONArray("options").getJSONObject(0).put("color", "red") }
        assertEquals("event.ballots[0].options[0].color: unknown field", refusal(server.signEventConfig(option)))
    }

    @Test
    fun refusesEachAppLimit() {
        // Each case breaks one rule in a fresh copy that the server then signs properly, so the
        // refusal must come from the event limits, not the signature. Worked values include a
        // two-letter title, six slogans, a two-point polygon, accuracy 4.9, buffer 101 against the
        // fixture's 20, 21 samples, and a second ballot reusing "b1-kerkesa". Messages differ by
        // case: presence.mode lacks the "event." prefix, and a removed minimum_valid_samples
        // reports "is missing" rather than "is invalid".
        val cases = listOf<Pair<(JSONObject) -> Any?, String>>(
            { e: JSONObject -> e.put("title", "ab") } to "event.title length is invalid",
            { e: JSONObject -> e.put("honesty_statement", "Votim qytetar.") } to "event.honesty_statement must say jo zgjedhje zyrtare",
            { e: JSONObject -> e.put("display_slogans", JSONArray(List(6) { "s$it" })) } to "event.display_slogans has too many items",
            { e: JSONObject -> e.getJSONObject("window").put("to_utc", "neser") } to "event.window.to_utc is invalid",
            { e: JSONObject -> e.presence().put("polygon", JSONArray("[[41.0,19.0],[41.1,19.1]]")) } to "event.presence.polygon size is invalid",
            { e: JSONObject -> e.presence().put("required_accuracy_m", 4.9) } to "event.presence.required_accuracy_m is invalid",
            { e: JSONObject -> e.presence().put("buffer_m", 101) } to "event.presence.buffer_m is invalid",
            { e: JSONObject -> e.presence().put("buffer_required_accuracy_m", 40) } to "event.presence.buffer_required_accuracy_m is invalid",
            { e: JSONObject -> e.presence().put("max_location_age_seconds", 61) } to "event.presence.max_location_age_seconds is invalid",
            { e: JSONObject -> e.presence().put("verification_duration_seconds", 9) } to "event.presence.verification_duration_seconds is invalid",
            { e: JSONObject -> e.presence().put("minimum_valid_samples", 21) } to "event.presence.minimum_valid_samples is invalid",
            { e: JSONObject -> e.presence().put("minimum_edge_distance_m", 101) } to "event.presence.minimum_edge_distance_m is invalid",
            { e: JSONObject -> e.put("ballots", JSONArray()) } to "event.ballots count is invalid",
            { e: JSONObject -> e.ballots().getJSONObject(1).put("id", "b1-kerkesa") } to "event.ballots contains duplicate id",
            { e: JSONObject -> e.ballots().getJSONObject(0).put("kind", "election") } to "event.ballots.kind is invalid",
            { e: JSONObject -> e.ballots().getJSONObject(0).put("response_type", "number") } to "event.ballots.response_type is invalid",
            { e: JSONObject -> e.ballots().getJSONObject(2).put("options", JSONArray()) } to "event.ballots.options not valid for text ballots",
            { e: JSONObject -> e.ballots().getJSONObject(2).remove("max_length") } to "event.ballots.max_length is invalid",
            { e: JSONObject -> e.ballots().getJSONObject(1).getJSONArray("options").remove(1) } to "event.ballots.options count is invalid",
            { e: JSONObject -> e.ballots().getJSONObject(1).getJSONArray("options").getJSONObject(1).put("id", "o1-greve") } to
                "event.ballots.options contains duplicate id",
            { e: JSONObject -> e.presence().put("mode", "wifi") } to "presence.mode must be gps",
            { e: JSONObject -> e.presence().remove("minimum_valid_samples") } to "event.presence.minimum_valid_samples is missing",
        )
        // Stops at the first mismatch, so a failure names only the earliest broken case.
        for ((mutate, message) in cases) {
            assertEquals(message, refusal(server.signEventConfig(event().also { mutate(it) })))
        }
    }

    /**
     * Returns the live nested object, so puts and removes change the event copy in place.
     */
    private fun JSONObject.presence() = getJSONObject("presence")

    private fun JSONObject.ballots() = getJSONArray("ballots")
}

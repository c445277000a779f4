/*
 * Checks that the canonical JSON strings the Play Integrity client hashes match CanonicalJson
 * output for the same fields, that each request flow hashes to its own value, and that the vote
 * context hash ignores answer order and text spacing. It runs under Robolectric.
 */
package al.migjeni.zesheshit

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestHashTest {
    /**
     * Holds a quote, a backslash and a newline, so the hand-written contexts must escape them
     * exactly as CanonicalJson.stringify does.
     */
    private val challengeId = "c1\"\\\n"

    @Test
    fun canonicalJsonWritesTheHandWrittenContexts() {
        // Keys are put in an order that is not sorted. Equality holds only if the hand-written
        // context lists them in the order stringify emits.
        val registration = JSONObject()
            .put("version_code", 3)
            .put("purpose", "android_register")
            .put("package_name", "al.migjeni.zesheshit")
            .put("distribution_mode", "apk")
            .put("challenge_id", challengeId)
            .put("android_vote_key_public_key_sha256", "k")
            .put("android_registration_context_version", 1)
        assertEquals(
            AndroidPlayIntegrityClient.canonicalRegistrationContext(challengeId, "k"),
            CanonicalJson.stringify(registration),
        )
        val vote = JSONObject()
            .put("vote_context_hash", "v")
            .put("version_code", 3)
            .put("purpose", "android_v2_vote")
            .put("proof_version", 2)
            .put("package_name", "al.migjeni.zesheshit")
            .put("event_id", "e")
            .put("distribution_mode", "apk")
            .put("challenge_id", challengeId)
            .put("android_vote_key_hash", "h")
            .put("android_v2_vote_context_version", 1)
        assertEquals(
            AndroidPlayIntegrityClient.canonicalProofV2VoteContext(challengeId, "e", "v", "h"),
            CanonicalJson.stringify(vote),
        )
        // The proof v2 request hash must equal the unpadded base64url SHA-256 of that same
        // canonical vote string.
        assertEquals(
            CanonicalJson.sha256Base64Url(CanonicalJson.stringify(vote)),
            AndroidPlayIntegrityClient.requestHashForProofV2Vote(challengeId, "e", "v", "h"),
        )
        // Keys z, a and c, b come out as a, z and b, c at every depth, with spaces dropped and
        // null, true and 2.5 written as given.
        assertEquals(
            """{"a":[1,{"b":null,"c":true}],"z":2.5}""",
            CanonicalJson.stringify(JSONObject("""{ "z": 2.5, "a": [1, {"c": true, "b": null}] }""")),
        )
    }

    @Test
    fun eachFlowHashesItsOwnContext() {
        // A set of five results has size 5 only if no two collide. That includes two flows given
        // identical arguments, and the same registration differing only in distributionMode.
        val hashes = setOf(
            AndroidPlayIntegrityClient.requestHashForRegistration("c", "k"),
            AndroidPlayIntegrityClient.requestHashForExistingKeyRegistration("c", "k", "e"),
            AndroidPlayIntegrityClient.requestHashForKeyAttestationRegistration("c", "k", "e"),
            AndroidPlayIntegrityClient.requestHashForProofV2Vote("c", "e", "k", "k"),
            AndroidPlayIntegrityClient.requestHashForRegistration("c", "k", distributionMode = "play"),
        )
        assertEquals(5, hashes.size)
        // A 32-byte digest is 256 bits, and 256 / 6 = 42.67 rounds up to 43 base64url characters
        // with no padding.
        assertEquals(43, hashes.first().length)
    }

    @Test
    fun voteContextHashIgnoresAnswerOrderAndTextSpacing() {
        val answers = JSONArray()
            .put(JSONObject().put("ballot_id", "b1").put("option_id", "o1"))
            .put(JSONObject().put("ballot_id", "b3").put("text", "Jo me heshtje"))
        val reordered = JSONArray()
            .put(JSONObject().put("text", "  Jo   me\nheshtje ").put("ballot_id", "b3"))
            .put(JSONObject().put("option_id", "o1").put("ballot_id", "b1"))
        // Ballots are swapped, keys reordered, and the text has extra spaces, a newline and edge
        // spaces. The same hash is required, so answers are ordered and the text whitespace is
        // collapsed before hashing.
        val hash = AndroidVoteChallengeVerifier.voteContextHash("e", "sha256:x", answers)
        assertEquals(hash, AndroidVoteChallengeVerifier.voteContextHash("e", "sha256:x", reordered))
        // A null and an empty config hash must hash alike, yet both must differ from "sha256:x".
        assertEquals(
            AndroidVoteChallengeVerifier.voteContextHash("e", null, answers),
            AndroidVoteChallengeVerifier.voteContextHash("e", "", answers),
        )
        assertNotEquals(hash, AndroidVoteChallengeVerifier.voteContextHash("e", null, answers))
        // Copying through toString gives a separate array, so changing o1 to o2 leaves answers
        // untouched.
        val otherAnswer = JSONArray(answers.toString()).apply { getJSONObject(0).put("option_id", "o2") }
        assertNotEquals(hash, AndroidVoteChallengeVerifier.voteContextHash("e", "sha256:x", otherAnswer))
    }
}

/*
 * Runs the app's flows end to end against a replacement server: loading the event and refusing
 * configs pinned to another key id or public key, proof v2 registration and voting with an
 * attested key, v1 voting with a recount from the public log, and the recount's refusal of each
 * kind of tampering. Before each test the keystore provider is installed and emptied and a new
 * TestVoting with its own server is built. After each test that server stops.
 */
package al.migjeni.zesheshit

import al.migjeni.zesheshit.stubs.AndroidKeyStoreStandIn
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VotingFlowTest {
    private lateinit var voting: TestVoting

    @Before
    fun start() {
        // The keystore entries live in shared static maps, so clearing them keeps keys from an
        // earlier test out of this one.
        AndroidKeyStoreStandIn.install()
        AndroidKeyStoreStandIn.clear()
        voting = TestVoting()
    }

    @After
    fun stop() = voting.server.stop()

    @Test
    fun eventLoadsAndATamperedOrResignedConfigIsRefused() {
        val snapshot = voting.client.loadSnapshot()
        assertEquals(voting.server.event.getString("event_id"), snapshot.event!!.eventId)
        // A new server has taken no votes, so the results hold zero entries.
        assertEquals(0, snapshot.results!!.entryCount)
        assertTrue(snapshot.serverTime.unixTimeMs > 0)

        // Pinned to the wrong key id, loading fails before any signature check. With the right id
        // but the app's built-in public key, the server's signature cannot verify.
        val pinnedElsewhere = ServerClient(voting.server.baseUrl, SignedEventConfigVerifier(voting.server.publicKeyBase64Url, "config-key-2026-06-20"))
        assertEquals("signature key_id is not pinned", assertThrows(IllegalArgumentException::class.java) { pinnedElsewhere.loadEventConfig() }.message)
        val otherKey = ServerClient(voting.server.baseUrl, SignedEventConfigVerifier(BuildConfig.MIGJENI_CONFIG_SIGNING_PUBLIC_KEY_BASE64URL, voting.server.keyId))
        assertEquals("signature verification failed", assertThrows(IllegalArgumentException::class.java) { otherKey.loadEventConfig() }.message)
    }

    @Test
    fun proofV2RegistrationAndVoteGiveAReceiptOnceAndRefuseAWrongToken() {
        val event = voting.event
        val challenge = voting.client.createAndroidV2RegistrationChallenge(event.eventId)
        val key = voting.keys.createAttestedVoteKey(challenge.attestationChallenge)
        // The test requires the key manager to refuse a second attested key for the same
        // challenge.
        assertThrows(IllegalStateException::class.java) { voting.keys.createAttestedVoteKey(challenge.attestationChallenge) }
        val token = voting.declare(
            AndroidPlayIntegrityClient.requestHashForKeyAttestationRegistration(challenge.challengeId, key.attestationChallengeBase64Url, event.eventId),
        )
        // The request hash binds the challenge id, the key's attestation challenge and the event
        // id.
        assertTrue(voting.client.registerAndroidV2VoteKey(event.eventId, challenge, key, token).ok)

        val answers = TestVoting.answers("o2-zgjedhje", "o1-greve", "Jo me heshtje")
        // Every call asks for a fresh vote challenge and verifies it locally. The verification
        // yields the context string that goes into the proof v2 request hash. The call then signs
        // with the attested key and submits with the token the lambda returns.
        fun vote(token: (AndroidV2VoteChallenge, String) -> String): AndroidVoteReceipt {
            val voteChallenge = voting.client.createAndroidV2VoteChallenge(event.eventId, event.configHash, key.publicKeySha256Base64Url, answers)
            val context = AndroidVoteChallengeVerifier.verifyProofV2(voteChallenge, event, answers)
            val signature = voting.keys.signAttestedChallenge(voteChallenge.challenge)
            return voting.client.submitAndroidV2Vote(
                event.eventId, event.configHash, key.publicKeySha256Base64Url, answers, voteChallenge.challengeId, signature, token(voteChallenge, context),
            )
        }
        val declared = { challenge: AndroidV2VoteChallenge, context: String ->
            voting.declare(AndroidPlayIntegrityClient.requestHashForProofV2Vote(challenge.challengeId, event.eventId, context, challenge.androidVoteKeyHash))
        }
        // The first submission becomes entry 1 and is not already accepted. A repeat with the same
        // key and answers returns the same receipt id marked already accepted.
        val receipt = vote(declared)
        assertTrue(receipt.ok)
        assertFalse(receipt.alreadyAccepted)
        assertEquals(1, receipt.sequence)
        val repeat = vote(declared)
        assertTrue(repeat.alreadyAccepted)
        assertEquals(receipt.receiptId, repeat.receiptId)
        // A token never declared to the server is refused, and the client raises
        // IllegalStateException carrying the server's Play Integrity text.
        val refused = assertThrows(IllegalStateException::class.java) { vote { _, _ -> "token-not-declared" } }
        assertTrue(refused.message!!.contains("Play Integrity nuk e pranoi kete pajisje."))
    }

    @Test
    fun v1VotesAreRecountedFromThePublicLogAndMatchTheResults() {
        assertTrue(voting.registerV1().ok)
        // The second vote differs only in spacing, yet counts as already accepted, so the text is
        // normalized before comparison.
        val receipt = voting.voteV1(TestVoting.answers("o1-dorheqje", "o2-protesta", "  Zeri   yne "))
        assertTrue(receipt.ok)
        assertTrue(voting.voteV1(TestVoting.answers("o1-dorheqje", "o2-protesta", "Zeri yne")).alreadyAccepted)

        val snapshot = voting.client.loadSnapshot()
        val results = snapshot.results!!
        assertEquals(1, results.entryCount)
        // The one vote went to the first of three options, which gives 100, 0 and 0 percent.
        assertEquals(listOf(100, 0, 0), results.ballots[0].options.map { it.percent })
        assertEquals("Zeri yne", results.ballots[2].options.single().text)
        assertEquals(receipt.receiptId, snapshot.publicLog!!.latestReceiptId)
        // With a single entry, that entry's hash is the last link of the chain, so it equals the
        // results' final hash.
        assertEquals(results.finalHash, receipt.entryHash)
    }

    @Test
    fun theRecountRefusesAnAlteredLog() {
        voting.registerV1()
        voting.voteV1(TestVoting.answers("o1-dorheqje", "o2-protesta", "Zeri yne"))
        // Shares the server but has its own client and key manager. Clearing the keystore makes
        // registerV1 create a new key, so a second voter is registered.
        val second = TestVoting(voting.server)
        AndroidKeyStoreStandIn.clear()
        second.registerV1()
        second.voteV1(TestVoting.answers("o3-drejtesi", "o1-greve", "Jo me heshtje"))
        // Reads the raw public log over HTTP, so the recount sees the same JSON any observer
        // would.
        val log = URL("${voting.server.baseUrl}/public-log/${voting.event.eventId}").readText()
        assertEquals(2, PublicLogVerifier.tally(log, voting.event).entryCount)

        // Parses the unaltered log afresh on every call, so the alterations never stack.
        fun refusal(alter: (JSONObject) -> Unit): String = assertThrows(IllegalStateException::class.java) {
            PublicLogVerifier.tally(JSONObject(log).also(alter).toString(), voting.event)
        }.message!!
        fun JSONObject.entry(index: Int) = getJSONArray("entries").getJSONObject(index)

        // Changing an answer after hashing breaks that entry's hash. Pointing entry 1's
        // previous_hash at itself breaks the chain. A count of 3 conflicts with 2 entries. Copying
        // a receipt id makes it repeat.
        assertEquals("public log entry_hash nuk perputhet.", refusal { it.entry(0).getJSONArray("answers").getJSONObject(0).put("option_id", "o2-zgjedhje") })
        assertEquals("public log previous_hash nuk perputhet.", refusal { it.entry(1).put("previous_hash", it.entry(1).getString("entry_hash")) })
        assertEquals("public log entry_count nuk perputhet me entries.", refusal { it.put("entry_count", 3) })
        assertEquals("public log receipt_id nuk eshte unik.", refusal { it.entry(1).put("receipt_id", it.entry(0).getString("receipt_id")) })
        // This time falls outside the event's signed window.
        assertEquals(
            "public log accepted_at_utc nuk eshte brenda orarit te nenshkruar.",
            refusal { it.entry(0).put("accepted_at_utc", "2020-01-01T00:00:00.000Z") },
        )
        // With two entries, the first entry's hash is not the chain's end.
        assertEquals("public log final_hash nuk perputhet.", refusal { it.put("final_hash", it.entry(0).getString("entry_hash")) })
    }
}

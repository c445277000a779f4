/*
 * Drives proof v1 registration and voting against a replacement server, through a ServerClient
 * pinned to that server's config key and an AndroidVoteKeyManager.
 */
package al.migjeni.zesheshit

import al.migjeni.zesheshit.stubs.VotingServerReplacement
import org.json.JSONArray
import org.json.JSONObject

/**
 * The registration and vote steps in the order MainActivity takes them, starting behind the Play
 * Integrity check: the token is one the test declares to the server for the hash the app computes.
 */
internal class TestVoting(val server: VotingServerReplacement = VotingServerReplacement.start()) {
    val client = ServerClient(server.baseUrl, SignedEventConfigVerifier(server.publicKeyBase64Url, server.keyId))
    val keys = AndroidVoteKeyManager()
    /**
     * Fetched and verified on first use, then reused by every later call. The !! fails the test if
     * no config comes back.
     */
    val event: EventConfig by lazy { client.loadEventConfig()!! }

    fun registerV1(): AndroidRegistrationResult {
        val key = keys.ensureKey()
        // The challenge is tied to the key's public key hash, which also goes into the request
        // hash, so the token fits only this key and challenge.
        val challenge = client.createAndroidRegistrationChallenge(event.eventId, key.publicKeySha256Base64Url!!)
        val token = declare(AndroidPlayIntegrityClient.requestHashForRegistration(challenge.challengeId, key.publicKeySha256Base64Url))
        val signature = keys.signChallenge(challenge.challenge)
        return client.registerAndroidVoteKey(event.eventId, challenge, key.publicKeyPem!!, key.publicKeySha256Base64Url, signature, token)
    }

    fun voteV1(answers: JSONArray): AndroidVoteReceipt {
        // Needs a key already made by registerV1. The !! fails if the key manager reports none.
        val key = keys.status().publicKeySha256Base64Url!!
        val challenge = client.createAndroidVoteChallenge(event.eventId, event.configHash, key, answers)
        // Checks the challenge against the event and answers before anything is signed.
        AndroidVoteChallengeVerifier.verify(challenge, event, answers)
        val signature = keys.signChallenge(challenge.challenge)
        return client.submitAndroidVote(event.eventId, event.configHash, key, answers, challenge.challengeId, signature)
    }

    /**
     * The token is "token-" plus the hash, and the server is told it is valid for exactly that
     * hash.
     */
    fun declare(requestHash: String): String = "token-$requestHash".also { server.declarePlayIntegrityToken(it, requestHash) }

    companion object {
        /**
         * These ballot ids must be those of the server's event. The third ballot takes free text
         * instead of an option.
         */
        fun answers(first: String, second: String, text: String): JSONArray = JSONArray()
            .put(JSONObject().put("ballot_id", "b1-kerkesa").put("option_id", first))
            .put(JSONObject().put("ballot_id", "b2-hapi").put("option_id", second))
            .put(JSONObject().put("ballot_id", "b3-mesazhi").put("text", text))
    }
}

/*
 * Checks that an Android vote challenge belongs to the ballot being cast. It compares the
 * challenge's event, package, version and distribution fields with the expected values, then
 * recomputes its request hash from the answers. Both verify paths first hash the event id, the
 * optional config hash and the normalized answers into a vote context hash. They then combine that
 * hash with the challenge id and vote key hash into a request hash. Any mismatch throws
 * IllegalStateException from check, and the proof-v2 path builds its request hash through
 * AndroidPlayIntegrityClient and returns the context hash.
 */
package al.migjeni.zesheshit

import org.json.JSONArray
import org.json.JSONObject

internal object AndroidVoteChallengeVerifier {
    fun verify(
        challenge: AndroidVoteChallenge,
        event: EventConfig,
        answers: JSONArray,
        packageName: String = "al.migjeni.zesheshit",
        versionCode: Int = BuildConfig.VERSION_CODE,
        distributionMode: String = "apk",
    ) {
        // Field checks run before any hashing, so a challenge for another event or build fails
        // with its own message before the answers are touched.
        check(challenge.eventId == event.eventId) { "Android vote challenge event_id nuk perputhet me eventin e verifikuar." }
        check(challenge.packageName == packageName) { "Android vote challenge package_name nuk perputhet me aplikacionin." }
        check(challenge.versionCode == versionCode) { "Android vote challenge version_code nuk perputhet me aplikacionin." }
        check(challenge.distributionMode == distributionMode) { "Android vote challenge distribution_mode nuk perputhet me aplikacionin." }

        val voteContext = voteContextHash(event.eventId, event.configHash, answers)
        val expected = androidVoteRequestHash(
            challengeId = challenge.challengeId,
            eventId = event.eventId,
            voteContextHash = voteContext,
            androidVoteKeyHash = challenge.androidVoteKeyHash,
            packageName = packageName,
            versionCode = versionCode,
        )
        // distributionMode is compared above but is not among the inputs to this request hash,
        // while the proof-v2 path passes it in.
        check(challenge.requestHash == expected) { "Android vote challenge request_hash nuk perputhet me voten." }
    }

    fun verifyProofV2(
        challenge: AndroidV2VoteChallenge,
        event: EventConfig,
        answers: JSONArray,
        packageName: String = "al.migjeni.zesheshit",
        versionCode: Int = BuildConfig.VERSION_CODE,
        distributionMode: String = "apk",
    ): String {
        // Only proof version 2 is accepted; any other value throws before the event and app fields
        // are compared.
        check(challenge.proofVersion == 2) { "Android proof-v2 vote challenge nuk eshte proof-v2." }
        check(challenge.eventId == event.eventId) { "Android proof-v2 vote challenge event_id nuk perputhet me eventin e verifikuar." }
        check(challenge.packageName == packageName) { "Android proof-v2 vote challenge package_name nuk perputhet me aplikacionin." }
        check(challenge.versionCode == versionCode) { "Android proof-v2 vote challenge version_code nuk perputhet me aplikacionin." }
        check(challenge.distributionMode == distributionMode) { "Android proof-v2 vote challenge distribution_mode nuk perputhet me aplikacionin." }

        val voteContext = voteContextHash(event.eventId, event.configHash, answers)
        val expected = AndroidPlayIntegrityClient.requestHashForProofV2Vote(
            challengeId = challenge.challengeId,
            eventId = event.eventId,
            voteContextHash = voteContext,
            androidVoteKeyHash = challenge.androidVoteKeyHash,
            packageName = packageName,
            versionCode = versionCode,
            distributionMode = distributionMode,
        )
        check(challenge.requestHash == expected) { "Android proof-v2 vote challenge request_hash nuk perputhet me voten." }
        // The context hash computed for the check is returned, so callers get it without
        // normalizing and hashing the answers again.
        return voteContext
    }

    fun voteContextHash(eventId: String, configHash: String?, answers: JSONArray): String {
        // A null or blank configHash leaves out the config_hash key entirely, which yields a
        // different hash than a payload that includes it.
        val payload = JSONObject()
            .put("vote_context_version", 2)
            .put("event_id", eventId)
            .apply { if (!configHash.isNullOrBlank()) put("config_hash", configHash) }
            .put("answers", normalizeAnswers(answers))
        return CanonicalJson.sha256Base64Url(CanonicalJson.stringify(payload))
    }

    fun androidVoteRequestHash(
        challengeId: String,
        eventId: String,
        voteContextHash: String,
        androidVoteKeyHash: String,
        packageName: String,
        versionCode: Int,
    ): String {
        // The fixed purpose and version literals are hashed along with the inputs, so changing any
        // of them changes every expected request hash.
        val payload = JSONObject()
            .put("android_vote_context_version", 1)
            .put("android_vote_key_hash", androidVoteKeyHash)
            .put("challenge_id", challengeId)
            .put("event_id", eventId)
            .put("package_name", packageName)
            .put("purpose", "android_vote")
            .put("version_code", versionCode)
            .put("vote_context_hash", voteContextHash)
        return CanonicalJson.sha256Base64Url(CanonicalJson.stringify(payload))
    }

    /**
     * Rebuilds each answer with only ballot_id plus either text or option_id, dropping any other
     * keys. It then sorts by ballot_id and value, so [{b2,o1},{b1,o9}] and [{b1,o9},{b2,o1}] hash
     * the same.
     */
    private fun normalizeAnswers(answers: JSONArray): JSONArray {
        val normalized = (0 until answers.length()).map { index ->
            val answer = answers.getJSONObject(index)
            JSONObject()
                .put("ballot_id", answer.getString("ballot_id"))
                .apply {
                    // An answer with a text key uses text even if option_id is also present.
                    // Without text, a missing option_id or ballot_id makes the getter throw
                    // JSONException.
                    if (answer.has("text")) {
                        put("text", normalizeAnswerText(answer.optString("text", "")))
                    } else {
                        put("option_id", answer.getString("option_id"))
                    }
                }
        }.sortedWith(
            compareBy<JSONObject> { it.getString("ballot_id") }
                .thenBy { answerValue(it) },
        )
        return JSONArray().apply { normalized.forEach { put(it) } }
    }

    /**
     * Collapses every whitespace run to one space and trims, so "  a\n\tb " becomes "a b".
     */
    private fun normalizeAnswerText(text: String): String =
        Regex("\\s+").replace(text, " ").trim()

    /**
     * The sort key follows the build step: option_id when present, otherwise text.
     */
    private fun answerValue(answer: JSONObject): String =
        answer.getString(if (answer.has("option_id")) "option_id" else "text")
}

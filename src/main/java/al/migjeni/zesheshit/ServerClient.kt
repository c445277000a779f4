/*
 * Talks to the voting server over HTTP with JSON bodies to fetch the signed event configuration,
 * server time and results, and to run Android key registration and vote submission. Reads go
 * through get; writes go through post, which builds its connection with openJsonConnection. Both
 * throw IllegalStateException on any non-2xx status and otherwise return the raw body for org.json
 * parsing. loadVerifiedResults tallies the public log with PublicLogVerifier, then requires the
 * server's own results to match. Each registration or vote is two steps: a challenge request
 * first, then a call carrying its challengeId and a signature or attestation.
 */
package al.migjeni.zesheshit

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request is resolved against baseUrl, and every /event payload is passed through
 * signedEventConfigVerifier. Both can be injected, for example to point the client elsewhere or
 * supply another verifier.
 */
internal class ServerClient(
    private val baseUrl: String = "https://api.voting.example",
    private val signedEventConfigVerifier: SignedEventConfigVerifier =
        SignedEventConfigVerifier.productionFromBuildConfig()
) {
    /**
     * Makes three or four sequential requests: the event, the server time, and then, only when the
     * event verified, the public log and the results.
     */
    fun loadSnapshot(): RemoteSnapshot {
        val eventSnapshot = loadEventSnapshot()
        // When no verified event is available, the snapshot is returned with results and publicLog
        // still null, so callers must handle a snapshot that has server time but no results.
        val event = eventSnapshot.event ?: return eventSnapshot
        val votingSnapshot = loadVerifiedResults(event)
        // copy keeps the event and serverTime from the first snapshot and adds only the verified
        // results and log summary.
        return eventSnapshot.copy(
            results = votingSnapshot.results,
            publicLog = votingSnapshot.publicLog
        )
    }

    /**
     * The event is fetched before the server time, so a failure in /event stops the call before
     * /server-time is requested.
     */
    fun loadEventSnapshot(): RemoteSnapshot {
        val event = loadEventConfig()
        return RemoteSnapshot(
            event = event,
            serverTime = serverTime(),
            results = null,
            publicLog = null
        )
    }

    /**
     * The result is whatever signedEventConfigVerifier.verify yields as eventConfig; it can be
     * null.
     */
    fun loadEventConfig(): EventConfig? = getEvent()

    /**
     * The tally and summary both come from the same public-log payload. The server's /results
     * response is fetched only afterwards, for comparison. Any mismatch throws from
     * requireResultsParity, so no snapshot is returned.
     */
    fun loadVerifiedResults(event: EventConfig): VerifiedResultsSnapshot {
        val publicLogPayload = get("/public-log/${event.eventId}")
        val results = PublicLogVerifier.tally(publicLogPayload, event)
        val publicLog = PublicLogVerifier.summary(publicLogPayload, event)
        requireResultsParity(results, getResults(event))
        return VerifiedResultsSnapshot(results = results, publicLog = publicLog)
    }

    /**
     * getString and getLong throw JSONException if either field is missing or of the wrong type.
     */
    fun serverTime(): ServerTime {
        val json = JSONObject(get("/server-time"))
        return ServerTime(
            serverTimeUtc = json.getString("server_time_utc"),
            unixTimeMs = json.getLong("unix_time_ms")
        )
    }

    /**
     * First step of the first registration flow: the key is identified only by its SHA-256 in
     * base64url. The app's BuildConfig.VERSION_CODE and the distribution mode are sent so the
     * server can bind the challenge to this build.
     */
    fun createAndroidRegistrationChallenge(
        eventId: String,
        publicKeySha256Base64Url: String,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidRegistrationChallenge {
        val body = JSONObject()
            .put("event_id", eventId)
            .put("public_key_sha256", publicKeySha256Base64Url)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
        // Every field is read with get*, so a response missing any of them throws JSONException
        // instead of yielding a partial challenge.
        val json = JSONObject(post("/android/register/challenge", body))
        return AndroidRegistrationChallenge(
            challengeId = json.getString("challenge_id"),
            challenge = json.getString("challenge"),
            requestHash = json.getString("request_hash"),
            expiresAtUtc = json.getString("expires_at_utc"),
            packageName = json.getString("package_name"),
            versionCode = json.getInt("version_code"),
            distributionMode = json.getString("distribution_mode")
        )
    }

    /**
     * Second step of the first registration flow: sends the full PEM public key along with its
     * hash, a signature made with that key, and a Play Integrity token. The server links the two
     * steps through challenge.challengeId.
     */
    fun registerAndroidVoteKey(
        eventId: String,
        challenge: AndroidRegistrationChallenge,
        publicKeyPem: String,
        publicKeySha256Base64Url: String,
        keySignature: String,
        playIntegrityToken: String,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidRegistrationResult {
        val body = JSONObject()
            .put("event_id", eventId)
            .put("challenge_id", challenge.challengeId)
            .put("public_key_pem", publicKeyPem)
            .put("public_key_sha256", publicKeySha256Base64Url)
            .put("key_signature", keySignature)
            .put("play_integrity_token", playIntegrityToken)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
        val json = JSONObject(post("/android/register", body))
        // Missing fields are defaulted rather than thrown. An absent ok reads as false, an absent
        // event_id falls back to the requested eventId, and an absent key hash becomes an empty
        // string.
        return AndroidRegistrationResult(
            ok = json.optBoolean("ok", false),
            eventId = json.optString("event_id", eventId),
            androidVoteKeyHash = json.optString("android_vote_key_hash", "")
        )
    }

    /**
     * Requests a proof-v2 challenge without naming a key. The response includes an
     * attestation_challenge that the caller must bake into a newly attested key before calling
     * registerAndroidV2VoteKey.
     */
    fun createAndroidV2RegistrationChallenge(
        eventId: String,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidV2RegistrationChallenge {
        val body = JSONObject()
            .put("event_id", eventId)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
        val json = JSONObject(post("/android/v2/register/challenge", body))
        return AndroidV2RegistrationChallenge(
            proofVersion = json.getInt("proof_version"),
            challengeId = json.getString("challenge_id"),
            challenge = json.getString("challenge"),
            attestationChallenge = json.getString("attestation_challenge"),
            requestHash = json.getString("request_hash"),
            expiresAtUtc = json.getString("expires_at_utc"),
            eventId = json.getString("event_id"),
            packageName = json.getString("package_name"),
            versionCode = json.getInt("version_code"),
            distributionMode = json.getString("distribution_mode")
        )
    }

    /**
     * Before any network call, the challenge echoed by the server must match this request. That
     * covers proof version 2, the same event, this package name, this build's version code, the
     * attested key's challenge and the distribution mode. A mismatch throws
     * IllegalArgumentException from require.
     */
    fun registerAndroidV2VoteKey(
        eventId: String,
        challenge: AndroidV2RegistrationChallenge,
        attestedKey: AndroidAttestedVoteKeyStatus,
        playIntegrityToken: String,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidRegistrationResult {
        require(challenge.proofVersion == 2) { "Sfida Android nuk eshte proof-v2." }
        require(challenge.eventId == eventId) { "Sfida Android nuk perputhet me eventin." }
        require(challenge.packageName == "al.migjeni.zesheshit") {
            "Sfida Android nuk perputhet me aplikacionin."
        }
        require(challenge.versionCode == BuildConfig.VERSION_CODE) {
            "Sfida Android nuk perputhet me versionin e aplikacionit."
        }
        // Ties the key to this exact challenge: the attested key must have been generated with the
        // attestation_challenge the server issued.
        require(challenge.attestationChallenge == attestedKey.attestationChallengeBase64Url) {
            "Sfida e atestimit nuk perputhet me celesin."
        }
        require(challenge.distributionMode == distributionMode) {
            "Sfida Android nuk perputhet me kanalin e aplikacionit."
        }
        val chainJson = JSONArray()
        // Certificates are added in the order held by attestedKey, so the server receives the
        // chain in that same order.
        attestedKey.certificateChainDerBase64Url.forEach(chainJson::put)
        val body = JSONObject()
            .put("event_id", eventId)
            .put("challenge_id", challenge.challengeId)
            .put("public_key_sha256", attestedKey.publicKeySha256Base64Url)
            .put("key_attestation_certificate_chain", chainJson)
            .put("play_integrity_token", playIntegrityToken)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
        val json = JSONObject(post("/android/v2/register", body))
        return AndroidRegistrationResult(
            ok = json.optBoolean("ok", false),
            eventId = json.optString("event_id", eventId),
            androidVoteKeyHash = json.optString("android_vote_key_hash", "")
        )
    }

    /**
     * Proof-v2 variant for a key that already exists. Like the first flow it names the key by
     * hash, but the response carries no attestation challenge.
     */
    fun createAndroidV2ExistingKeyRegistrationChallenge(
        eventId: String,
        publicKeySha256Base64Url: String,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidV2ExistingKeyRegistrationChallenge {
        val body = JSONObject()
            .put("event_id", eventId)
            .put("public_key_sha256", publicKeySha256Base64Url)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
        val json = JSONObject(post("/android/v2/register/existing/challenge", body))
        return AndroidV2ExistingKeyRegistrationChallenge(
            proofVersion = json.getInt("proof_version"),
            challengeId = json.getString("challenge_id"),
            challenge = json.getString("challenge"),
            requestHash = json.getString("request_hash"),
            expiresAtUtc = json.getString("expires_at_utc"),
            eventId = json.getString("event_id"),
            packageName = json.getString("package_name"),
            versionCode = json.getInt("version_code"),
            distributionMode = json.getString("distribution_mode")
        )
    }

    /**
     * Performs the same pre-flight checks as registerAndroidV2VoteKey except the attestation one.
     * The key proves possession with keySignature instead of a certificate chain.
     */
    fun registerAndroidV2ExistingVoteKey(
        eventId: String,
        challenge: AndroidV2ExistingKeyRegistrationChallenge,
        publicKeySha256Base64Url: String,
        keySignature: String,
        playIntegrityToken: String,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidRegistrationResult {
        require(challenge.proofVersion == 2) { "Sfida Android nuk eshte proof-v2." }
        require(challenge.eventId == eventId) { "Sfida Android nuk perputhet me eventin." }
        require(challenge.packageName == "al.migjeni.zesheshit") {
            "Sfida Android nuk perputhet me aplikacionin."
        }
        require(challenge.versionCode == BuildConfig.VERSION_CODE) {
            "Sfida Android nuk perputhet me versionin e aplikacionit."
        }
        require(challenge.distributionMode == distributionMode) {
            "Sfida Android nuk perputhet me kanalin e aplikacionit."
        }
        val body = JSONObject()
            .put("event_id", eventId)
            .put("challenge_id", challenge.challengeId)
            .put("public_key_sha256", publicKeySha256Base64Url)
            .put("key_signature", keySignature)
            .put("play_integrity_token", playIntegrityToken)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
        val json = JSONObject(post("/android/v2/register/existing", body))
        return AndroidRegistrationResult(
            ok = json.optBoolean("ok", false),
            eventId = json.optString("event_id", eventId),
            androidVoteKeyHash = json.optString("android_vote_key_hash", "")
        )
    }

    /**
     * First step of a vote: the answers themselves are sent with the key hash. The response
     * returns request_hash and android_vote_key_hash, from which the caller's signature is built.
     */
    fun createAndroidVoteChallenge(
        eventId: String,
        configHash: String?,
        publicKeySha256Base64Url: String,
        answers: JSONArray,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidVoteChallenge {
        val body = JSONObject()
            .put("event_id", eventId)
            .put("public_key_sha256", publicKeySha256Base64Url)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
            .put("answers", answers)
        // config_hash is sent only when non-blank, so a null, empty or whitespace-only value
        // leaves the key out of the body entirely.
        if (!configHash.isNullOrBlank()) {
            body.put("config_hash", configHash)
        }
        val json = JSONObject(post("/android/vote/challenge", body))
        return AndroidVoteChallenge(
            challengeId = json.getString("challenge_id"),
            challenge = json.getString("challenge"),
            requestHash = json.getString("request_hash"),
            expiresAtUtc = json.getString("expires_at_utc"),
            eventId = json.getString("event_id"),
            androidVoteKeyHash = json.getString("android_vote_key_hash"),
            packageName = json.getString("package_name"),
            versionCode = json.getInt("version_code"),
            distributionMode = json.getString("distribution_mode")
        )
    }

    /**
     * Resends the same answers and key hash as the challenge step, adding challengeId and
     * keySignature nested under android_vote. The caller must pass the same values used for
     * createAndroidVoteChallenge.
     */
    fun submitAndroidVote(
        eventId: String,
        configHash: String?,
        publicKeySha256Base64Url: String,
        answers: JSONArray,
        challengeId: String,
        keySignature: String,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidVoteReceipt {
        val body = JSONObject()
            .put("event_id", eventId)
            .put("public_key_sha256", publicKeySha256Base64Url)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
            .put("answers", answers)
            .put(
                "android_vote",
                JSONObject()
                    .put("challenge_id", challengeId)
                    .put("key_signature", keySignature)
            )
        if (!configHash.isNullOrBlank()) {
            body.put("config_hash", configHash)
        }
        val json = JSONObject(post("/android/vote", body))
        // public_log is optional. Without it, the receipt gets sequence 0 and an empty entryHash
        // instead of failing.
        val publicLog = json.optJSONObject("public_log")
        // receipt_id is the one field read with getString, so a response without it throws even
        // when ok is true. alreadyAccepted defaults to false when absent.
        return AndroidVoteReceipt(
            ok = json.optBoolean("ok", false),
            alreadyAccepted = json.optBoolean("already_accepted", false),
            eventId = json.optString("event_id", eventId),
            receiptId = json.getString("receipt_id"),
            acceptedAtUtc = json.optString("accepted_at_utc", ""),
            configHash = json.optNullableString("config_hash"),
            sequence = publicLog?.optInt("sequence", 0) ?: 0,
            entryHash = publicLog?.optString("entry_hash", "") ?: ""
        )
    }

    /**
     * Same body as createAndroidVoteChallenge, sent to the v2 endpoint. The response also carries
     * proof_version, which this method parses but does not check.
     */
    fun createAndroidV2VoteChallenge(
        eventId: String,
        configHash: String?,
        publicKeySha256Base64Url: String,
        answers: JSONArray,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidV2VoteChallenge {
        val body = JSONObject()
            .put("event_id", eventId)
            .put("public_key_sha256", publicKeySha256Base64Url)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
            .put("answers", answers)
        if (!configHash.isNullOrBlank()) {
            body.put("config_hash", configHash)
        }
        val json = JSONObject(post("/android/v2/vote/challenge", body))
        return AndroidV2VoteChallenge(
            proofVersion = json.getInt("proof_version"),
            challengeId = json.getString("challenge_id"),
            challenge = json.getString("challenge"),
            requestHash = json.getString("request_hash"),
            expiresAtUtc = json.getString("expires_at_utc"),
            eventId = json.getString("event_id"),
            androidVoteKeyHash = json.getString("android_vote_key_hash"),
            packageName = json.getString("package_name"),
            versionCode = json.getInt("version_code"),
            distributionMode = json.getString("distribution_mode")
        )
    }

    /**
     * Differs from submitAndroidVote in its endpoint and in placing playIntegrityToken inside the
     * nested android_vote object, next to the challenge id and signature.
     */
    fun submitAndroidV2Vote(
        eventId: String,
        configHash: String?,
        publicKeySha256Base64Url: String,
        answers: JSONArray,
        challengeId: String,
        keySignature: String,
        playIntegrityToken: String,
        distributionMode: String = ANDROID_DISTRIBUTION_MODE
    ): AndroidVoteReceipt {
        val body = JSONObject()
            .put("event_id", eventId)
            .put("public_key_sha256", publicKeySha256Base64Url)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("distribution_mode", distributionMode)
            .put("answers", answers)
            .put(
                "android_vote",
                JSONObject()
                    .put("challenge_id", challengeId)
                    .put("key_signature", keySignature)
                    .put("play_integrity_token", playIntegrityToken)
            )
        if (!configHash.isNullOrBlank()) {
            body.put("config_hash", configHash)
        }
        val json = JSONObject(post("/android/v2/vote", body))
        val publicLog = json.optJSONObject("public_log")
        return AndroidVoteReceipt(
            ok = json.optBoolean("ok", false),
            alreadyAccepted = json.optBoolean("already_accepted", false),
            eventId = json.optString("event_id", eventId),
            receiptId = json.getString("receipt_id"),
            acceptedAtUtc = json.optString("accepted_at_utc", ""),
            configHash = json.optNullableString("config_hash"),
            sequence = publicLog?.optInt("sequence", 0) ?: 0,
            entryHash = publicLog?.optString("entry_hash", "") ?: ""
        )
    }

    /**
     * The raw /event body is handed to the verifier unparsed, so signature checking happens on the
     * exact bytes received.
     */
    private fun getEvent(): EventConfig? {
        val payload = get("/event")
        return signedEventConfigVerifier.verify(payload).eventConfig
    }

    /**
     * The server's version of the results, used only as the remote side of requireResultsParity.
     * It is checked against the verified event's id and config hash before anything else is
     * parsed.
     */
    private fun getResults(event: EventConfig): Results {
        val json = JSONObject(get("/results/${event.eventId}"))
        requireMatchingEventMetadata("results", event, json)
        // optJSONArray returns null when ballots or options is absent or not an array. That result
        // goes through orEmptyObjects before mapping.
        val ballots = orEmptyObjects(json.optJSONArray("ballots")).map { ballotJson ->
            val optionObjects = orEmptyObjects(ballotJson.optJSONArray("options"))
            ResultBallot(
                id = ballotJson.getString("id"),
                title = ballotJson.getString("title"),
                totalAnswers = ballotJson.optInt("total_answers", 0),
                options = optionObjects.map { optionJson ->
                    ResultOption(
                        id = optionJson.optString("id", optionJson.optString("text", "")),
                        text = optionJson.optString("text", optionJson.optString("id", "")),
                        count = optionJson.optInt("count", 0),
                        percent = optionJson.optInt("percent", 0)
                    )
                }
            )
        }

        return Results(
            eventId = json.optString("event_id", ""),
            configHash = json.optString("config_hash", ""),
            entryCount = json.optInt("entry_count", 0),
            totalVotes = json.optInt("total_votes", 0),
            generatedAtUtc = json.optString("generated_at_utc", ""),
            finalHash = json.optString("final_hash", ""),
            ballots = ballots
        )
    }

    /**
     * Uses check, so a mismatch throws IllegalStateException naming source. An absent event_id or
     * config_hash is read as an empty string and compared as such.
     */
    private fun requireMatchingEventMetadata(source: String, event: EventConfig, json: JSONObject) {
        check(json.optString("event_id", "") == event.eventId) {
            "$source nuk perputhet me eventin e verifikuar."
        }
        check(json.optString("config_hash", "") == event.configHash) {
            "$source nuk perputhet me konfigurimin e verifikuar."
        }
    }

    // Compares the tally recomputed from the public log with the server-reported results.
    private fun requireResultsParity(local: Results, remote: Results) {
        // The top-level totals and final hash must all be equal before ballots are compared, so a
        // differing finalHash fails here even if every count matches.
        check(
            local.eventId == remote.eventId &&
                local.configHash == remote.configHash &&
                local.entryCount == remote.entryCount &&
                local.totalVotes == remote.totalVotes &&
                local.finalHash == remote.finalHash
        ) { "Rezultatet nuk perputhen me regjistrin publik te verifikuar." }

        // Ballots and options are matched by id rather than position, so the server may list them
        // in a different order. A local ballot or option with no remote counterpart throws via
        // error.
        val remoteBallots = remote.ballots.associateBy { it.id }
        local.ballots.forEach { localBallot ->
            val remoteBallot = remoteBallots[localBallot.id]
                ?: error("Rezultatet mungojne nje pyetje te regjistrit publik.")
            check(localBallot.totalAnswers == remoteBallot.totalAnswers) {
                "Rezultatet nuk perputhen me regjistrin publik te verifikuar."
            }
            val remoteOptions = remoteBallot.options.associateBy { it.id }
            localBallot.options.forEach { localOption ->
                val remoteOption = remoteOptions[localOption.id]
                    ?: error("Rezultatet mungojne nje alternative te regjistrit publik.")
                // Both the count and the integer percent must match exactly. For example, local 3
                // votes at 60 against remote 3 at 59 still fails.
                check(
                    localOption.count == remoteOption.count &&
                        localOption.percent == remoteOption.percent
                ) { "Rezultatet nuk perputhen me regjistrin publik te verifikuar." }
            }
        }
    }

    private fun get(path: String): String {
        // Joins the base URL and path with exactly one slash: trailing slashes are stripped from
        // baseUrl, and one is added only when path lacks a leading slash. For example, a base
        // ending in / plus server-time gives base/server-time.
        val base = baseUrl.trimEnd('/')
        val separator = if (path.startsWith("/")) "" else "/"
        val connection = URL("$base$separator$path").openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection) {
            connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        }
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("accept", "application/json")
        connection.useCaches = false

        // Reading responseCode sends the request and waits for the status. This is the point where
        // connect or read timeouts surface as exceptions.
        val code = connection.responseCode
        val body = BufferedReader(
            InputStreamReader(
                if (code in 200..299) connection.inputStream else connection.errorStream ?: "".byteInputStream()
            )
        ).use { it.readText() }
        // disconnect is called only after the body has been fully read. An exception thrown
        // earlier skips it.
        connection.disconnect()

        // Any status outside 200..299, including redirects that were not followed, throws with the
        // status code and raw body in the message.
        if (code !in 200..299) {
            throw IllegalStateException("Serveri ktheu gabim $code: $body")
        }

        return body
    }

    private fun post(path: String, bodyJson: JSONObject): String {
        val connection = openJsonConnection(path)
        connection.requestMethod = "POST"
        connection.doOutput = true
        // use closes the writer, and with it the output stream, before responseCode is read. This
        // completes the request body first. The JSON is always encoded as UTF-8, matching the
        // content-type header.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(bodyJson.toString()) }

        val code = connection.responseCode
        val body = BufferedReader(
            InputStreamReader(
                if (code in 200..299) connection.inputStream else connection.errorStream ?: "".byteInputStream()
            )
        ).use { it.readText() }
        connection.disconnect()

        if (code !in 200..299) {
            throw IllegalStateException("Serveri ktheu gabim $code: $body")
        }

        return body
    }

    private fun openJsonConnection(path: String): HttpURLConnection {
        val base = baseUrl.trimEnd('/')
        val separator = if (path.startsWith("/")) "" else "/"
        val connection = URL("$base$separator$path").openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection) {
            connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        }
        connection.connectTimeout = 10_000
        // POST calls allow 15 seconds to read the response, compared with 10 seconds in get.
        // Connect timeout is 10 seconds in both.
        connection.readTimeout = 15_000
        connection.setRequestProperty("accept", "application/json")
        connection.setRequestProperty("content-type", "application/json; charset=utf-8")
        connection.useCaches = false
        return connection
    }

    private companion object {
        /**
         * Default distributionMode for every registration and vote call. It is sent in each
         * request and must equal the mode the server echoes back in v2 challenges.
         */
        val ANDROID_DISTRIBUTION_MODE = "apk"
    }
}

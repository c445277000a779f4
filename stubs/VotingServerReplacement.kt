// Replacement for the app's voting server, which can't be had here: an HTTP server on a free
// loopback port serving every path ServerClient calls. It signs its event config (event.json beside
// it) with its own Ed25519 key, issues challenges, checks key signatures and attestation chains,
// keeps one vote per key and event, keeps the hash-chained public log and counts results. It cannot
// ask Google for a Play Integrity verdict: it refuses every token except one that a test declared
// valid for that request hash with declarePlayIntegrityToken.
package al.migjeni.zesheshit.stubs

import al.migjeni.zesheshit.AndroidPlayIntegrityClient
import al.migjeni.zesheshit.AndroidVoteChallengeVerifier
import al.migjeni.zesheshit.CanonicalJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.math.roundToInt
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request goes through one synchronized route, so the shared maps and log change only under
 * the instance lock; NoSuchElementException, which getValue also throws for an unknown key, gives
 * 404, any other exception 400. A challenge endpoint stores a five-minute challenge; the matching
 * register call removes it before any check, so each id is spent by one try, and records the key
 * for the event under proof version 1 or 2. A vote needs a vote challenge of that same version; a
 * repeat by one key returns its first receipt flagged already_accepted, skipping the window check.
 */
class VotingServerReplacement private constructor(val keyId: String) {
    private val random = SecureRandom()
    private val signingKey = Ed25519KeyPairGenerator().run {
        init(Ed25519KeyGenerationParameters(random))
        generateKeyPair().private as Ed25519PrivateKeyParameters
    }
    val publicKeyBase64Url: String = base64Url(signingKey.generatePublicKey().encoded)

    /** The unsigned event, its window set around the time the replacement starts. */
    val event: JSONObject = JSONObject(
        VotingServerReplacement::class.java.getResource("/event.json")!!.readText(),
    ).apply {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        getJSONObject("window").put("from_utc", now.minus(1, ChronoUnit.HOURS).toString())
            .put("to_utc", now.plus(11, ChronoUnit.HOURS).toString())
    }
    private val configHash = configHashOf(event)
    private val signedEvent = signEventConfig(event)

    private class Challenge(
        val id: String, val bytes: String, val requestHash: String, val eventId: String,
        val expiresAt: Instant, val publicKeySha256: String?, val attestationChallenge: String?,
        val proofVersion: Int,
    )
    private class Registration(val androidVoteKeyHash: String, val proofVersion: Int)

    private val challenges = mutableMapOf<String, Challenge>()
    private val knownKeys = mutableMapOf<String, PublicKey>()
    private val registrations = mutableMapOf<Pair<String, String>, Registration>()
    private val receipts = mutableMapOf<Pair<String, String>, JSONObject>()
    private val entries = JSONArray()
    private val integrityTokens = mutableMapOf<String, String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /** A test's own call: the token that a Play Integrity verdict would accept for that request hash. */
    @Synchronized
    fun declarePlayIntegrityToken(token: String, requestHash: String) {
        integrityTokens[token] = requestHash
    }

    /** The signed envelope of an event, as GET /event serves it for this replacement's event. */
    fun signEventConfig(event: JSONObject, signingKeyId: String = keyId): String {
        val signature = JSONObject()
            .put("scheme", "ed25519")
            .put("key_id", signingKeyId)
            .put("config_hash", configHashOf(event))
            .put("signed_at_utc", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        val payload = JSONObject().put("signed_event_config_version", 1).put("event", event).put("signature", signature)
        val message = (SIGNING_DOMAIN + CanonicalJson.stringify(payload)).toByteArray(Charsets.UTF_8)
        val signer = Ed25519Signer().apply { init(true, signingKey); update(message, 0, message.size) }
        signature.put("value", base64Url(signer.generateSignature()))
        return payload.toString()
    }

    fun stop() = http.stop(0)

    private fun start(): VotingServerReplacement {
        http.createContext("/") { exchange ->
            val (code, body) = try {
                200 to route(exchange)
            } catch (error: NoSuchElementException) {
                404 to JSONObject().put("error", error.message)
            } catch (error: Exception) {
                400 to JSONObject().put("error", error.message)
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("content-type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        return this
    }

    @Synchronized
    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET") {
            return when {
                path == "/event" -> JSONObject(signedEvent)
                path == "/server-time" -> Instant.now().let {
                    JSONObject().put("server_time_utc", utcMillis(it)).put("unix_time_ms", it.toEpochMilli())
                }
                path == "/public-log/${eventId()}" -> publicLog()
                path == "/results/${eventId()}" -> results()
                else -> throw NoSuchElementException("Nuk u gjet: $path")
            }
        }
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        require(body.optString("event_id") == eventId()) { "Eventi nuk njihet." }
        require(body.optInt("version_code") == VERSION_CODE && body.optString("distribution_mode") == DISTRIBUTION_MODE) {
            "Versioni i aplikacionit nuk pranohet."
        }
        return when (path) {
            "/android/register/challenge" -> registrationChallenge(body, 1)
            "/android/v2/register/challenge" -> registrationChallenge(body, 2)
            "/android/v2/register/existing/challenge" -> registrationChallenge(body, 2)
            "/android/register" -> registerV1(body)
            "/android/v2/register" -> registerAttested(body)
            "/android/v2/register/existing" -> registerExisting(body)
            "/android/vote/challenge" -> voteChallenge(body, 1)
            "/android/v2/vote/challenge" -> voteChallenge(body, 2)
            "/android/vote" -> vote(body, 1)
            "/android/v2/vote" -> vote(body, 2)
            else -> throw NoSuchElementException("Nuk u gjet: $path")
        }
    }

    private fun registrationChallenge(body: JSONObject, proofVersion: Int): JSONObject {
        val id = "c_" + randomBase64Url(12)
        val bytes = randomBase64Url(32)
        val publicKeySha256 = body.optString("public_key_sha256").ifBlank { null }
        val attestation = if (publicKeySha256 == null) randomBase64Url(32) else null
        val requestHash = when {
            proofVersion == 1 -> AndroidPlayIntegrityClient.requestHashForRegistration(id, publicKeySha256!!)
            attestation != null -> AndroidPlayIntegrityClient.requestHashForKeyAttestationRegistration(id, attestation, eventId())
            else -> {
                require(publicKeySha256 in knownKeys) { "Celesi nuk eshte regjistruar me pare." }
                AndroidPlayIntegrityClient.requestHashForExistingKeyRegistration(id, publicKeySha256!!, eventId())
            }
        }
        val challenge = Challenge(id, bytes, requestHash, eventId(), Instant.now().plus(5, ChronoUnit.MINUTES), publicKeySha256, attestation, proofVersion)
        challenges[id] = challenge
        return challengeJson(challenge).apply { if (attestation != null) put("attestation_challenge", attestation) }
    }

    private fun registerV1(body: JSONObject): JSONObject {
        val challenge = takeChallenge(body.getString("challenge_id"), body.getString("public_key_sha256"), 1)
        val pem = body.getString("public_key_pem")
        val der = Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        require(sha256Base64Url(der) == challenge.publicKeySha256) { "Celesi publik nuk perputhet me hash-in." }
        requireKeySignature(publicKey, challenge, body.getString("key_signature"))
        requireIntegrityToken(body.getString("play_integrity_token"), challenge.requestHash)
        knownKeys[challenge.publicKeySha256!!] = publicKey
        return register(challenge.publicKeySha256, 1)
    }

    private fun registerAttested(body: JSONObject): JSONObject {
        val challenge = takeChallenge(body.getString("challenge_id"), null, 2)
        val factory = CertificateFactory.getInstance("X.509")
        val encoded = body.getJSONArray("key_attestation_certificate_chain")
        val chain = (0 until encoded.length()).map { index ->
            factory.generateCertificate(ByteArrayInputStream(base64UrlDecode(encoded.getString(index)))) as X509Certificate
        }
        require(chain.size >= 2) { "Zinxhiri i atestimit eshte i paplote." }
        chain.forEachIndexed { index, certificate ->
            runCatching { certificate.verify(chain.getOrElse(index + 1) { certificate }.publicKey) }
                .getOrElse { throw IllegalArgumentException("Zinxhiri i atestimit nuk verifikohet.") }
        }
        val extension = chain.first().getExtensionValue(AndroidKeyStoreStandIn.KEY_ATTESTATION_OID.id)
            ?: throw IllegalArgumentException("Certifikata nuk ka atestim.")
        val keyDescription = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(extension).octets))
        val attested = ASN1OctetString.getInstance(keyDescription.getObjectAt(4)).octets
        require(base64Url(attested) == challenge.attestationChallenge) { "Sfida e atestimit nuk perputhet." }
        val publicKey = chain.first().publicKey
        val publicKeySha256 = sha256Base64Url(publicKey.encoded)
        require(publicKeySha256 == body.getString("public_key_sha256")) { "Celesi publik nuk perputhet me hash-in." }
        requireIntegrityToken(body.getString("play_integrity_token"), challenge.requestHash)
        knownKeys[publicKeySha256] = publicKey
        return register(publicKeySha256, 2)
    }

    private fun registerExisting(body: JSONObject): JSONObject {
        val challenge = takeChallenge(body.getString("challenge_id"), body.getString("public_key_sha256"), 2)
        requireKeySignature(knownKeys.getValue(challenge.publicKeySha256!!), challenge, body.getString("key_signature"))
        requireIntegrityToken(body.getString("play_integrity_token"), challenge.requestHash)
        return register(challenge.publicKeySha256, 2)
    }

    private fun register(publicKeySha256: String, proofVersion: Int): JSONObject {
        val keyHash = sha256Base64Url("${eventId()}:$publicKeySha256".toByteArray(Charsets.UTF_8))
        registrations[eventId() to publicKeySha256] = Registration(keyHash, proofVersion)
        return JSONObject().put("ok", true).put("event_id", eventId()).put("android_vote_key_hash", keyHash)
    }

    private fun voteChallenge(body: JSONObject, proofVersion: Int): JSONObject {
        val publicKeySha256 = body.getString("public_key_sha256")
        val registration = registrations[eventId() to publicKeySha256]
        require(registration?.proofVersion == proofVersion) { "Celesi nuk eshte regjistruar per kete votim." }
        val id = "c_" + randomBase64Url(12)
        val requestHash = voteRequestHash(id, body, registration!!)
        val challenge = Challenge(id, randomBase64Url(32), requestHash, eventId(), Instant.now().plus(5, ChronoUnit.MINUTES), publicKeySha256, null, proofVersion)
        challenges[id] = challenge
        return challengeJson(challenge).put("android_vote_key_hash", registration.androidVoteKeyHash)
    }

    private fun vote(body: JSONObject, proofVersion: Int): JSONObject {
        val proof = body.getJSONObject("android_vote")
        val challenge = takeChallenge(proof.getString("challenge_id"), body.getString("public_key_sha256"), proofVersion)
        val answers = body.getJSONArray("answers")
        require(body.optString("config_hash", configHash) == configHash) { "Konfigurimi nuk perputhet me eventin." }
        val registration = registrations.getValue(eventId() to challenge.publicKeySha256!!)
        require(voteRequestHash(challenge.id, body, registration) == challenge.requestHash) { "Vota nuk perputhet me sfiden." }
        requireKeySignature(knownKeys.getValue(challenge.publicKeySha256), challenge, proof.getString("key_signature"))
        if (proofVersion == 2) requireIntegrityToken(proof.getString("play_integrity_token"), challenge.requestHash)
        receipts[eventId() to challenge.publicKeySha256]?.let { first ->
            return JSONObject(first.toString()).put("already_accepted", true)
        }
        val now = Instant.now()
        val window = event.getJSONObject("window")
        require(now >= Instant.parse(window.getString("from_utc")) && now <= Instant.parse(window.getString("to_utc"))) {
            "Votimi nuk eshte i hapur."
        }
        val entry = JSONObject()
            .put("public_log_version", 2)
            .put("sequence", entries.length() + 1)
            .put("event_id", eventId())
            .put("receipt_id", "r_" + randomBase64Url(16))
            .put("accepted_at_utc", utcMillis(now))
            .put("answers", normalizedAnswers(answers))
            .put("previous_hash", finalHash())
        entry.put("entry_hash", "sha256:" + CanonicalJson.sha256Hex(CanonicalJson.stringify(entry)))
        entries.put(entry)
        val receipt = JSONObject()
            .put("ok", true)
            .put("already_accepted", false)
            .put("event_id", eventId())
            .put("receipt_id", entry.getString("receipt_id"))
            .put("accepted_at_utc", entry.getString("accepted_at_utc"))
            .put("config_hash", configHash)
            .put("public_log", JSONObject().put("sequence", entry.getInt("sequence")).put("entry_hash", entry.getString("entry_hash")))
        receipts[eventId() to challenge.publicKeySha256] = receipt
        return receipt
    }

    /** The request hash of a vote with these answers, as the app recomputes it for the key's protocol. */
    private fun voteRequestHash(challengeId: String, body: JSONObject, registration: Registration): String {
        val contextHash = AndroidVoteChallengeVerifier.voteContextHash(eventId(), body.optString("config_hash"), body.getJSONArray("answers"))
        return if (registration.proofVersion == 1) {
            AndroidVoteChallengeVerifier.androidVoteRequestHash(challengeId, eventId(), contextHash, registration.androidVoteKeyHash, PACKAGE_NAME, VERSION_CODE)
        } else {
            AndroidPlayIntegrityClient.requestHashForProofV2Vote(challengeId, eventId(), contextHash, registration.androidVoteKeyHash)
        }
    }

    /** One answer per ballot, sorted by ballot id, text answers normalised and within maxLength. */
    private fun normalizedAnswers(answers: JSONArray): JSONArray {
        val ballots = event.getJSONArray("ballots")
        require(answers.length() == ballots.length()) { "Duhet nje pergjigje per cdo pyetje." }
        val byBallot = (0 until answers.length()).associate { index ->
            answers.getJSONObject(index).let { it.getString("ballot_id") to it }
        }
        val normalized = (0 until ballots.length()).map { ballots.getJSONObject(it) }.sortedBy { it.getString("id") }.map { ballot ->
            val answer = byBallot[ballot.getString("id")] ?: throw IllegalArgumentException("Mungon pergjigja per ${ballot.getString("id")}.")
            val result = JSONObject().put("ballot_id", ballot.getString("id"))
            if (ballot.getString("response_type") == "text") {
                val text = answer.getString("text").replace(Regex("\\s+"), " ").trim()
                require(text.codePointCount(0, text.length) in 3..ballot.getInt("max_length")) { "Teksti nuk ka gjatesi te vlefshme." }
                result.put("text", text)
            } else {
                val optionId = answer.getString("option_id")
                val options = ballot.getJSONArray("options")
                require((0 until options.length()).any { options.getJSONObject(it).getString("id") == optionId }) { "Alternative e panjohur." }
                result.put("option_id", optionId)
            }
        }
        return JSONArray(normalized)
    }

    private fun publicLog(): JSONObject = JSONObject()
        .put("public_log_version", 2)
        .put("event_id", eventId())
        .put("config_hash", configHash)
        .put("generated_at_utc", utcMillis(Instant.now()))
        .put("entry_count", entries.length())
        .put("final_hash", finalHash())
        .put("entries", entries)

    private fun results(): JSONObject {
        val total = entries.length()
        val answers = (0 until total).flatMap { index ->
            entries.getJSONObject(index).getJSONArray("answers").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        }
        val ballots = (0 until event.getJSONArray("ballots").length()).map { index ->
            val ballot = event.getJSONArray("ballots").getJSONObject(index)
            val mine = answers.filter { it.getString("ballot_id") == ballot.getString("id") }
            val options = if (ballot.getString("response_type") == "text") {
                mine.groupingBy { it.getString("text") }.eachCount().entries
                    .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).take(5)
                    .map { (text, count) -> resultOption(textResultId(text), text, count, total) }
            } else {
                val options = ballot.getJSONArray("options")
                (0 until options.length()).map { options.getJSONObject(it) }.map { option ->
                    resultOption(option.getString("id"), option.getString("text"), mine.count { it.getString("option_id") == option.getString("id") }, total)
                }
            }
            JSONObject().put("id", ballot.getString("id")).put("title", ballot.getString("title"))
                .put("total_answers", mine.size).put("options", JSONArray(options))
        }
        return JSONObject()
            .put("event_id", eventId())
            .put("config_hash", configHash)
            .put("entry_count", total)
            .put("total_votes", total)
            .put("generated_at_utc", utcMillis(Instant.now()))
            .put("final_hash", finalHash())
            .put("ballots", JSONArray(ballots))
    }

    private fun resultOption(id: String, text: String, count: Int, total: Int): JSONObject = JSONObject()
        .put("id", id).put("text", text).put("count", count)
        .put("percent", if (total == 0) 0 else (count.toDouble() / total * 100.0).roundToInt())

    private fun textResultId(text: String): String =
        "text-" + MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).take(8)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun takeChallenge(id: String, publicKeySha256: String?, proofVersion: Int): Challenge {
        val challenge = challenges.remove(id) ?: throw IllegalArgumentException("Sfida nuk njihet ose eshte perdorur.")
        require(Instant.now() <= challenge.expiresAt) { "Sfida ka skaduar." }
        require(challenge.publicKeySha256 == publicKeySha256 && challenge.proofVersion == proofVersion) {
            "Sfida nuk perputhet me celesin."
        }
        return challenge
    }

    private fun requireKeySignature(publicKey: PublicKey, challenge: Challenge, signature: String) {
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            update(base64UrlDecode(challenge.bytes))
        }
        require(runCatching { verifier.verify(base64UrlDecode(signature)) }.getOrDefault(false)) {
            "Nenshkrimi i celesit nuk verifikohet."
        }
    }

    private fun requireIntegrityToken(token: String, requestHash: String) {
        require(integrityTokens.remove(token) == requestHash) { "Play Integrity nuk e pranoi kete pajisje." }
    }

    private fun challengeJson(challenge: Challenge): JSONObject = JSONObject()
        .put("proof_version", challenge.proofVersion)
        .put("challenge_id", challenge.id)
        .put("challenge", challenge.bytes)
        .put("request_hash", challenge.requestHash)
        .put("expires_at_utc", challenge.expiresAt.truncatedTo(ChronoUnit.SECONDS).toString())
        .put("event_id", challenge.eventId)
        .put("package_name", PACKAGE_NAME)
        .put("version_code", VERSION_CODE)
        .put("distribution_mode", DISTRIBUTION_MODE)

    private fun finalHash(): String =
        if (entries.length() == 0) GENESIS_HASH else entries.getJSONObject(entries.length() - 1).getString("entry_hash")

    private fun eventId(): String = event.getString("event_id")

    private fun randomBase64Url(bytes: Int): String = base64Url(ByteArray(bytes).also(random::nextBytes))

    companion object {
        private const val SIGNING_DOMAIN = "MigjeniApp signed event config v1\n"
        private const val PACKAGE_NAME = "al.migjeni.zesheshit"
        private const val VERSION_CODE = 3
        private const val DISTRIBUTION_MODE = "apk"
        private val GENESIS_HASH = "sha256:" + "0".repeat(64)
        private val UTC_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        fun start(keyId: String = "replacement-config-key"): VotingServerReplacement = VotingServerReplacement(keyId).start()

        private fun utcMillis(instant: Instant): String = UTC_MILLIS.format(instant)

        private fun configHashOf(event: JSONObject): String = "sha256:" + CanonicalJson.sha256Base64Url(CanonicalJson.stringify(event))

        private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun base64UrlDecode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

        private fun sha256Base64Url(bytes: ByteArray): String = base64Url(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}

/*
 * Checks a signed event configuration and turns it into an EventConfig. verify parses the JSON,
 * rejects unknown fields, applies the app's limits to the event, checks that the key_id matches
 * the pinned one, recomputes the event hash and checks an Ed25519 signature before building the
 * result. The signed message is a fixed domain prefix plus canonical JSON of the envelope without
 * signature.value. So config_hash is both compared to the event and covered by the signature.
 * Every failed check throws instead of returning a flag: require checks raise
 * IllegalArgumentException, and missing or mistyped JSON members fail inside the JSON getters.
 */
package al.migjeni.zesheshit

import java.time.Instant
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one raw 32-byte Ed25519 public key, as unpadded base64url, and the only key_id it accepts.
 * It keeps no other state, so one instance can check any number of documents.
 */
class SignedEventConfigVerifier(
    private val publicKeyRawBase64Url: String,
    private val expectedKeyId: String,
) {
    /**
     * The order of checks matters. Shape and app limits come first, then the key_id pin, then the
     * hash match, then byte decoding and the signature. The cheaper structural checks therefore
     * decide most rejections, and the EventConfig is built only after the signature passes.
     */
    fun verify(json: String): VerifiedSignedEventConfig {
        val envelope = JSONObject(json)
        verifyEnvelopeShape(envelope)
        val event = envelope.getJSONObject("event")
        validateEventShape(event)
        validateForApp(event)
        val signature = envelope.getJSONObject("signature")

        val configHash = signature.requiredString("config_hash", "signature")
        val keyId = signature.requiredString("key_id", "signature")
        val signedAtUtc = signature.requiredString("signed_at_utc", "signature")
        // An envelope signed for any other key_id fails here before any hashing or crypto, even if
        // its signature would verify under that other key.
        require(keyId == expectedKeyId) { "signature key_id is not pinned" }

        // The computed form is "sha256:" followed by CanonicalJson.sha256Base64Url of the
        // canonical event text. It must equal the signed config_hash string exactly, including the
        // prefix.
        val computedHash = eventConfigHash(event)
        require(computedHash == configHash) {
            "signature config_hash does not match event: expected $configHash computed $computedHash"
        }

        // A 64-byte signature encodes to exactly 86 unpadded base64url characters. Any other
        // decoded length is rejected before verification.
        val signatureBytes = base64UrlDecodeCanonical(signature.requiredString("value", "signature"), expectedBytes = 64)
        // The pinned key is decoded on every call, not in the constructor. A malformed build-time
        // key therefore shows up as an IllegalArgumentException from verify.
        val publicKeyRaw = base64UrlDecodeCanonical(publicKeyRawBase64Url, expectedBytes = 32)
        val signatureOk = verifyEd25519(
            publicKeyRaw32 = publicKeyRaw,
            message = signatureInput(unsignedPayloadFromEnvelope(envelope)),
            signature64 = signatureBytes,
        )
        require(signatureOk) { "signature verification failed" }

        // The hash, key id and signing time go both into EventConfig and into the wrapper, so both
        // carry the same signed values.
        return VerifiedSignedEventConfig(
            eventConfig = parseEventConfig(
                event = event,
                configHash = configHash,
                signatureKeyId = keyId,
                signedAtUtc = signedAtUtc,
            ),
            configHash = configHash,
            signatureKeyId = keyId,
            signedAtUtc = signedAtUtc,
        )
    }

    private fun verifyEnvelopeShape(envelope: JSONObject) {
        // Only unknown keys are rejected here. A missing "event" or "signature" object fails later
        // in getJSONObject instead.
        envelope.requireOnlyKeys(setOf("signed_event_config_version", "event", "signature"), "signed config")
        // The version is compared as an integer against SIGNED_EVENT_CONFIG_VERSION, so any other
        // version number is refused.
        require(
            envelope.requiredInt("signed_event_config_version", "signed config") ==
                SIGNED_EVENT_CONFIG_VERSION,
        ) { "signed_event_config_version must be 1" }
        val signature = envelope.getJSONObject("signature")
        val signatureKeys = setOf("scheme", "key_id", "config_hash", "signed_at_utc", "value")
        // The signature object must carry exactly these five keys: no extras, and each one present
        // and non-null.
        signature.requireOnlyKeys(signatureKeys, "signature")
        for (key in signatureKeys) {
            require(signature.has(key) && !signature.isNull(key)) { "signature.$key is missing" }
        }
        require(signature.requiredString("scheme", "signature") == SIGNATURE_SCHEME) {
            "signature scheme must be ed25519"
        }
        require(signature.requiredString("key_id", "signature").isNotBlank()) { "signature key_id is missing" }
        require(signature.requiredString("config_hash", "signature").isNotBlank()) { "signature config_hash is missing" }
        // The pattern allows only whole seconds with a literal Z: no fractions and no offsets. It
        // checks digit counts only, not whether month, day or hour values are in range.
        require(STRICT_UTC_REGEX.matches(signature.requiredString("signed_at_utc", "signature"))) {
            "signature signed_at_utc must be strict UTC"
        }
    }

    /**
     * Rejects unknown keys at every nesting level of the event. It does not require any key to be
     * present; presence and types are enforced by validateForApp and parseEventConfig.
     */
    private fun validateEventShape(event: JSONObject) {
        val eventKeys = setOf(
            "event_id",
            "title",
            "date",
            "window",
            "presence",
            "ballots",
            "display_slogans",
            "honesty_statement",
        )
        event.requireOnlyKeys(eventKeys, "event")
        event.getJSONObject("window").requireOnlyKeys(
            setOf("from_utc", "to_utc", "label", "tz"),
            "event.window",
        )
        val presenceKeys = setOf(
            "mode",
            "polygon_format",
            "polygon",
            "required_accuracy_m",
            "buffer_m",
            "buffer_required_accuracy_m",
            "max_location_age_seconds",
            "verification_duration_seconds",
            "minimum_valid_samples",
            "minimum_edge_distance_m",
            "reject_simulated_location",
            "reject_external_accessory",
        )
        event.getJSONObject("presence").requireOnlyKeys(
            presenceKeys,
            "event.presence",
        )
        val ballots = event.getJSONArray("ballots")
        for (index in 0 until ballots.length()) {
            val ballot = ballots.getJSONObject(index)
            ballot.requireOnlyKeys(
                setOf("id", "title", "kind", "response_type", "options", "placeholder", "help_text", "max_length"),
                "event.ballots[$index]",
            )
            // Ballots without an options array, or whose options value is not an array, skip the
            // option key check. validateForApp decides whether options are required.
            val options = ballot.optJSONArray("options") ?: continue
            for (optionIndex in 0 until options.length()) {
                options.getJSONObject(optionIndex).requireOnlyKeys(
                    setOf("id", "text"),
                    "event.ballots[$index].options[$optionIndex]",
                )
            }
        }
    }

    private fun parseEventConfig(
        event: JSONObject,
        configHash: String,
        signatureKeyId: String,
        signedAtUtc: String,
    ): EventConfig {
        val presence = event.getJSONObject("presence")
        // Mode and polygon format are checked only here, after the signature has passed, so a
        // signed config with another mode still fails.
        require(presence.requiredString("mode", "event.presence") == "gps") { "presence.mode must be gps" }
        require(presence.requiredString("polygon_format", "event.presence") == "lat_lon") {
            "presence.polygon_format must be lat_lon"
        }
        val window = event.getJSONObject("window")
        val requiredAccuracyM = presence.requiredDouble("required_accuracy_m", "event.presence")
        // When optNullableDouble yields null, the buffer is 0.0. The buffer accuracy then falls
        // back to the main required accuracy, so the buffer check is no looser than the core one.
        val bufferM = presence.optNullableDouble("buffer_m") ?: 0.0
        val bufferRequiredAccuracyM = presence.optNullableDouble("buffer_required_accuracy_m")
            ?: requiredAccuracyM
        // Choice is the default response type. A ballot without max_length gets 80, the upper
        // bound validateForApp allows for text ballots.
        val ballots = event.getJSONArray("ballots").mapObjects { ballot ->
            BallotQuestion(
                id = ballot.requiredString("id", "event.ballots"),
                title = ballot.requiredString("title", "event.ballots"),
                kind = ballot.requiredString("kind", "event.ballots"),
                responseType = ballot.optionalString("response_type") ?: "choice",
                options = ballot.optJSONArray("options").orEmptyObjects().map { option ->
                    BallotOption(
                        id = option.requiredString("id", "event.ballots.options"),
                        text = option.requiredString("text", "event.ballots.options"),
                    )
                },
                placeholder = ballot.optNullableString("placeholder"),
                helpText = ballot.optNullableString("help_text"),
                maxLength = ballot.optionalInt("max_length") ?: 80,
            )
        }

        return EventConfig(
            eventId = event.requiredString("event_id", "event"),
            title = event.requiredString("title", "event"),
            date = event.requiredString("date", "event"),
            configHash = configHash,
            signatureKeyId = signatureKeyId,
            signedAtUtc = signedAtUtc,
            windowLabel = window.requiredString("label", "event.window"),
            windowFromUtc = window.requiredString("from_utc", "event.window"),
            windowToUtc = window.requiredString("to_utc", "event.window"),
            presencePolicy = GPSPresencePolicy(
                polygon = presence.getJSONArray("polygon").mapArrays { point ->
                    require(point.length() == 2) { "presence.polygon point must be [lat, lon]" }
                    GeoPoint(
                        latitude = point.requiredDouble(0, "event.presence.polygon"),
                        longitude = point.requiredDouble(1, "event.presence.polygon"),
                    )
                },
                requiredAccuracyMeters = requiredAccuracyM,
                bufferMeters = bufferM,
                bufferRequiredAccuracyMeters = bufferRequiredAccuracyM,
                maxLocationAgeSeconds = presence.requiredLong("max_location_age_seconds", "event.presence"),
                verificationDurationSeconds = presence.requiredLong(
                    "verification_duration_seconds",
                    "event.presence",
                ),
                minimumValidSamples = presence.requiredInt("minimum_valid_samples", "event.presence"),
                minimumEdgeDistanceMeters = presence.requiredDouble(
                    "minimum_edge_distance_m",
                    "event.presence",
                ),
                rejectSimulatedLocation = presence.requiredBoolean(
                    "reject_simulated_location",
                    "event.presence",
                ),
                rejectExternalAccessory = presence.requiredBoolean(
                    "reject_external_accessory",
                    "event.presence",
                ),
            ),
            ballots = ballots,
            displaySlogans = event.getJSONArray("display_slogans").mapStrings(),
            honestyStatement = event.requiredString("honesty_statement", "event"),
        )
    }

    /**
     * Enforces app-level limits on the event before the signature is checked. Numeric ranges on
     * doubles test the value truncated toward zero. For example, a required_accuracy_m of 4.9
     * becomes 4 and fails the 5..100 range.
     */
    private fun validateForApp(event: JSONObject) {
        val title = event.requiredString("title", "event")
        require(title.length in 3..60) { "event.title length is invalid" }
        val honestyStatement = event.requiredString("honesty_statement", "event")
            .lowercase()
        // The statement is lowercased first, so the required phrase may appear in any letter case.
        require("jo zgjedhje zyrtare" in honestyStatement) { "event.honesty_statement must say jo zgjedhje zyrtare" }
        require(event.getJSONArray("display_slogans").length() <= 5) { "event.display_slogans has too many items" }

        val window = event.getJSONObject("window")
        // Instant.parse accepts ISO-8601 instants in UTC. Its parse exception is replaced with a
        // message naming the field.
        runCatching { Instant.parse(window.requiredString("from_utc", "event.window")) }
            .getOrElse { throw IllegalArgumentException("event.window.from_utc is invalid") }
        runCatching { Instant.parse(window.requiredString("to_utc", "event.window")) }
            .getOrElse { throw IllegalArgumentException("event.window.to_utc is invalid") }

        val presence = event.getJSONObject("presence")
        val polygonSize = presence.getJSONArray("polygon").length()
        require(polygonSize in 3..100) { "event.presence.polygon size is invalid" }
        val requiredAccuracyM = presence.requiredDouble("required_accuracy_m", "event.presence")
        require(requiredAccuracyM.toInt() in 5..100) {
            "event.presence.required_accuracy_m is invalid"
        }
        presence.optNullableDouble("buffer_m")?.let { bufferM ->
            require(bufferM.toInt() in 0..100) { "event.presence.buffer_m is invalid" }
        }
        presence.optNullableDouble("buffer_required_accuracy_m")?.let { bufferRequiredAccuracyM ->
            require(bufferRequiredAccuracyM.toInt() in 5..100) {
                "event.presence.buffer_required_accuracy_m is invalid"
            }
            // This compares the untruncated doubles. For example, buffer accuracy 20.5 against
            // required accuracy 20.0 fails even though both truncate to 20.
            require(bufferRequiredAccuracyM <= requiredAccuracyM) {
                "event.presence.buffer_required_accuracy_m is invalid"
            }
        }
        val maxLocationAgeSeconds =
            presence.requiredInt("max_location_age_seconds", "event.presence")
        require(maxLocationAgeSeconds in 5..60) {
            "event.presence.max_location_age_seconds is invalid"
        }
        val verificationDurationSeconds =
            presence.requiredInt("verification_duration_seconds", "event.presence")
        require(verificationDurationSeconds in 10..180) {
            "event.presence.verification_duration_seconds is invalid"
        }
        val minimumValidSamples =
            presence.requiredInt("minimum_valid_samples", "event.presence")
        // Samples may not exceed the duration in seconds. For example, a 10-second window allows
        // at most 10 samples, and the 20-sample cap applies only for durations of 20 seconds or
        // more.
        require(minimumValidSamples in 2..20 && minimumValidSamples <= verificationDurationSeconds) {
            "event.presence.minimum_valid_samples is invalid"
        }
        val minimumEdgeDistanceM =
            presence.requiredDouble("minimum_edge_distance_m", "event.presence")
        require(minimumEdgeDistanceM.toInt() in 0..100) {
            "event.presence.minimum_edge_distance_m is invalid"
        }

        val ballots = event.getJSONArray("ballots")
        require(ballots.length() in 1..5) { "event.ballots count is invalid" }
        val ids = mutableSetOf<String>()
        for (ballotIndex in 0 until ballots.length()) {
            val ballot = ballots.getJSONObject(ballotIndex)
            // Set.add returns false for an id already seen, so the second ballot with a repeated
            // id fails.
            require(ids.add(ballot.requiredString("id", "event.ballots"))) { "event.ballots contains duplicate id" }
            require(ballot.requiredString("kind", "event.ballots") in setOf("demand", "slogan", "poll")) {
                "event.ballots.kind is invalid"
            }
            val responseType = ballot.optionalString("response_type") ?: "choice"
            require(responseType in setOf("choice", "text")) { "event.ballots.response_type is invalid" }
            if (responseType == "text") {
                // Text ballots may omit options or set them to JSON null, but any options value is
                // refused.
                require(!ballot.has("options") || ballot.isNull("options")) {
                    "event.ballots.options not valid for text ballots"
                }
                // If optionalInt yields null, the range test is false. A text ballot therefore
                // needs an explicit max_length between 3 and 80.
                require(ballot.optionalInt("max_length") in 3..80) {
                    "event.ballots.max_length is invalid"
                }
            } else {
                // Choice ballots need an options array of 2 to 10 entries with ids unique within
                // that ballot. The same option id may repeat across ballots.
                val options = ballot.optJSONArray("options")
                    ?: throw IllegalArgumentException("event.ballots.options count is invalid")
                require(options.length() in 2..10) { "event.ballots.options count is invalid" }
                val optionIds = mutableSetOf<String>()
                for (optionIndex in 0 until options.length()) {
                    val option = options.getJSONObject(optionIndex)
                    require(optionIds.add(option.requiredString("id", "event.ballots.options"))) {
                        "event.ballots.options contains duplicate id"
                    }
                }
            }
        }
    }

    /**
     * The hash input is the event object alone, so the envelope version and signature fields do
     * not affect config_hash.
     */
    private fun eventConfigHash(event: JSONObject): String = "sha256:${CanonicalJson.sha256Base64Url(CanonicalJson.stringify(event))}"

    /**
     * The domain prefix ends in a newline and is concatenated before the canonical JSON, then the
     * whole text is encoded as UTF-8. A signature made over the bare JSON, or with another prefix,
     * does not verify.
     */
    private fun signatureInput(
        unsignedPayload: JSONObject,
    ): ByteArray =
        (
            DOMAIN +
                CanonicalJson.stringify(unsignedPayload)
            ).toByteArray(java.nio.charset.StandardCharsets.UTF_8)

    // The signed payload is the envelope with the signature value itself left out.
    private fun unsignedPayloadFromEnvelope(envelope: JSONObject): JSONObject {
        // Building a fresh object with just these keys keeps the message independent of key order
        // and of the value field, which the canonical stringify then orders.
        val signature = envelope.getJSONObject("signature")
        return JSONObject()
            .put(
                "signed_event_config_version",
                envelope.requiredInt("signed_event_config_version", "signed config"),
            )
            .put("event", envelope.getJSONObject("event"))
            .put(
                "signature",
                JSONObject()
                    .put("scheme", signature.requiredString("scheme", "signature"))
                    .put("key_id", signature.requiredString("key_id", "signature"))
                    .put("config_hash", signature.requiredString("config_hash", "signature"))
                    .put("signed_at_utc", signature.requiredString("signed_at_utc", "signature")),
            )
    }

    private fun base64UrlDecodeCanonical(
        value: String,
        expectedBytes: Int? = null,
    ): ByteArray {
        // The pattern rejects padding, the standard '+' and '/' alphabet, whitespace and the empty
        // string before decoding.
        require(BASE64URL_REGEX.matches(value)) { "base64url value must be canonical unpadded base64url" }
        val decoded = runCatching { Base64.getUrlDecoder().decode(value) }
            .getOrElse { throw IllegalArgumentException("base64url value is invalid") }
        if (expectedBytes != null) {
            // For example, 32 bytes encode to 43 characters and 64 bytes to 86. Any other decoded
            // size fails here.
            require(decoded.size == expectedBytes) { "base64url value has wrong length" }
        }
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded)
        // Re-encoding catches strings the decoder accepts but that are not canonical, such as a
        // final character whose unused low bits are nonzero. Each byte string then has only one
        // accepted spelling.
        require(encoded == value) { "base64url value must be canonical unpadded base64url" }
        return decoded
    }

    private fun verifyEd25519(
        publicKeyRaw32: ByteArray,
        message: ByteArray,
        signature64: ByteArray,
    ): Boolean {
        val verifier = Ed25519Signer()
        // Passing false sets the signer up for verification. The key parameters read 32 bytes
        // starting at offset 0 of the array.
        verifier.init(false, Ed25519PublicKeyParameters(publicKeyRaw32, 0))
        verifier.update(message, 0, message.size)
        // The result is returned as a Boolean rather than thrown, and verify turns false into an
        // IllegalArgumentException.
        return verifier.verifySignature(signature64)
    }

    private fun JSONObject.requireOnlyKeys(
        allowed: Set<String>,
        at: String,
    ) {
        // Unknown keys are sorted so that, when several are present, the same alphabetically first
        // one is always reported. For example, "zeta" and "alpha" report "alpha".
        val unknown = keys().asSequence().filter { it !in allowed }.sorted().firstOrNull()
        unknown?.let {
            throw IllegalArgumentException("$at.$it: unknown field")
        }
    }

    companion object {
        private const val SIGNED_EVENT_CONFIG_VERSION = 1
        private const val SIGNATURE_SCHEME = "ed25519"
        private const val DOMAIN = "MigjeniApp signed event config v1\n"
        private val STRICT_UTC_REGEX = Regex("""^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}Z$""")
        private val BASE64URL_REGEX = Regex("^[A-Za-z0-9_-]+$")

        /**
         * Builds the verifier from the key and key_id fixed in BuildConfig at build time. The key
         * string is not checked until verify decodes it.
         */
        fun productionFromBuildConfig(): SignedEventConfigVerifier =
            SignedEventConfigVerifier(
                publicKeyRawBase64Url = BuildConfig.MIGJENI_CONFIG_SIGNING_PUBLIC_KEY_BASE64URL,
                expectedKeyId = BuildConfig.MIGJENI_CONFIG_SIGNING_KEY_ID,
            )
    }
}

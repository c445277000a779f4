/*
 * Checks a JSON public log of accepted submissions against an event configuration and either
 * tallies it into results or returns a lighter summary. Both entry points first run
 * verifyEnvelopeMetadata. tally then walks the entries in order, checking each entry's fields and
 * hash chain from the genesis value, and feeds its answers through tallyAnswers into one counts
 * map created per call. summary checks only the envelope and never verifies the chain. Any failed
 * check throws through error, so a caller gets either a fully checked result or an exception.
 */
package al.migjeni.zesheshit

import java.security.MessageDigest
import java.time.Instant
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only immutable constants; receipt sets, counts and the running hash are created inside
 * each call, so calls share no mutable state.
 */
object PublicLogVerifier {
    private const val PUBLIC_LOG_VERSION = 2
    /**
     * The value the first entry's previous_hash must equal, and the final_hash an empty log must
     * carry; it has the same shape HASH_REGEX accepts.
     */
    private val GENESIS_HASH = "sha256:" + "0".repeat(64)
    /**
     * Requires exactly three fractional digits and a literal Z, so offsets or other precisions are
     * rejected before Instant.parse is tried.
     */
    private val ISO_UTC_MS_REGEX = Regex("""^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}\.\d{3}Z$""")
    /**
     * A receipt is "r_" followed by exactly 22 characters from the URL-safe base64 alphabet.
     */
    private val RECEIPT_REGEX = Regex("""^r_[A-Za-z0-9_-]{22}$""")
    private val HASH_REGEX = Regex("""^sha256:[a-f0-9]{64}$""")
    /**
     * Config hashes use 43 base64url characters, unlike entry and final hashes, which use 64
     * lowercase hex digits.
     */
    private val CONFIG_HASH_REGEX = Regex("""^sha256:[A-Za-z0-9_-]{43}$""")
    /**
     * requireOnlyKeys rejects any key outside this set.
     */
    private val ENVELOPE_KEYS = setOf(
        "public_log_version",
        "event_id",
        "config_hash",
        "generated_at_utc",
        "entry_count",
        "final_hash",
        "entries",
    )
    /**
     * demand_ids and credential_proofs pass the key check; tally later rejects demand_ids, and
     * credential_proofs only enters the hashed body.
     */
    private val ENTRY_KEYS = setOf(
        "public_log_version",
        "sequence",
        "event_id",
        "receipt_id",
        "accepted_at_utc",
        "answers",
        "demand_ids",
        "credential_proofs",
        "previous_hash",
        "entry_hash",
    )
    private val ANSWER_KEYS = setOf("ballot_id", "option_id", "text")
    /**
     * Checked in list order, and the first match fails the log with its name; the phone pattern
     * needs at least eight characters, so "555 1234" already matches.
     */
    private val FORBIDDEN_PUBLIC_TEXT_PATTERNS = listOf(
        "email address" to Regex("""\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}\b""", RegexOption.IGNORE_CASE),
        "phone number" to Regex("""\+?\d[\d .()/-]{6,}\d"""),
        "GPS coordinate pair" to Regex("""\b-?\d{1,2}\.\d{4,}\s*,\s*-?\d{1,3}\.\d{4,}\b"""),
        "URL" to Regex("""\b(?:https?://|www\.)\S+""", RegexOption.IGNORE_CASE),
    )

    fun tally(rawJson: String, event: EventConfig): Results {
        val root = JSONObject(rawJson)
        verifyEnvelopeMetadata(root, event)
        // Here a missing entries array is an error, whereas summary treats it as empty.
        val entries = root.optJSONArray("entries") ?: error("public log entries mungojne.")
        if (requiredInt(root, "entry_count", "public log") != entries.length()) {
            error("public log entry_count nuk perputhet me entries.")
        }

        val receiptIds = mutableSetOf<String>()
        // Option questions start with a zero for every configured option, so unvoted options still
        // appear; text questions start empty and gain keys per distinct answer text.
        val counts = event.ballots.associate { question ->
            question.id to if (question.responseType == "text") {
                mutableMapOf<String, Int>()
            } else {
                question.options.associate { it.id to 0 }.toMutableMap()
            }
        }
        // Each entry must chain to the previous entry's hash, starting from the genesis hash.
        var previousHash = GENESIS_HASH
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            requireOnlyKeys(entry, ENTRY_KEYS, "public log entries[$index]")
            if (requiredInt(entry, "public_log_version", "public log entries[$index]") != PUBLIC_LOG_VERSION) {
                error("public log entry version nuk perputhet.")
            }
            // Sequences are 1-based and must have no gaps: entries[0] must carry 1.
            val sequence = index + 1
            if (requiredInt(entry, "sequence", "public log entries[$index]") != sequence) {
                error("public log sequence nuk perputhet.")
            }
            if (requiredString(entry, "event_id", "public log entries[$index]") != event.eventId) {
                error("public log entry event_id nuk perputhet.")
            }
            val receiptId = requiredString(entry, "receipt_id", "public log entries[$index]")
            // add returns false for a receipt already seen, so both a malformed and a repeated
            // receipt stop the log.
            if (!RECEIPT_REGEX.matches(receiptId) || !receiptIds.add(receiptId)) {
                error("public log receipt_id nuk eshte unik.")
            }
            val acceptedAtUtc = requiredString(entry, "accepted_at_utc", "public log entries[$index]")
            // The window check is inclusive at both ends, at millisecond precision.
            if (!isIsoUtcMilliseconds(acceptedAtUtc) || !isInsideWindow(acceptedAtUtc, event)) {
                error("public log accepted_at_utc nuk eshte brenda orarit te nenshkruar.")
            }
            val hasAnswers = entry.has("answers")
            val hasDemands = entry.has("demand_ids")
            // Both keys or neither fail here and demand_ids alone fails next, so only entries
            // carrying answers get through.
            if (hasAnswers == hasDemands) error("public log duhet te kete vetem answers.")
            if (hasDemands) {
                error("public log demand_ids nuk jane te vlefshme per kete aplikacion.")
            }
            if (requiredString(entry, "previous_hash", "public log entries[$index]") != previousHash) {
                error("public log previous_hash nuk perputhet.")
            }
            // The expected hash comes from a rebuilt body without entry_hash; previousHash then
            // takes the claimed entry_hash, which is compared at once and becomes the link the
            // next entry must carry.
            val expectedEntryHash = hashEntryBody(entryBodyForHash(entry))
            previousHash = requiredString(entry, "entry_hash", "public log entries[$index]")
            if (!HASH_REGEX.matches(previousHash) || previousHash != expectedEntryHash) {
                error("public log entry_hash nuk perputhet.")
            }
            // An entry's answers are counted only after its hash checks pass; a later failure
            // throws, so partial counts are never returned.
            val answers = entry.getJSONArray("answers")
            tallyAnswers(answers, event, counts)
        }
        // With zero entries this requires final_hash to equal the genesis value.
        if (requiredString(root, "final_hash", "public log") != previousHash) {
            error("public log final_hash nuk perputhet.")
        }

        // tallyAnswers requires every entry to answer every ballot once, so the entry count is
        // also each question's answer total.
        val totalAnswers = entries.length()
        return Results(
            eventId = event.eventId,
            configHash = event.configHash,
            entryCount = totalAnswers,
            totalVotes = totalAnswers,
            generatedAtUtc = requiredString(root, "generated_at_utc", "public log"),
            finalHash = previousHash,
            ballots = event.ballots.map { question ->
                val questionCounts = counts.getValue(question.id)
                ResultBallot(
                    id = question.id,
                    title = question.title,
                    totalAnswers = totalAnswers,
                    options = if (question.responseType == "text") {
                        // Keeps the five most frequent texts, with ties ordered by text; counts
                        // {b=2, a=2, c=1} give a, b, c.
                        questionCounts.entries
                            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                            .take(5)
                            .map { entry ->
                                ResultOption(
                                    id = textAnswerResultId(entry.key),
                                    text = entry.key,
                                    count = entry.value,
                                    percent = percent(entry.value, totalAnswers),
                                )
                            }
                    } else {
                        // Options keep the configured order, not vote order.
                        question.options.map { option ->
                            val votes = questionCounts[option.id] ?: 0
                            ResultOption(option.id, option.text, votes, percent(votes, totalAnswers))
                        }
                    },
                )
            },
        )
    }

    /**
     * Returns envelope fields after the envelope checks only; entry_count is not compared with
     * entries, and a missing or empty array gives a null latestReceiptId.
     */
    fun summary(rawJson: String, event: EventConfig): PublicLogSummary {
        val root = JSONObject(rawJson)
        verifyEnvelopeMetadata(root, event)
        val entries = root.optJSONArray("entries") ?: JSONArray()
        val latestEntry = if (entries.length() > 0) entries.getJSONObject(entries.length() - 1) else null
        return PublicLogSummary(
            eventId = requiredString(root, "event_id", "public log"),
            configHash = requiredString(root, "config_hash", "public log"),
            generatedAtUtc = requiredString(root, "generated_at_utc", "public log"),
            entryCount = requiredInt(root, "entry_count", "public log"),
            finalHash = requiredString(root, "final_hash", "public log"),
            latestReceiptId = latestEntry?.let { requiredString(it, "receipt_id", "public log entries[latest]") },
        )
    }

    /**
     * Here entry_count only has to be non-negative; tally compares it with the real number of
     * entries.
     */
    private fun verifyEnvelopeMetadata(root: JSONObject, event: EventConfig) {
        requireOnlyKeys(root, ENVELOPE_KEYS, "public log")
        if (requiredInt(root, "public_log_version", "public log") != PUBLIC_LOG_VERSION) {
            error("public log version nuk perputhet.")
        }
        if (requiredString(root, "event_id", "public log") != event.eventId) {
            error("public log event_id nuk perputhet me eventin e verifikuar.")
        }
        val configHash = requiredString(root, "config_hash", "public log")
        if (!CONFIG_HASH_REGEX.matches(configHash) || configHash != event.configHash) {
            error("public log config_hash nuk perputhet me konfigurimin e verifikuar.")
        }
        if (!isIsoUtcMilliseconds(requiredString(root, "generated_at_utc", "public log"))) {
            error("public log generated_at_utc nuk eshte UTC i sakte.")
        }
        if (requiredInt(root, "entry_count", "public log") < 0) {
            error("public log entry_count nuk eshte i sakte.")
        }
        if (!HASH_REGEX.matches(requiredString(root, "final_hash", "public log"))) {
            error("public log final_hash nuk eshte hash i sakte.")
        }
    }

    private fun tallyAnswers(
        answers: JSONArray,
        event: EventConfig,
        counts: Map<String, MutableMap<String, Int>>,
    ) {
        val seenQuestions = mutableSetOf<String>()
        // The empty string marks "no previous answer"; ids are compared as plain strings, and an
        // id repeated next to itself passes this check but is caught by seenQuestions.
        var previousBallotId = ""
        for (index in 0 until answers.length()) {
            val answer = answers.getJSONObject(index)
            requireOnlyKeys(answer, ANSWER_KEYS, "public log answers[$index]")
            val ballotId = requiredString(answer, "ballot_id", "public log answers[$index]")
            if (previousBallotId.isNotEmpty() && ballotId < previousBallotId) {
                error("public log answers duhet te jene te renditura sipas ballot_id.")
            }
            previousBallotId = ballotId
            if (!seenQuestions.add(ballotId)) error("public log ka pergjigje te dyfishuar per nje pyetje.")
            val question = event.ballots.firstOrNull { it.id == ballotId } ?: error("public log ka pyetje te panjohur.")
            val questionCounts = counts.getValue(question.id)
            if (question.responseType == "text") {
                if (answer.has("option_id")) error("public log ka option_id per pyetje teksti.")
                // The stored text must already be normalized: " a  b" becomes "a b", which differs
                // from the raw value and is rejected.
                val label = normalizeAnswerText(requiredString(answer, "text", "public log answers[$index]"))
                // Length counts code points, so a character outside the BMP counts once; valid
                // labels have 3 to maxLength code points.
                val labelCodePoints = label.codePointCount(0, label.length)
                if (label != requiredString(answer, "text", "public log answers[$index]") ||
                    labelCodePoints < 3 || labelCodePoints > question.maxLength
                ) {
                    error("public log ka tekst te pavlefshem.")
                }
                FORBIDDEN_PUBLIC_TEXT_PATTERNS.forEach { (name, pattern) ->
                    if (pattern.containsMatchIn(label)) error("public log tekst publik nuk duhet te permbaje $name.")
                }
                // Counts are keyed by the exact label, so texts that differ only in case are
                // counted apart.
                questionCounts[label] = (questionCounts[label] ?: 0) + 1
            } else {
                if (answer.has("text")) error("public log ka tekst per pyetje me alternativa.")
                val optionId = requiredString(answer, "option_id", "public log answers[$index]")
                if (question.options.none { it.id == optionId }) error("public log ka alternative te panjohur.")
                questionCounts[optionId] = (questionCounts[optionId] ?: 0) + 1
            }
        }
        // Because ids are unique and all must be known ballots, an equal size means every ballot
        // was answered exactly once.
        if (seenQuestions.size != event.ballots.size) error("public log mungon pergjigje per nje pyetje.")
    }

    /**
     * Rebuilds an entry from every field except entry_hash, adding answers (or otherwise
     * demand_ids) and adding credential_proofs only when present, so the entry's hash covers
     * exactly these values.
     */
    private fun entryBodyForHash(entry: JSONObject): JSONObject =
        JSONObject()
            .put("public_log_version", requiredInt(entry, "public_log_version", "public log entry"))
            .put("sequence", requiredInt(entry, "sequence", "public log entry"))
            .put("event_id", requiredString(entry, "event_id", "public log entry"))
            .put("receipt_id", requiredString(entry, "receipt_id", "public log entry"))
            .put("accepted_at_utc", requiredString(entry, "accepted_at_utc", "public log entry"))
            .put("previous_hash", requiredString(entry, "previous_hash", "public log entry")).apply {
                if (entry.has("answers")) put("answers", entry.getJSONArray("answers"))
                else put("demand_ids", entry.getJSONArray("demand_ids"))
                if (entry.has("credential_proofs")) put("credential_proofs", entry.getJSONArray("credential_proofs"))
            }

    private fun hashEntryBody(entryWithoutHash: JSONObject): String =
        "sha256:" + CanonicalJson.sha256Hex(CanonicalJson.stringify(entryWithoutHash))

    /**
     * The window bounds are parsed on every call, so a malformed window in the config throws here.
     */
    private fun isInsideWindow(acceptedAtUtc: String, event: EventConfig): Boolean {
        val accepted = Instant.parse(acceptedAtUtc).toEpochMilli()
        return accepted >= Instant.parse(event.windowFromUtc).toEpochMilli() &&
            accepted <= Instant.parse(event.windowToUtc).toEpochMilli()
    }

    private fun normalizeAnswerText(text: String): String =
        text.replace(Regex("""\s+"""), " ").trim()

    /**
     * Rounds to the nearest whole number: 1 of 3 gives 33 and 2 of 3 gives 67, so the percentages
     * need not sum to 100; a zero total gives 0.
     */
    private fun percent(votes: Int, total: Int): Int =
        if (total == 0) 0 else (votes.toDouble() / total * 100.0).roundToInt()

    /**
     * The regex fixes the exact shape, and Instant.parse then rejects impossible values such as
     * month 13.
     */
    private fun isIsoUtcMilliseconds(value: String): Boolean {
        if (!ISO_UTC_MS_REGEX.matches(value)) return false
        return runCatching { Instant.parse(value) }.isSuccess
    }

    /**
     * Gives a stable id from the first 8 bytes of the label's SHA-256, written as 16 lowercase hex
     * characters, so the same text always gets the same id.
     */
    private fun textAnswerResultId(label: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(label.toByteArray(Charsets.UTF_8))
        return "text-" + digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Reports the alphabetically first unknown key, so the message does not depend on the
     * JSONObject's key iteration order.
     */
    private fun requireOnlyKeys(objectValue: JSONObject, allowed: Set<String>, at: String) {
        val unknown = objectValue.keys().asSequence()
            .filter { it !in allowed }
            .sorted()
            .firstOrNull()
        if (unknown != null) error("$at.$unknown: unknown field")
    }
}

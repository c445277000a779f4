@file:JvmName("MainActivityKt")

package al.migjeni.zesheshit

import org.json.JSONArray
import org.json.JSONObject

/**
 * answersJson must parse as a JSON array. Otherwise JSONArray(String) throws JSONException and the
 * draft cannot be written.
 */
internal fun AndroidPendingVoteDraft.toJson(): JSONObject =
    JSONObject()
        .put("schema_version", 1)
        .put("scope", scope)
        .put("event_id", eventId)
        .put("config_hash", configHash)
        .put("public_key_sha256", publicKeySha256Base64Url)
        .put("answers", JSONArray(answersJson))
        .put("saved_at_millis", savedAtMillis)

/**
 * Every key is required, so getString, getJSONArray and getLong throw JSONException when one is
 * missing. Answers come back re-serialized by JSONArray.toString(), so their spacing may differ
 * from what was saved.
 */
internal fun JSONObject.toPendingVoteDraft(): AndroidPendingVoteDraft =
    AndroidPendingVoteDraft(
        scope = getString("scope"),
        eventId = getString("event_id"),
        configHash = getString("config_hash"),
        publicKeySha256Base64Url = getString("public_key_sha256"),
        answersJson = getJSONArray("answers").toString(),
        savedAtMillis = getLong("saved_at_millis"),
    )

/**
 * Both answer strings are stored as nested arrays, so each must parse as a JSON array or this
 * throws.
 */
internal fun AndroidVoteCoupon.toJson(): JSONObject =
    JSONObject()
        .put("schema_version", 1)
        .put("scope", scope)
        .put("event_id", eventId)
        .put("title", title)
        .put("date", date)
        .put("config_hash", configHash)
        .put("receipt_id", receiptId)
        .put("accepted_at_utc", acceptedAtUtc)
        .put("answers", JSONArray(answersJson))
        .put("answers_display", JSONArray(answersDisplayJson))
        .put("saved_at_millis", savedAtMillis)

/**
 * answers_display is the only optional key, and records without it load with "[]". Every other
 * missing key throws JSONException.
 */
internal fun JSONObject.toVoteCoupon(): AndroidVoteCoupon =
    AndroidVoteCoupon(
        scope = getString("scope"),
        eventId = getString("event_id"),
        title = getString("title"),
        date = getString("date"),
        configHash = getString("config_hash"),
        receiptId = getString("receipt_id"),
        acceptedAtUtc = getString("accepted_at_utc"),
        answersJson = getJSONArray("answers").toString(),
        answersDisplayJson = optJSONArray("answers_display")?.toString() ?: "[]",
        savedAtMillis = getLong("saved_at_millis"),
    )

internal fun AndroidVoteParticipationMarker.toJson(): JSONObject =
    JSONObject()
        .put("schema_version", 1)
        .put("scope", scope)
        .put("event_id", eventId)
        .put("title", title)
        .put("date", date)
        .put("config_hash", configHash)
        .put("accepted_at_utc", acceptedAtUtc)
        .put("saved_at_millis", savedAtMillis)

/**
 * All keys are required. A missing one throws JSONException instead of yielding a partial marker.
 */
internal fun JSONObject.toVoteParticipationMarker(): AndroidVoteParticipationMarker =
    AndroidVoteParticipationMarker(
        scope = getString("scope"),
        eventId = getString("event_id"),
        title = getString("title"),
        date = getString("date"),
        configHash = getString("config_hash"),
        acceptedAtUtc = getString("accepted_at_utc"),
        savedAtMillis = getLong("saved_at_millis"),
    )

internal fun AndroidRegistrationMarker.toJson(): JSONObject =
    JSONObject()
        .put("schema_version", 1)
        .put("scope", scope)
        .put("event_id", eventId)
        .put("public_key_sha256", publicKeySha256Base64Url)
        .put("android_vote_key_hash", androidVoteKeyHash)
        .put("version_code", versionCode)
        .put("distribution_mode", distributionMode)
        .put("saved_at_millis", savedAtMillis)

internal fun JSONObject.toAndroidRegistrationMarker(): AndroidRegistrationMarker =
    AndroidRegistrationMarker(
        scope = getString("scope"),
        eventId = getString("event_id"),
        publicKeySha256Base64Url = getString("public_key_sha256"),
        androidVoteKeyHash = getString("android_vote_key_hash"),
        versionCode = getInt("version_code"),
        distributionMode = getString("distribution_mode"),
        savedAtMillis = getLong("saved_at_millis"),
    )

internal fun List<AndroidVoteCouponAnswer>.toJsonArray(): JSONArray =
    JSONArray().apply {
        forEach {
            put(JSONObject().put("ballot_id", it.ballotId).put("ballot_title", it.ballotTitle).put("answer_text", it.answerText))
        }
    }

/**
 * Each row needs all three keys; a missing one throws JSONException.
 */
internal fun JSONArray.toVoteCouponAnswers(): List<AndroidVoteCouponAnswer> =
    (0 until length()).map { index ->
        getJSONObject(index).let {
            AndroidVoteCouponAnswer(it.getString("ballot_id"), it.getString("ballot_title"), it.getString("answer_text"))
        }
    }

/*
 * Tests the JSON conversions of the stored vote records. Each record must survive toJson and the
 * parse back unchanged. A missing key must throw JSONException, except answers_display, which
 * defaults to an empty array.
 */
package al.migjeni.zesheshit

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MainActivityKtTest {
    /**
     * A fully filled coupon whose answers and answers_display are JSON array strings.
     */
    private val coupon = AndroidVoteCoupon(
        "scope", "e", "Titulli", "2026-12-17", "sha256:h", "r_1", "2026-12-17T10:00:00.000Z",
        """[{"ballot_id":"b1","option_id":"o1"}]""", """[{"ballot_id":"b1","answer_text":"Po"}]""", 42L,
    )

    @Test
    fun recordsRoundTrip() {
        // Data class equality compares every field, so any dropped or misread key fails this
        // check.
        assertEquals(coupon, coupon.toJson().toVoteCoupon())
        val draft = AndroidPendingVoteDraft("scope", "e", "sha256:h", "k", """[{"ballot_id":"b1","option_id":"o1"}]""", 7L)
        assertEquals(draft, draft.toJson().toPendingVoteDraft())
        val marker = AndroidVoteParticipationMarker("scope", "e", "Titulli", "2026-12-17", "sha256:h", "2026-12-17T10:00:00.000Z", 9L)
        assertEquals(marker, marker.toJson().toVoteParticipationMarker())
        val registration = AndroidRegistrationMarker("scope", "e", "k", "h", 3, "apk", 11L)
        assertEquals(registration, registration.toJson().toAndroidRegistrationMarker())
    }

    @Test
    fun answersDisplayIsTheOnlyOptionalKey() {
        val withoutDisplay = coupon.toJson().apply { remove("answers_display") }
        assertEquals("[]", withoutDisplay.toVoteCoupon().answersDisplayJson)
        // Removing any one of these required keys must make the parse throw.
        for (key in listOf("scope", "receipt_id", "answers", "saved_at_millis")) {
            assertThrows(JSONException::class.java) { coupon.toJson().apply { remove(key) }.toVoteCoupon() }
        }
        // A record holding only a scope is rejected for drafts and markers too.
        assertThrows(JSONException::class.java) { JSONObject().put("scope", "s").toPendingVoteDraft() }
        assertThrows(JSONException::class.java) { JSONObject().put("scope", "s").toVoteParticipationMarker() }
    }
}

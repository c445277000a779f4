/*
 * Robolectric tests of the encrypted vote store and the vote key manager. They run against the
 * keystore from the test stubs and check the raw shared preferences file that the store writes.
 * They cover encryption and removal, the migration of plaintext records, the counting of
 * unreadable records, and signatures from the vote key.
 */
package al.migjeni.zesheshit

import al.migjeni.zesheshit.stubs.AndroidKeyStoreStandIn
import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidSecureVoteStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The getter opens the preferences file on every access, so the test always sees the store's
     * latest writes.
     */
    private val preferences get() = context.getSharedPreferences("migjeni_android_vote_store_v1", Context.MODE_PRIVATE)

    @Before
    fun installKeystore() {
        // Installing the keystore and then clearing it means no key carries over from an earlier
        // test.
        AndroidKeyStoreStandIn.install()
        AndroidKeyStoreStandIn.clear()
    }

    @Test
    fun recordsAreEncryptedAndReadBack() {
        val store = AndroidSecureVoteStore(context)
        store.putJson(AndroidSecureVoteStore.COUPON_RECORD, "scope-1", JSONObject().put("receipt_id", "r_secret"), "not saved")
        assertEquals("r_secret", store.readJson(AndroidSecureVoteStore.COUPON_RECORD, "scope-1")!!.getString("receipt_id"))
        // Exactly one entry must exist; its value must carry the enc:v1: prefix, and neither the
        // receipt nor the scope may appear in plain text in the value or in the key.
        val stored = preferences.all.values.single() as String
        assertTrue(stored.startsWith("enc:v1:"))
        assertFalse(stored.contains("r_secret") || preferences.all.keys.single().contains("scope-1"))
        // removeJson returns true when it deletes a record, and the record then reads back as
        // null.
        assertTrue(store.removeJson(AndroidSecureVoteStore.COUPON_RECORD, "scope-1"))
        assertNull(store.readJson(AndroidSecureVoteStore.COUPON_RECORD, "scope-1"))
    }

    @Test
    fun legacyPlaintextIsMigratedAndCorruptRecordsAreCounted() {
        // Seeds one plaintext coupon, one enc:v1: coupon whose body cannot be read, and one record
        // of another kind.
        preferences.edit()
            .putString("coupon:scope-1", JSONObject().put("scope", "scope-1").put("receipt_id", "r_old").toString())
            .putString("coupon:broken", "enc:v1:AAAA:BBBB")
            .putString("registration:other", "{}")
            .commit()
        val store = AndroidSecureVoteStore(context)
        val read = store.readAllJsonWithFailures(AndroidSecureVoteStore.COUPON_RECORD)
        // Reading coupons returns only the plaintext one, counts the broken one and ignores the
        // registration record.
        assertEquals(listOf("r_old"), read.records.map { it.getString("receipt_id") })
        assertEquals(1, read.corruptRecordCount)
        // Migration rewrites the plaintext entry, so its old key is removed.
        assertFalse(preferences.contains("coupon:scope-1"))
        // After migration, the same scope still reads back the old receipt.
        assertEquals("r_old", store.readJson(AndroidSecureVoteStore.COUPON_RECORD, "scope-1")!!.getString("receipt_id"))
    }

    @Test
    fun voteKeySignaturesVerifyWithItsPem() {
        val keys = AndroidVoteKeyManager()
        assertFalse(keys.status().exists)
        val status = keys.ensureKey()
        // ensureKey does not create a second key: a second call returns an equal status.
        assertEquals(status, keys.ensureKey())
        val challenge = AndroidVoteKeyManager.base64UrlEncode("challenge".toByteArray())
        // The PEM header and footer lines are stripped and the body is MIME-decoded to DER, which
        // X509EncodedKeySpec parses as the EC public key.
        val der = Base64.getMimeDecoder().decode(status.publicKeyPem!!.replace(Regex("-----[A-Z ]+-----"), ""))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)))
            update("challenge".toByteArray())
        }
        // signChallenge takes and returns base64url text, and its signature verifies as
        // SHA256withECDSA over the raw challenge bytes.
        assertTrue(verifier.verify(AndroidVoteKeyManager.base64UrlDecode(keys.signChallenge(challenge))))
        // Creating the plain vote key does not create an attested key.
        assertFalse(keys.attestedStatus().exists)
    }
}

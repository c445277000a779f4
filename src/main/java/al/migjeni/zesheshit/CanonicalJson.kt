package al.migjeni.zesheshit

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Canonical JSON text: object keys sorted, no whitespace, nested objects and arrays alike, strings
 * escaped as AndroidPlayIntegrityClient escapes its hand-written contexts.
 */
object CanonicalJson {
    fun stringify(value: JSONObject): String = StringBuilder().also { append(it, value) }.toString()

    fun sha256Base64Url(text: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(text))

    fun sha256Hex(text: String): String =
        sha256(text).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun sha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null, JSONObject.NULL -> out.append("null")
            is JSONObject -> {
                out.append('{')
                value.keys().asSequence().sorted().forEachIndexed { index, key ->
                    if (index > 0) out.append(',')
                    appendString(out, key)
                    out.append(':')
                    append(out, value.get(key))
                }
                out.append('}')
            }
            is JSONArray -> {
                out.append('[')
                for (index in 0 until value.length()) {
                    if (index > 0) out.append(',')
                    append(out, value.get(index))
                }
                out.append(']')
            }
            is String -> appendString(out, value)
            is Number -> out.append(JSONObject.numberToString(value))
            else -> out.append(value.toString())
        }
    }

    private fun appendString(out: StringBuilder, value: String) {
        out.append('"')
        for (char in value) {
            when {
                char == '\\' -> out.append("\\\\")
                char == '"' -> out.append("\\\"")
                char == '\n' -> out.append("\\n")
                char == '\r' -> out.append("\\r")
                char == '\t' -> out.append("\\t")
                char < ' ' -> out.append("\\u%04x".format(char.code))
                else -> out.append(char)
            }
        }
        out.append('"')
    }
}

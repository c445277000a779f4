package al.migjeni.zesheshit

import org.json.JSONObject

/**
 * The records that could be read, and how many could not.
 */
internal data class AndroidVoteStoreReadAllResult(
    val records: List<JSONObject>,
    val corruptRecordCount: Int,
)

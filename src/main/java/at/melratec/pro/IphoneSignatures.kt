/*
 * Parses signature JSON into topic and practice maps of strings, and rejects it when its
 * catalogSHA256 text differs from the expected hash.
 */
package at.melratec.pro

import com.google.gson.JsonParser

class IphoneSignatures(val topics: Map<String, String>, val practice: Map<String, String>) {
    companion object {
        /** Die Signaturen gelten nur für den Katalog mit passendem SHA-256. */
        fun decode(json: String, catalogSHA256: String): IphoneSignatures {
            val root = JsonParser.parseString(json).asJsonObject
            require(root.text("catalogSHA256") == catalogSHA256) {
                "iPhone-Signaturen gehören zu einem anderen Lernkatalog"
            }
            // A missing object makes requireNotNull throw, and each entry value is read with
            // asString.
            fun map(key: String): Map<String, String> =
                requireNotNull(root.objectOrNull(key)).entrySet().associate { (k, v) -> k to v.asString }
            return IphoneSignatures(map("topics"), map("practice"))
        }
    }
}

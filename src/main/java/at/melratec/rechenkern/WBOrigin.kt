/*
 * Mutable record of a document ID, revision, source hash and migration text.
 */
package at.melratec.rechenkern

import java.math.BigInteger

data class WBOrigin(
    var documentID: String? = null,
    var revision: BigInteger? = null,
    var sourceHash: String,
    var migration: String? = null,
)

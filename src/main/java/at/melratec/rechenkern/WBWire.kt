/*
 * A wire joining two endpoints through points, with a random UUID as its default id.
 */
package at.melratec.rechenkern

import java.util.UUID

data class WBWire(
    var id: String = UUID.randomUUID().toString(),
    var a: WBEndpoint,
    var b: WBEndpoint,
    var points: List<WBPoint>,
    var legacyBundle: String? = null
)

package at.melratec.rechenkern

import java.util.UUID

/**
 * A junction – the connection-node contact point (diagram position, not
 * electrically relevant data).
 */
data class WBJunction(
    var id: String = UUID.randomUUID().toString(),
    var position: WBPoint,
)

/*
 * Names a connection point as a part pin or a junction, reduced to one string key.
 */
package at.melratec.rechenkern

/** Endpunkt als Bauteilpin oder elektrischer Knoten. */
data class WBEndpoint(val part: String? = null, val pin: String? = null,
  val junction: String? = null
) {
  companion object {
    fun pin(part: String, pin: String) = WBEndpoint(part = part, pin = pin)
    fun junction(id: String) = WBEndpoint(junction = id)
  }

  /**
   * A set junction takes precedence; part keys carry the part's UTF-8 byte length, so part "a:b"
   * with pin "c" gives p:3:a:b:c and part "a" with pin "b:c" gives p:1:a:b:c.
   */
  val key: String get() = junction?.let { "j:$it" } ?: "p:${part!!.toByteArray().size}:$part:"+pin
}

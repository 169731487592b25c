/*
 * Coded runtime error whose message appends the detail after a colon only when nonempty.
 */
package at.melratec.rechenkern

class WBError(val code: String, val detail: String = "") : RuntimeException(code+if (detail.isEmpty()) "" else ": $detail")

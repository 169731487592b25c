/*
 * Error for a source whose CTRL+ and CTRL− share no electrical reference; the message names it by
 * label, or by part ID when the label is empty.
 */
package at.melratec.rechenkern

class WBSourceError(val partID: String, val label: String) : RuntimeException(
    "Quelle ${label.ifEmpty { partID }}: CTRL+ und CTRL− haben keinen gemeinsamen elektrischen Bezug.",
)

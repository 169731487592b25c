/*
 * Lists why a measurement has or lacks a value, each case paired with a short German label that a
 * measurement shows as its reason and in its display text.
 */
package at.melratec.rechenkern

enum class WBMeasurementStatus {
    defined,
    bindingUnavailable,
    undefinedReference,
    underdetermined,
    inactive,
    stale,
    noResult,
    expired,
    unsupported;

    val text: String
        get() = when (this) {
            defined -> "Messwert"
            bindingUnavailable -> "Anschlüsse fehlen"
            undefinedReference -> "Bezug nicht bestimmt"
            underdetermined -> "Strom nicht eindeutig"
            inactive -> "Nicht erfasst"
            stale -> "Schaltung geändert"
            noResult -> "Noch keine Messung"
            expired -> "Messpunkt nicht mehr vorhanden"
            unsupported -> "Noch nicht berechenbar"
        }
}

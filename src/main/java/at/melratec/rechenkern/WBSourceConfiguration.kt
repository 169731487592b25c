/*
 * Validates a linear source part on construction: only linear-source kinds pass, each maps to one
 * parameter key whose number becomes factor, and that number's magnitude must stay within a
 * per-kind limit.
 */
package at.melratec.rechenkern

import kotlin.math.abs

/** Lineare Quellen: Parameterschlüssel und zulässiger Betrag je Quellentyp. */
class WBSourceConfiguration(part: WBPart) {
    val kind: WBKind
    private val key: String
    val factor: Double

    init {
        val candidate = part.kind
        // A part with no kind or a non-linear kind is reported as unknownModel with its model.
        if (candidate == null || !candidate.isLinearSource) throw WBError("unknownModel", part.model)
        kind = candidate
        key = when (kind) {
            WBKind.vcvs, WBKind.cccs -> "gain"
            WBKind.vccs -> "transconductance"
            WBKind.ccvs -> "transresistance"
            WBKind.current -> "current"
            else -> throw WBError("invalidState")
        }
        factor = part.number(key)
        val limit = when (kind) {
            WBKind.vcvs, WBKind.cccs -> 1e6
            WBKind.vccs -> 1e3
            WBKind.ccvs -> 1e9
            WBKind.current -> 200.0
            else -> 1e9
        }
        // The limit applies to the magnitude, so a vccs transconductance of −500 passes while
        // −2000 exceeds 1e3.
        wbCheck(abs(factor) <= limit, "invalidParameter", key)
    }
}

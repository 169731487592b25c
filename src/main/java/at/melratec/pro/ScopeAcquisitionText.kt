/*
 * Turns scope-acquisition model values (issues, states, modes, trigger edges and trigger sample
 * times) into German display text. Every function is stateless. `status` hands failed states on to
 * `issue`. `triggerDescription` formats its two sample times through `pair`, which tries three
 * formats in turn so that distinct times never look equal: the shared number format, then more and
 * more significant digits, then exact `Double` notation.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBNumberFormat
import at.melratec.rechenkern.WBSample
import at.melratec.rechenkern.WBScopeAcquisitionIssue
import at.melratec.rechenkern.WBScopeAcquisitionMode
import at.melratec.rechenkern.WBScopeAcquisitionState
import at.melratec.rechenkern.WBScopeAcquisitionTrigger
import at.melratec.rechenkern.WBScopeEdge
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs

object ScopeAcquisitionText {
    /**
     * Each issue code maps to a fixed hint; only the unavailable-channel text includes the channel
     * from the issue.
     */
    fun issue(issue: WBScopeAcquisitionIssue): String =
        when (issue.code) {
            WBScopeAcquisitionIssue.Code.invalidConfiguration ->
                "Prüfe Kanal, Pegel und Zeitgrenzen der Aufnahme."
            WBScopeAcquisitionIssue.Code.invalidSamples ->
                "Die Aufnahme enthält ungültige oder rückwärts laufende Proben. Schalte erneut scharf."
            WBScopeAcquisitionIssue.Code.overflow ->
                "Der Aufnahmepuffer ist voll. Wähle kürzere Zeitfenster oder weniger Oszilloskope und schalte erneut scharf."
            WBScopeAcquisitionIssue.Code.gap ->
                "Eine echte Probenlücke überschreitet die Aufnahmegrenze. Schalte mit passender Grenze erneut scharf."
            WBScopeAcquisitionIssue.Code.unavailableChannel ->
                "Für Kanal ${issue.channel} fehlen gültige Messwerte. Prüfe seine Anschlüsse."
            WBScopeAcquisitionIssue.Code.contextChanged ->
                "Schaltung oder Zeitbasis geändert. Schalte die Aufnahme erneut scharf."
        }

    fun status(state: WBScopeAcquisitionState): String =
        when (state) {
            WBScopeAcquisitionState.off -> "Ungetriggerter Verlauf"
            WBScopeAcquisitionState.filling -> "Vorlauf wird aufgenommen"
            WBScopeAcquisitionState.waiting -> "Warte auf eine neue Flanke"
            WBScopeAcquisitionState.collecting -> "Nachlauf wird aufgenommen"
            WBScopeAcquisitionState.complete -> "Einzelaufnahme fertig"
            WBScopeAcquisitionState.stopped -> "Aufnahme angehalten"
            is WBScopeAcquisitionState.failed -> issue(state.issue)
        }

    fun mode(mode: WBScopeAcquisitionMode): String =
        when (mode) {
            WBScopeAcquisitionMode.normal -> "Normal"
            WBScopeAcquisitionMode.auto -> "Auto"
            WBScopeAcquisitionMode.single -> "Einzel"
        }

    fun edge(edge: WBScopeEdge): String =
        if (edge == WBScopeEdge.rising) "Steigend" else "Fallend"

    fun triggerDescription(trigger: WBScopeAcquisitionTrigger): String {
        val before = trigger.before
            ?: return "Automatische Aufnahme bei Probe ${WBNumberFormat.value(trigger.after.time, "s")}"
        val (beforeTime, afterTime) = pair(before.time, trigger.after.time)
        // Equal times mean the edge lies at a switching instant, so a single time is named instead
        // of a range.
        return if (before.time == trigger.after.time)
            "Flanke bei $afterTime (vor/nach Umschalten). Aufnahme ab Nachprobe."
        else "Flanke zwischen Proben: $beforeTime → $afterTime. Aufnahme ab Nachprobe."
    }

    fun pair(before: Double, after: Double): Pair<String, String> {
        // If either time is NaN or infinite, both sides get a dash, so the pair is never half
        // formatted.
        if (!before.isFinite() || !after.isFinite()) return "—" to "—"
        // Very small or very large non-zero times are shown in exact notation
        if (listOf(before, after).any { it != 0.0 && (abs(it) < 1e-9 || abs(it) > 1e9) })
            return exact(before) to exact(after)
        val left = WBNumberFormat.value(before, "s")
        val right = WBNumberFormat.value(after, "s")
        // Keep the normal format when it already tells the times apart, or when the times really
        // are equal and identical text is correct.
        if (left != right || before == after) return left to right
        // Raise the precision until the texts differ, for example 1.00001 and 1.00002 both give
        // "1" at 4 and 5 digits and first differ at 6 as "1,00001 s" and "1,00002 s"; 17
        // significant digits separate any two distinct doubles.
        for (digits in 4..17) {
            val leftDigits = significant(before, digits)
            val rightDigits = significant(after, digits)
            if (leftDigits != rightDigits)
                return "$leftDigits s" to "$rightDigits s"
        }
        return exact(before) to exact(after)
    }

    /**
     * Rounds the exact binary value with the half-up mode of MathContext, drops trailing zeros and
     * prints without an exponent, so 100 stays "100"; a comma is the decimal separator.
     */
    private fun significant(value: Double, digits: Int): String =
        BigDecimal(value)
            .round(MathContext(digits))
            .stripTrailingZeros()
            .toPlainString()
            .replace('.', ',')

    /**
     * Double.toString switches to E notation for large or tiny magnitudes; this rewrites it so
     * that 2.5E12 becomes "2,5e+12 s" and 1.0E-10 becomes "1e-10 s".
     */
    private fun exact(time: Double): String =
        time.toString()
            .let {
                if (it.contains('E'))
                    it.split('E').let { (mantissa, exponent) ->
                        "${mantissa.removeSuffix(".0")}e${
                            if (exponent.startsWith("-")) exponent else "+$exponent"
                        }"
                    }
                else it.removeSuffix(".0")
            }
            .replace('.', ',') + " s"
}

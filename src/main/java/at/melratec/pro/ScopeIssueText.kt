/*
 * Turns a Rechenkern failure into a German message for the user. Each scope issue code has its own
 * text, and every spectrum issue shares one constant. Any other throwable falls back to the
 * numeric out-of-range text.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBScopeIssue
import at.melratec.rechenkern.WBSpectrumIssue

/** Exhaustive German text per Rechenkern issue code; no raw English fallback. */
object ScopeIssueText {
    fun of(error: Throwable): String = when (error) {
        is WBScopeIssue -> when (error.code) {
            WBScopeIssue.Code.noSamples -> "Noch nicht genügend aufgezeichnete Proben."
            WBScopeIssue.Code.invalidSamples -> "Ungültige Werte oder rückwärts laufende Zeitstempel."
            WBScopeIssue.Code.invalidWindow -> "Das Zeitfenster muss eine positive, endliche Dauer haben."
            WBScopeIssue.Code.missingCoverage -> "Die Aufzeichnung deckt dieses Zeitfenster nicht vollständig ab."
            WBScopeIssue.Code.gap -> "Eine Probenlücke ist größer als die erlaubte Grenze."
            WBScopeIssue.Code.tooFewCycles -> "Mindestens drei vollständige Perioden sind nötig."
            WBScopeIssue.Code.notPeriodic -> "Keine ausreichend gleichmäßige Periodik erkennbar."
            WBScopeIssue.Code.undersampled -> "Für diese Periodik liegen die Proben zu weit auseinander."
            WBScopeIssue.Code.differentFrequencies -> "Die Kanäle haben keine übereinstimmende Frequenz."
            WBScopeIssue.Code.numeric -> "Die Zahlen liegen außerhalb des berechenbaren Bereichs."
        }
        is WBSpectrumIssue ->
            spectrum
        else -> "Die Zahlen liegen außerhalb des berechenbaren Bereichs."
    }

    const val spectrum = "Für ein Spektrum muss das Fenster mindestens 16 der größten Probenabstände umfassen. Zeichne länger oder mit kleineren Abständen auf."
}

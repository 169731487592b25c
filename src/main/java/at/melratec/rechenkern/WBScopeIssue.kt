/*
 * Carries a failure code as an exception whose message is that code's name.
 */
package at.melratec.rechenkern

class WBScopeIssue(val code: Code) : RuntimeException(code.name) {
    enum class Code {
        noSamples, invalidSamples, invalidWindow, missingCoverage, gap, tooFewCycles,
        notPeriodic, undersampled, differentFrequencies, numeric
    }
}

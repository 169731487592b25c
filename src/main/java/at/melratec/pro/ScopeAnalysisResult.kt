/*
 * Runs several independent scope computations for one trace and bundles them into one immutable
 * result, each value paired with an issue text. calculate runs statistics, periodicity, an
 * optional phase against a comparison trace, a spectrum and a CSV export in that order. Each step
 * is guarded separately, so a failing step leaves its value null and records a message while the
 * remaining steps still run.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBScopePeriodicity
import at.melratec.rechenkern.WBScopeSpectrum
import at.melratec.rechenkern.WBScopeStatistics
import at.melratec.rechenkern.WBScopeTrace
import at.melratec.rechenkern.WBScopeWindow
import at.melratec.rechenkern.WorkbenchScopeAnalysis
import at.melratec.rechenkern.WorkbenchScopeSpectrum

/** Scope analysis for one trace and time window. */
data class ScopeAnalysisResult(
    val traceID: String = "",
    val statistics: WBScopeStatistics? = null,
    val statisticsIssue: String? = null,
    val periodicity: WBScopePeriodicity? = null,
    val periodIssue: String? = null,
    val phase: Double? = null,
    val phaseIssue: String? = null,
    val spectrum: WBScopeSpectrum? = null,
    val spectrumIssue: String? = null,
    val csv: String? = null,
    val csvIssue: String? = null
) {
    companion object {
        /**
         * Returns (value, null) on success, or (null, ScopeIssueText.of(error)) if the block
         * throws an Exception; throwables that are not Exceptions still propagate.
         */
        private fun <T> attempt(block: () -> T): Pair<T?, String?> = try {
            block() to null
        } catch (error: Exception) {
            null to ScopeIssueText.of(error)
        }

        /**
         * maximumGap goes unchanged to statistics, periodicity, phase and spectrum, but not to the
         * CSV export.
         */
        fun calculate(
            trace: WBScopeTrace,
            comparison: WBScopeTrace?,
            allTraces: List<WBScopeTrace>,
            window: WBScopeWindow,
            maximumGap: Double
        ): ScopeAnalysisResult {
            val (statistics, statisticsIssue) = attempt {
                WorkbenchScopeAnalysis.statistics(
                    trace.samples,
                    window,
                    maximumGap
                )
            }
            val (periodicity, periodIssue) = attempt {
                WorkbenchScopeAnalysis.periodicity(
                    trace.samples,
                    window,
                    maximumGap
                )
            }
            // Without a comparison trace, phase and phaseIssue are both null, so a null phase with
            // no issue means phase was skipped, not that it failed.
            val (phase, phaseIssue) = if (comparison == null) null to null else attempt {
                WorkbenchScopeAnalysis.phase(
                    trace.samples,
                    comparison.samples,
                    window,
                    maximumGap
                )
            }
            val (spectrum, spectrumIssue) = attempt {
                WorkbenchScopeSpectrum.calculate(
                    trace.samples,
                    window,
                    maximumGap
                )
            }
            // The CSV covers every trace in allTraces within the window, not only trace.
            val (csv, csvIssue) = attempt { WorkbenchScopeAnalysis.csv(allTraces, window) }
            // Arguments are positional, so their order must match the constructor's value/issue
            // field pairs.
            return ScopeAnalysisResult(
                trace.id,
                statistics,
                statisticsIssue,
                periodicity,
                periodIssue,
                phase,
                phaseIssue,
                spectrum,
                spectrumIssue,
                csv,
                csvIssue
            )
        }
    }
}

/*
 * Lists the failure reasons a numerical computation can report, including budget exhaustion and
 * cancellation.
 */
package at.melratec.rechenkern

enum class NumericalCode {
    nonconvergence,
    inconsistent,
    underdetermined,
    unsupportedIndex,
    invalidInitialState,
    indeterminate,
    budget,
    cancelled
}

/*
 * Unchecked exception that NumericalBudget throws on exhaustion when it is set to yield instead of
 * fail.
 */
package at.melratec.rechenkern

class NumericalQuantumYield : RuntimeException()

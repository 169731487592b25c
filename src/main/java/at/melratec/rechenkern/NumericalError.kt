/*
 * Runtime exception that carries a NumericalCode and uses the code's name as its message.
 */
package at.melratec.rechenkern

class NumericalError(val code: NumericalCode) : RuntimeException(code.name)

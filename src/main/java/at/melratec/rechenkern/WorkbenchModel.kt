/*
 * wbCheck throws a WBError with the given code and detail when its condition is false.
 */
package at.melratec.rechenkern

fun wbCheck(value: Boolean, code: String, detail: String = "") {
    if (!value) throw WBError(code, detail)
}

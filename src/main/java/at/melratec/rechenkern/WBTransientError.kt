/*
 * Unchecked error with a code and part IDs, both shown in its message.
 */
package at.melratec.rechenkern

class WBTransientError(
    val code: Code,
    val partIDs: Set<String>
) : RuntimeException("$code: $partIDs") {
    enum class Code {
        shortCircuit,
        overCurrent,
        inconsistentInitialState
    }
}

/*
 * Process-wide nullable IntArray slot; @Volatile makes each newly assigned array visible to other
 * threads.
 */
package at.melratec.pro

object ReaderProbe {
    @Volatile
    var aligned: IntArray? = null
}

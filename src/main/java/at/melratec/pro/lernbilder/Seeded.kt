/*
 * Steps a 64-bit linear congruential state, wrapping on overflow, and scales its top 53 bits into
 * [0, 1).
 */
package at.melratec.pro.lernbilder

class Seeded(var state: Long) {
    fun next(): Double {
        state = state * 6364136223846793005L + 1442695040888963407L
        val mantissa = state ushr 11
        return mantissa / TWO_53
    }

    private companion object {
        // 2^53
        const val TWO_53 = 9.007199254740992E15
    }
}

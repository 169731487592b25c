/*
 * Models a magnet's periodic position and signed speed, then maps that speed to the pole induced
 * nearest it and to a force sign opposing the motion.
 */
package at.melratec.pro.lernbilder

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.sin

internal object InductionLessonMagnet {
    // The magnet moves in, rests, moves out and rests again over a 6-unit cycle.
    fun x(time: Double): Double {
        // Negative times clamp to 0; e.g. time 7.5 gives phase 1.5, the start of the rest at 140.
        val phase = max(0.0, time) % 6.0
        return when {
            phase < 1.5 -> 40.0 + 100.0 * StageMath.ease(phase / 1.5)
            phase < 3.0 -> 140.0
            phase < 4.5 -> 140.0 - 100.0 * StageMath.ease((phase - 3.0) / 1.5)
            else -> 40.0
        }
    }

    fun normalizedVelocity(time: Double): Double {
        val phase = max(0.0, time) % 6.0
        return when {
            // Peaks at 1 halfway through each move and is 0 at its ends.
            phase < 1.5 -> sin(phase / 1.5 * PI)
            phase < 3.0 -> 0.0
            phase < 4.5 -> -sin((phase - 3.0) / 1.5 * PI)
            else -> 0.0
        }
    }

    fun inducedNearPole(normalizedVelocity: Double): String? =
        when {
            // Speeds within 1e-9 count as rest, so there is no pole.
            normalizedVelocity.absoluteValue <= 1e-9 -> null
            normalizedVelocity > 0 -> "N"
            else -> "S"
        }

    fun forceDirection(normalizedVelocity: Double): Double =
        when {
            inducedNearPole(normalizedVelocity) == null -> 0.0
            normalizedVelocity > 0 -> -1.0
            else -> 1.0
        }
}

package at.melratec.pro.lernbilder

import kotlin.math.cos
import kotlin.math.sin

/**
 * Model of a three-phase induction motor: synchronous speed, rotor speed and rotor frequency
 * from supply frequency, pole-pair number and slip, plus the field vectors of the windings.
 */
class MotorLesson(
    val frequency: Double = 50.0,
    val polePairs: Int = 2,
    val slip: Double = 0.04,
) {
    /**
     * Speed in rpm (60 × f / p), so the defaults give 60 × 50 / 2 = 1500 rpm.
     */
    val synchronousSpeed: Double get() = 60.0 * frequency / polePairs
    /**
     * Slip is a fraction, not percent: 1500 × (1 − 0.04) = 1440 rpm.
     */
    val rotorSpeed: Double get() = synchronousSpeed * (1.0 - slip)
    /**
     * Frequency induced in the rotor, 50 × 0.04 = 2 Hz; it is zero when slip is zero.
     */
    val rotorFrequency: Double get() = frequency * slip

    companion object {
        /** Spatial axes of the three phase windings, 120° apart. */
        val WINDING_ANGLES = doubleArrayOf(
            0.0,
            2.0 * Math.PI / 3.0,
            4.0 * Math.PI / 3.0
        )

        /**
         * Field vector of the phase winding [index] at [angle]: the winding axis scaled by the
         * phase current. [reversed] swaps the phase sequence.
         */
        fun windingField(
            index: Int,
            angle: Double,
            reversed: Boolean = false,
            out: DoubleArray = DoubleArray(2),
        ): DoubleArray {
            // Index must be 0..2. Results go into out, which needs at least two elements and is
            // returned for reuse.
            val alpha = WINDING_ANGLES[index]
            val current = cos(angle + if (reversed) alpha else -alpha)
            out[0] = current * cos(alpha)
            out[1] = current * sin(alpha)
            return out
        }

        /** Sum of the three winding fields, i.e. the resulting rotating field vector. */
        fun rotatingField(
            angle: Double,
            reversed: Boolean = false,
            out: DoubleArray = DoubleArray(2),
        ): DoubleArray {
            // The sum has constant length 1.5: angle 0 gives (1.5, 0). Reversed flips the y part,
            // so the field turns the other way.
            var x = 0.0
            var y = 0.0
            for (phase in 0 until 3) {
                val alpha = WINDING_ANGLES[phase]
                val current = cos(angle + if (reversed) alpha else -alpha)
                x += current * cos(alpha)
                y += current * sin(alpha)
            }
            out[0] = x
            out[1] = y
            return out
        }

        /**
         * Field of a main winding on the x axis and an auxiliary winding on the y axis whose
         * current has [auxiliaryAmplitude] relative amplitude and lags by [phaseLag].
         */
        fun auxiliaryField(
            angle: Double,
            auxiliaryAmplitude: Double,
            phaseLag: Double,
            out: DoubleArray = DoubleArray(2),
        ): DoubleArray {
            out[0] = cos(angle)
            // Amplitude 1 with lag π/2 gives a circular field; other values give an ellipse.
            out[1] = auxiliaryAmplitude * cos(angle - phaseLag)
            return out
        }
    }
}

/*
 * Pairs current and voltage measurements for one probe.
 */
package at.melratec.rechenkern

data class WBProbe(
    val current: WBMeasurement,
    val voltage: WBMeasurement,
    val referenceMissing: Boolean = false
) {
    /**
     * With referenceMissing set, a fixed marker replaces the formatted voltage.
     */
    val voltageText get() = if (referenceMissing) "\u23DA fehlt" else voltage.formatted

    companion object {
        /**
         * Both measurements absent with one shared status.
         */
        fun absent(status: WBMeasurementStatus) = WBProbe(
            WBMeasurement.absent(status, "A"),
            WBMeasurement.absent(status, "V"),
            false
        )
    }
}

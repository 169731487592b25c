/*
 * Computes ideal DC readings for the measurement lesson: series current including an ammeter's own
 * resistance, a two-resistor divider with or without a voltmeter loading its lower leg, relay
 * contact states, and the gap between outgoing and returning current. Each public numeric function
 * returns null for non-finite or out-of-range input instead of a partial result.
 */
package at.melratec.pro.lernbilder

/** Exact series/divider quantities. */
object MeasurementControlLessonModel {
    enum class RelayContact { NORMALLY_OPEN, NORMALLY_CLOSED }

    data class DividerReading(
        val unloadedVoltage: Double,
        val measuredVoltage: Double,
        val effectiveLowerResistance: Double,
        val sourceCurrent: Double,
        val meterCurrent: Double
    )

    /**
     * Meter resistance may be zero for an ideal ammeter, but the load must be positive; the
     * current is taken over their sum.
     */
    fun seriesCurrent(sourceVoltage: Double, loadResistance: Double, meterResistance: Double): Double? {
        if (!sourceVoltage.isFinite() || !loadResistance.isFinite() || loadResistance <= 0.0 ||
            !meterResistance.isFinite() || meterResistance < 0.0) return null
        return DCFoundationLessonModel.current(sourceVoltage, loadResistance + meterResistance)
    }

    fun divider(
        sourceVoltage: Double,
        upperResistance: Double,
        lowerResistance: Double,
        meterResistance: Double? = null
    ): DividerReading? {
        if (!sourceVoltage.isFinite() || !upperResistance.isFinite() || upperResistance <= 0.0 ||
            !lowerResistance.isFinite() || lowerResistance <= 0.0) return null
        // A given voltmeter sits in parallel with the lower resistor; a null or non-positive
        // parallel value makes the whole reading null.
        val effectiveLower = meterResistance?.let {
            val parallel = DCFoundationLessonModel.parallel(listOf(lowerResistance, it)) ?: return null
            parallel.takeIf { value -> value > 0.0 } ?: return null
        } ?: lowerResistance
        val unloaded = DCFoundationLessonModel.series(listOf(upperResistance, lowerResistance)) ?: return null
        val loaded = DCFoundationLessonModel.series(listOf(upperResistance, effectiveLower)) ?: return null
        val sourceCurrent = DCFoundationLessonModel.current(sourceVoltage, loaded)
            ?: return null
        val unloadedCurrent = DCFoundationLessonModel.current(sourceVoltage, unloaded)
            ?: return null
        val unloadedVoltage = voltageShare(sourceVoltage, unloadedCurrent, lowerResistance, unloaded)
        val displayedVoltage = voltageShare(sourceVoltage, sourceCurrent, effectiveLower, loaded)
        // With no meter, no current is drawn through it, so meterCurrent is 0.
        val meterCurrent = meterResistance?.let { displayedVoltage / it } ?: 0.0
        if (!unloadedVoltage.isFinite() || !displayedVoltage.isFinite() || !meterCurrent.isFinite()) return null
        return DividerReading(unloadedVoltage, displayedVoltage, effectiveLower, sourceCurrent, meterCurrent)
    }

    fun contactClosed(contact: RelayContact, coilEnergized: Boolean): Boolean = when (contact) {
        RelayContact.NORMALLY_OPEN -> coilEnergized
        RelayContact.NORMALLY_CLOSED -> !coilEnergized
    }

    fun residualCurrent(outgoing: Double, returning: Double): Double? {
        if (!outgoing.isFinite() || outgoing < 0.0 || !returning.isFinite() || returning < 0.0) return null
        return kotlin.math.abs(outgoing - returning)
    }

    /**
     * Both branches equal current × lower whenever current is voltage / total; the branch is
     * picked by comparing |voltage| with lower. For 12 V over 10 kΩ + 10 kΩ, 12 < 10000, so the
     * result is 12 × 0.5 = 6 V.
     */
    private fun voltageShare(
        voltage: Double,
        current: Double,
        lower: Double,
        total: Double
    ): Double = if (kotlin.math.abs(voltage) >= lower) current * lower else voltage * (lower / total)
}

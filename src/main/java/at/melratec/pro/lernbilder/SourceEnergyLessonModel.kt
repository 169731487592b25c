/*
 * Pure lesson arithmetic: source() yields the current, internal drop and terminal voltage for an
 * optional load, balance() splits an input into loss and efficiency, and chain() runs balance()
 * over each efficiency stage. Out-of-range or non-finite values give null.
 */
package at.melratec.pro.lernbilder

/** Requires a finite, non-negative voltage and internal resistance and a finite, positive load resistance. */
object SourceEnergyLessonModel {
    data class Source(val current: Double, val terminalVoltage: Double, val internalDrop: Double)
    data class Balance(val loss: Double, val efficiency: Double?)
    data class Chain(val outputs: List<Double>, val losses: List<Double>,
                     val useful: Double, val totalLoss: Double, val efficiency: Double?)

    fun source(voltage: Double, internalResistance: Double, loadResistance: Double?): Source? {
        if (!voltage.isFinite() || voltage < 0.0 || !internalResistance.isFinite() || internalResistance < 0.0) return null
        /**
         * A null load is an open circuit, with zero current and zero drop, so the terminal voltage
         * equals the source voltage.
         */
        if (loadResistance == null) return Source(0.0, voltage, 0.0)
        if (!loadResistance.isFinite() || loadResistance <= 0.0 ||
            !(internalResistance + loadResistance).isFinite()) return null
        val current = DCFoundationLessonModel.current(voltage, internalResistance + loadResistance) ?: return null
        if (voltage != 0.0 && current <= 0.0) return null
        /**
         * At 1 A with 2 Ω inside and 10 Ω outside, the drop is 2 V and the terminal voltage 10 V.
         */
        val drop = current * internalResistance
        val terminal = current * loadResistance
        return if (drop.isFinite() && terminal.isFinite()) Source(current, terminal, drop) else null
    }

    fun balance(input: Double, useful: Double): Balance? {
        if (!input.isFinite() || input < 0.0 || !useful.isFinite() || useful < 0.0 || useful > input) return null
        // An input of 25 with 20 useful gives a loss of 5 and an efficiency of 0.8. A zero input
        // has no ratio, so efficiency is null.
        return Balance(input - useful, if (input > 0.0) useful / input else null)
    }

    fun chain(input: Double, efficiencies: List<Double>): Chain? {
        if (!input.isFinite() || input < 0.0 || efficiencies.any { !it.isFinite() || it !in 0.0..1.0 }) return null
        val outputs = mutableListOf<Double>(); val losses = mutableListOf<Double>(); var stage = input
        for (step in efficiencies) {
            // An input of 100 with [0.9, 0.8] gives outputs 90 and 72, stage losses 10 and 18,
            // then a total loss of 28 and an efficiency of 0.72.
            val next = stage * step; outputs += next; losses += (balance(stage, next) ?: return null).loss
            stage = next
        }
        val total = balance(input, stage) ?: return null
        return Chain(outputs, losses, stage, total.loss, total.efficiency)
    }
}

/*
 * Turns the meter parts of a netlist into measurement channels and then evaluates each channel
 * against a simulated point. channels builds one WBChannel per meter. measure walks those
 * channels, finds each part again in the reduction's model and builds a coefficient vector over
 * the state. It then reports either the dot product of that vector with the point's state or a
 * status saying why no value exists. Results come back in channel order, because the map is a
 * linked map.
 */
package at.melratec.rechenkern

import kotlin.math.abs
import kotlin.math.max

object MeasurementBinding {

    fun channels(
        net: WorkbenchNetlist,
        active: Set<String>? = null,
        generation: Long = 1L
    ): List<WBChannel> {
        val meters = net.parts.filter { it.kind?.isMeter == true }
        // Without an explicit set, only the first eight meters in netlist order start active; with
        // ten meters, the ninth and tenth get channels with active = false.
        val activeIDs = active ?: meters.take(8).map { it.id }.toSet()
        // Channel id and partID are both the part id, so measure can find the part again; the
        // signature combines model, part id and the netlist hash.
        return meters.map { part ->
            WBChannel(
                id = part.id,
                partID = part.id,
                unit = if (part.kind == WBKind.ammeter) "A" else "V",
                generation = generation,
                active = part.id in activeIDs,
                signature = "${part.model}:${part.id}:${net.hash}"
            )
        }
    }

    fun measure(
        channels: List<WBChannel>,
        point: WBPhysicalPoint,
        reduction: DescriptorReduction
    ): Map<String, WBMeasurement> {
        val model = reduction.model
        val result = linkedMapOf<String, WBMeasurement>()

        for (channel in channels) {
            if (!channel.active) {
                // Inactive channels still get an entry, so every channel id has a key; a later
                // channel with a repeated id overwrites an earlier one.
                result[channel.id] = absent(channel, WBMeasurementStatus.inactive); continue
            }
            val part = model.netlist.parts.firstOrNull { it.id == channel.partID }
            // A part that is missing, or that has either endpoint unwired in the reduction's
            // netlist, yields bindingUnavailable instead of a value.
            if (part == null || part.endpoint(0) !in model.netlist.wiredEndpoints
                || part.endpoint(1) !in model.netlist.wiredEndpoints
            ) {
                result[channel.id] = absent(channel, WBMeasurementStatus.bindingUnavailable); continue
            }
            val baseCoefficient = model.coefficient(part)
            val coefficient: DoubleArray = if (part.kind == WBKind.ammeter) {
                val branch = model.branchVariables[part.id]
                if (branch == null) {
                    result[channel.id] = absent(channel, WBMeasurementStatus.bindingUnavailable); continue
                }
                // Ammeters read their branch current directly: the vector holds model.count zeros
                // with 1.0 at the branch index, so the dot product picks that one state entry.
                DoubleArray(model.count).also { it[branch] = 1.0 }
            } else {
                val a = model.netlist.node[part.endpoint(0)]
                val b = model.netlist.node[part.endpoint(1)]
                // Voltmeters need both endpoint nodes in the same island; otherwise there is no
                // common reference and the status is undefinedReference.
                if (a == null || b == null || model.island[a] != model.island[b]) {
                    result[channel.id] = absent(channel, WBMeasurementStatus.undefinedReference); continue
                }
                baseCoefficient
            }
            // A reading counts as defined only when staticNull's transpose, applied to the
            // coefficient, gives components near zero.
            val dual = reduction.staticNull.transposed.applying(coefficient)
            val vectorScale = max(1.0, BoundedLinearAlgebra.norm(coefficient))
            val nullScale = max(1.0, reduction.staticNull.infinityNorm)
            // Every dual component must stay within a scaled round-off bound.
            val defined = dual.none {
                // With model.count = 10 and both scales at 1, the limit is 640 * EPS; larger norms
                // widen it in proportion, and a count of 0 still uses a factor of 1.
                abs(it) > vectorScale * (max(1, model.count) * 64 * EPS) * nullScale
            }
            if (!defined) {
                // A failed check is reported as underdetermined for an ammeter and as
                // undefinedReference for a voltmeter.
                result[channel.id] = absent(
                    channel,
                    if (part.kind == WBKind.ammeter) WBMeasurementStatus.underdetermined
                    else WBMeasurementStatus.undefinedReference
                )
                continue
            }
            // validate runs on every defined measurement before it is stored.
            result[channel.id] = WBMeasurement(
                value = BoundedLinearAlgebra.dot(coefficient, point.state),
                status = WBMeasurementStatus.defined,
                unit = channel.unit
            ).apply { validate() }
        }
        return result
    }

    private fun absent(channel: WBChannel, status: WBMeasurementStatus) =
        WBMeasurement.absent(status, channel.unit)
}

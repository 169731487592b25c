/*
 * Keeps the most recent simulation rows in a fixed-size ring of parallel column arrays, with 16
 * channel slots per row. configure maps active channel ids to slots, and append validates a batch
 * of row groups and writes it, evicting whole oldest groups when full. point and samples rebuild
 * rows from the columns. A per-slot count of buffered rows decides when configure may give a slot
 * to a new channel definition.
 */
package at.melratec.rechenkern

import kotlin.math.absoluteValue
import kotlin.math.max

class TraceBuffer(val capacity: Int = defaultCapacity) {
    init {
        // Capacity must lie in 4..32768, and the default is the upper end.
        require(4 <= capacity && capacity < 32_769)
    }

    /**
     * Running total of rows evicted from the head, which is never reset.
     */
    var removedRows: Long = 0L
        private set

    // Per-row slot columns: 16 channel slots for every row.
    private val values = DoubleArray(16 * capacity)
    /**
     * Channel generation written with each slot value; point compares it with the slot's current
     * definition and drops values stored under another one.
     */
    private val definitionsAt = IntArray(16 * capacity)
    private val continuity = IntArray(16 * capacity)
    private val statuses = IntArray(16 * capacity) { WBMeasurementStatus.inactive.ordinal }
    /**
     * 1 marks a slot written for an active channel in that row, and eviction uses it to release
     * the slot's reference.
     */
    private val flags = IntArray(16 * capacity)
    private val samples = LongArray(capacity)
    private val macros = LongArray(capacity)
    private val groups = LongArray(capacity)
    private val times = DoubleArray(capacity)
    private val deltas = DoubleArray(capacity)
    private val events = LongArray(capacity)
    private val roles = IntArray(capacity)
    /**
     * Ring index of the oldest row; buffered row k lives at (head + k) % capacity.
     */
    private var head = 0
    var count: Int = 0
        private set
    /**
     * Maps slot number to channel definition; entries stay after a channel goes inactive, so older
     * rows can still be read.
     */
    private var definitions: Map<Int, WBChannel> = mapOf()
    /**
     * Number of buffered rows holding data in each slot; configure may reuse a slot only at zero.
     */
    private val references = IntArray(16)
    var activeSlots: Map<String, Int> = mapOf()
        private set

    // Bytes held per row across all column arrays.
    val allocatedPayloadBytes: Int
        get() = capacity * 436

    init {
        // 436 bytes per row is 16 doubles and 64 ints of slot columns (384) plus six 8-byte and
        // one 4-byte per-row column (52).
        require(allocatedPayloadBytes <= 16_777_216)
    }

    val firstSample: Long?
        get() = if (count == 0) null else samples[head]

    /**
     * Sample indices are contiguous across the ring, so the last row sits count - 1 positions
     * after head.
     */
    val lastSample: Long?
        get() = if (count == 0) null else samples[(head + count - 1) % capacity]

    /**
     * Maps active channels to slots; at most 8 may be active, and ids must be unique across the
     * whole list. A channel whose id, generation and signature match a stored definition keeps its
     * slot, so earlier rows stay readable.
     */
    fun configure(channels: List<WBChannel>) {
        val active = channels.filter { it.active }
        wbCheck(active.size <= 8 && channels.map { it.id }.toSet().size == channels.size, "capacity")
        var nextDefinitions = LinkedHashMap(definitions)
        val nextSlots = mutableMapOf<String, Int>()
        for (channel in active) {
            val existing = nextDefinitions.entries.find {
                it.value.id == channel.id && it.value.generation == channel.generation && it.value.signature == channel.signature
            }
            if (existing != null) {
                nextSlots[channel.id] = existing.key
            } else {
                // A new slot must have no buffered rows and must not be claimed in this call. It
                // also must not hold a definition with the same id and generation as any active
                // channel, so such a definition is not overwritten.
                val slot = (0..15).firstOrNull { slot ->
                    references[slot] == 0 && slot !in nextSlots.values && active.none {
                        nextDefinitions[slot]?.id == it.id && nextDefinitions[slot]?.generation == it.generation
                    }
                } ?: throw WBError("capacity")
                nextDefinitions[slot] = channel
                nextSlots[channel.id] = slot
            }
        }
        // Both maps are replaced only after every channel found a slot, so a capacity error leaves
        // the prior configuration in place.
        definitions = nextDefinitions
        activeSlots = nextSlots
    }

    /**
     * Every check runs over the whole batch before anything is written. Sample indices must
     * continue the buffer without gaps, starting at 1 when it is empty. Group ids must rise
     * strictly past the last buffered group, and times must not decrease.
     */
    fun append(input: List<WBTraceGroup>) {
        val allRows = input.flatMap { it.rows }
        checkNumerical(allRows.isNotEmpty() && allRows.size <= 256 && input.all {
            it.rows.isNotEmpty() && it.rows.size <= 4 && it.rows.size <= capacity
        }, NumericalCode.budget)
        val last = lastSample
        // Keeps sample indices below 2^53 - 1, so they still fit exactly in a Double.
        checkNumerical((last ?: 0L) < 9_007_199_254_740_991L - allRows.size, NumericalCode.budget)
        val priorGroup = if (count == 0) 0L else groups[(head + count - 1) % capacity]
        checkNumerical(input.first().id > priorGroup && input.zipWithNext().all { it.first.id < it.second.id })
        var expected = (last ?: 0L) + 1L
        var priorTime = if (count == 0) Double.NEGATIVE_INFINITY else times[(head + count - 1) % capacity]
        var priorRole: WBTimeRole? = if (count == 0) null else WBTimeRole.entries[roles[(head + count - 1) % capacity]]
        for (point in allRows) {
            checkNumerical(point.sampleIndex == expected && point.time.absoluteValue <= Double.MAX_VALUE && point.delta.absoluteValue <= Double.MAX_VALUE && point.delta >= 0 && point.time >= priorTime)
            // Two rows may share a time only when the later one is an event row and the earlier
            // one is not a dcPoint.
            if (point.time == priorTime) {
                checkNumerical(point.role in setOf(WBTimeRole.eventLeft, WBTimeRole.eventRight) && priorRole != WBTimeRole.dcPoint)
            }
            for ((id, measurement) in point.measurements) {
                measurement.validate()
                if (measurement.status != WBMeasurementStatus.inactive) {
                    checkNumerical(activeSlots[id]?.let { definitions[it]?.unit == measurement.unit } == true)
                }
            }
            // Every active channel needs a measurement entry in every row, even one with inactive
            // status.
            checkNumerical(activeSlots.keys.all { point.measurements[it] != null })
            priorTime = point.time
            priorRole = point.role
            expected++
        }
        for (group in input) {
            // Whole groups are evicted until the new group fits. Since a group never exceeds
            // capacity, emptying the buffer ends the loop. Example: with capacity 8, count 7 and a
            // group of 3, head groups are removed until count is at most 5.
            while (count + group.rows.size > capacity) {
                removeOldestGroup()
            }
            for (row in group.rows) {
                val index = (head + count) % capacity
                samples[index] = row.sampleIndex
                macros[index] = row.macrostepIndex
                groups[index] = group.id
                times[index] = row.time
                deltas[index] = row.delta
                events[index] = row.event
                roles[index] = row.role.ordinal
                // Slot columns are cleared because this ring index may still hold an evicted row's
                // data.
                for (slot in 0..15) {
                    val slotIndex = index * 16 + slot
                    values[slotIndex] = 0.0
                    definitionsAt[slotIndex] = 0
                    continuity[slotIndex] = 0
                    statuses[slotIndex] = WBMeasurementStatus.inactive.ordinal
                    flags[slotIndex] = 0
                }
                for ((channelId, slot) in activeSlots) {
                    val measurement = row.measurements.getValue(channelId)
                    val channel = definitions.getValue(slot)
                    val slotIndex = index * 16 + slot
                    values[slotIndex] = measurement.value ?: 0.0
                    definitionsAt[slotIndex] = channel.generation.toInt()
                    continuity[slotIndex] = row.event.toInt()
                    statuses[slotIndex] = measurement.status.ordinal
                    flags[slotIndex] = 1
                    // Counted per row so that removeOldestGroup can release it when the row
                    // leaves.
                    references[slot] += 1
                }
                count += 1
            }
        }
    }

    /**
     * Drops head rows while they share the head row's group id, decrementing references for each
     * flagged slot.
     */
    private fun removeOldestGroup() {
        if (count == 0) {
            return
        }
        val removedGroup = groups[head]
        do {
            for (slot in 0..15) {
                if (flags[head * 16 + slot] != 0) {
                    references[slot] -= 1
                }
            }
            head = (head + 1) % capacity
            count -= 1
            removedRows += 1
        } while (count > 0 && groups[head] == removedGroup)
    }

    /**
     * Rebuilds the row for a sample index, or returns null if the index is outside the buffer.
     * Because indices are contiguous, the offset from the first sample gives the ring position,
     * and the stored index is still compared. Only slots whose stored generation matches the
     * current definition are returned, and a value is kept only for defined status.
     */
    fun point(sample: Long): WBMeasuredPoint? {
        val first = firstSample ?: return null
        val last = lastSample ?: return null
        if (sample !in first..last) {
            return null
        }
        val offset = (sample - first).toInt()
        if (offset >= count) {
            return null
        }
        val index = (head + offset) % capacity
        if (samples[index] != sample) {
            return null
        }
        val measurements = mutableMapOf<String, WBMeasurement>()
        for (slot in 0..15) {
            val slotIndex = index * 16 + slot
            val channel = definitions[slot] ?: continue
            if (flags[slotIndex] == 0 || definitionsAt[slotIndex] != channel.generation.toInt()) {
                continue
            }
            val status = WBMeasurementStatus.entries.getOrNull(statuses[slotIndex]) ?: continue
            measurements[channel.id] = WBMeasurement(
                value = if (status == WBMeasurementStatus.defined) values[slotIndex] else null,
                status = status,
                unit = channel.unit,
            )
        }
        return WBMeasuredPoint(
            sampleIndex = samples[index],
            macrostepIndex = macros[index],
            time = times[index],
            delta = deltas[index],
            role = WBTimeRole.entries[roles[index]],
            event = events[index],
            measurements = measurements,
        )
    }

    /**
     * Picks at most about limit rows at even spacing and always includes the last. Example: count
     * 5000 and limit 2048 give stride 3 and offsets 0, 3, ..., 4998, then 4999 is added.
     */
    fun samples(limit: Int = 2_048): List<WBMeasuredPoint> {
        val first = firstSample ?: return emptyList()
        if (count == 0) {
            return emptyList()
        }
        val requested = max(1, limit)
        val stride = max(1, (count + requested - 1) / requested)
        val offsets = (0 until count step stride).toMutableList()
        if (offsets.lastOrNull() != count - 1) {
            offsets += count - 1
        }
        return offsets.mapNotNull { point(first + it) }
    }

    companion object {
        const val defaultCapacity = 32_768
    }
}

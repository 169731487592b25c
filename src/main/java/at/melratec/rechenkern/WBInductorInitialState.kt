package at.melratec.rechenkern

data class WBInductorInitialState(
    /** Stable component id (inductor) or transformer id (coupled inductor). */
    val id: String,
    /** MNA branch index of the inductor branch. */
    val branch: Int,
    /** Current the branch starts with (A). */
    val current: Double,
    /** The element's inductance (H). */
    val inductance: Double,
    /** Winding index of a transformer, null for a plain inductor. */
    val winding: Int? = null,
) {
    /**
     * A plain inductor reads only the inductor map. A winding reads only the winding map and falls
     * back to current, never to the inductor map.
     */
    val windingKey: WBWindingKey?
        get() = winding?.let { WBWindingKey(id, it) }

    /** The scalar initial value, given inductor- and winding-keyed current overrides. */
    fun value(
        inductors: Map<String, Double>,
        windings: Map<WBWindingKey, Double>,
    ): Double =
        windingKey?.let { windings[it] ?: current } ?: inductors[id] ?: current
}

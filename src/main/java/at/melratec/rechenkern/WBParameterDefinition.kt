/*
 * Builds parameter definitions from a bundled JSON resource, which is parsed once on the first
 * lookup. Each lookup uses the enum constant's name as a key into either the kind table or the
 * sensor table, then maps the raw entries to definitions.
 */
package at.melratec.rechenkern

data class WBParameterDefinition(
    val id: String,
    val title: String,
    val units: List<WBUnit>,
    val note: String,
    val allowsZero: Boolean = false
) {
    companion object {
        // Field definitions per kind and sensor quantity, loaded once from the bundled JSON resource
        private val metadata: Metadata by lazy {
            // If the resource is missing, this fails with IllegalStateException on the first call
            // to fields or sensorFields.
            checkNotNull(WBParameterDefinition::class.java.getResourceAsStream("/parameter-fields.json"))
                .reader(Charsets.UTF_8).use { WorkbenchJSON.gson.fromJson(it, Metadata::class.java) }
        }
        /**
         * A null kind gives an empty list, while a kind name with no JSON entry throws
         * NoSuchElementException from getValue.
         */
        fun fields(kind: WBKind?): List<WBParameterDefinition> = kind?.let { metadata.kinds.getValue(it.name).map(Raw::definition) } ?: emptyList()
        fun sensorFields(quantity: WBEnvironmentalQuantity): List<WBParameterDefinition> = metadata.sensors.getValue(quantity.name).map(Raw::definition)
        private data class Metadata(val kinds: Map<String, List<Raw>>, val sensors: Map<String, List<Raw>>)
        /**
         * Mirrors one JSON entry, with units still held as symbol strings.
         */
        private data class Raw(
            val id: String,
            val title: String,
            val units: List<String>,
            val note: String,
            val allowsZero: Boolean
        ) {
            // Resolves unit symbols to their WBUnit entries; each symbol must match exactly one entry
            fun definition() = WBParameterDefinition(
                id,
                title,
                units.map { symbol -> WBUnit.entries.single { it.symbol == symbol } },
                note,
                allowsZero
            )
        }
    }
}

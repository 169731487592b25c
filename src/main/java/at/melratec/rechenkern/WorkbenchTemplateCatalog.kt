/*
 * Reads a template catalogue from JSON and creates documents from it. decode bounds the input
 * size, parses with the shared Gson instance, and rejects an unsupported schema or any template
 * outside the size limits; instantiate looks templates up by id.
 */
package at.melratec.rechenkern

data class WorkbenchTemplateCatalog(
    val schemaVersion: Int,
    val templates: List<WBTemplate>,
) {
    companion object {
        fun decode(data: ByteArray): WorkbenchTemplateCatalog {
            wbCheck(data.size <= 1024 * 1024, "documentLimit")
            val catalog = WorkbenchJSON.gson.fromJson(
                data.toString(Charsets.UTF_8),
                WorkbenchTemplateCatalog::class.java,
            )
            wbCheck(catalog.schemaVersion == 1, "unsupportedSchema")
            // Requires 1 to 256 templates with distinct ids.
            wbCheck(
                catalog.templates.isNotEmpty() &&
                    catalog.templates.size <= 256 &&
                    catalog.templates.map { it.id }.toSet().size ==
                    catalog.templates.size,
                "duplicateID",
            )
            catalog.templates.forEach {
                // The id limit counts UTF-8 bytes, while the title, summary and instructions
                // limits count UTF-16 characters.
                wbCheck(
                    it.id.isNotEmpty() &&
                        it.id.toByteArray().size <= 128 &&
                        it.version > 0 &&
                        it.title.isNotEmpty() &&
                        it.title.length <= 120 &&
                        it.summary.length <= 240 &&
                        it.instructions.length <= 2_000 &&
                        it.parts.isNotEmpty() &&
                        it.parts.size <= 512 &&
                        it.wires.size <= 4_096 &&
                        it.junctions.size <= 4_096,
                    "documentLimit",
                )
            }
            return catalog
        }
    }

    fun instantiate(id: String): WorkbenchDocument {
        val document = templates.firstOrNull { it.id == id }?.instantiate()
        // An id with no matching template throws WBError with unknownTemplate.
        return document ?: throw WBError("unknownTemplate")
    }
}

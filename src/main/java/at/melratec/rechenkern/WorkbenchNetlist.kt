/*
 * Turns a workbench document into numbered circuit nodes and a content hash. Part pins and
 * junctions are merged into connected sets through wires and repeated net labels in a union-find.
 * Each set is numbered by its root's position in the sorted roots. A canonical form of parts,
 * parameters and node numbers is then hashed with SHA-256.
 */
package at.melratec.rechenkern

import java.security.MessageDigest

data class WorkbenchNetlist(
    val documentID: String,
    val revision: Long,
    val hash: String,
    val parts: List<WBPart>,
    val node: Map<WBEndpoint, Int>,
    val nodes: List<String>,
    val wiredEndpoints: Set<WBEndpoint>
) {
    companion object {
        fun build(document: WorkbenchDocument): WorkbenchNetlist {
            document.validate()
            val unionFind = WBUnionFind()
            val endpoints = mutableListOf<WBEndpoint>()
            document.parts.forEach { part ->
                wbCheck(part.kind != null, "unknownModel", part.model)
                endpoints += part.pinIDs.map { WBEndpoint.pin(part.id, it) }
            }
            endpoints += document.junctions.map { WBEndpoint.junction(it.id) }
            endpoints.forEach { unionFind.root(it.key) }
            document.wires.forEach { unionFind.join(it.a.key, it.b.key) }
            val wired = mutableSetOf<WBEndpoint>()
            document.wires.forEach { wired += it.a; wired += it.b }
            val labels = mutableMapOf<String, WBEndpoint>()
            // The first endpoint seen for a label name becomes its anchor, and each later label
            // with that name joins to it. Both ends count as wired only when they are different
            // endpoints.
            document.netLabels.forEach { label ->
                val existing = labels[label.name]
                if (existing != null) {
                    unionFind.join(existing.key, label.endpoint.key)
                    if (existing != label.endpoint) wired += existing
                    if (existing != label.endpoint) wired += label.endpoint
                } else labels[label.name] = label.endpoint
            }
            // Node numbers are indexes into the sorted distinct roots. For example, sorted roots
            // [a, c, f] give every endpoint under root c node 1.
            val roots = endpoints.map { unionFind.root(it.key) }.toSet().sorted()
            val node = endpoints.associateWith { roots.indexOf(unionFind.root(it.key)) }
            // Sorting by id keeps the hash independent of part order in the document.
            val parts = document.parts.sortedBy { it.id }.map { it.deepCopy() }
            // Sorted maps fix the key order, so the same circuit always serializes to the same
            // JSON.
            val canonical = parts.map { part ->
                sortedMapOf(
                    "id" to part.id,
                    "model" to part.model,
                    "parameters" to part.parameters.toSortedMap(),
                    "nodes" to part.pinIDs.map { node.getValue(WBEndpoint.pin(part.id, it)) }
                )
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(WorkbenchJSON.gson.toJson(canonical).toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            val hash = digest.joinToString("") { "%02x".format(it) }
            return WorkbenchNetlist(document.id, document.revision, hash, parts, node, roots, wired)
        }
    }
}

/*
 * Disjoint-set over string keys with path compression; unseen keys become singletons on lookup,
 * and join always makes the lexicographically smaller root the parent, so each root is its set's
 * smallest key.
 */
package at.melratec.rechenkern

class WBUnionFind {
    private val parents: MutableMap<String, String> = mutableMapOf()

    fun root(key: String): String {
        val parent = parents.getOrPut(key) { key }
        if (parent == key) return key
        val resolved = root(parent)
        parents[key] = resolved
        return resolved
    }

    fun join(a: String, b: String) {
        val ra = root(a)
        val rb = root(b)
        if (ra == rb) return
        if (ra < rb) parents[rb] = ra else parents[ra] = rb
    }
}

/*
 * Builds an in-memory search index over learning topics and answers ranked text queries. The
 * constructor flattens each topic into entries for the topic, its terms, each reading block as a
 * section, and each distinct formula in a block. Each entry keeps normalized title words and body
 * words. search runs the query through the same normalize, keeps entries whose words cover every
 * query term, scores them and sorts them. The companion turns a JSON catalog into topics and holds
 * normalize.
 */
package at.melratec.pro

import com.google.gson.JsonObject
import java.text.Normalizer

class LearningSearchIndex(topics: List<SearchTopic>, formulas: FormulaData) {
    data class SearchTerm(val id: String, val title: String, val body: String)
    data class SearchUnit(val id: String, val kind: String, val title: String, val blocks: List<ReadingBlock>)
    data class SearchTopic(
        val id: String,
        val title: String,
        val summary: String,
        val terms: List<SearchTerm>,
        val units: List<SearchUnit>,
    )

    enum class Kind(val label: String) {
        TOPIC("Thema"),
        SECTION("Abschnitt"),
        TERM("Begriff"),
        FORMULA("Formel"),
    }

    data class Entry(
        val id: String,
        val kind: Kind,
        val topicID: String,
        val topicTitle: String,
        val title: String,
        val excerpt: String,
        val unitID: String?,
        val sectionIndex: Int?,
        val termID: String?,
    )

    /**
     * title is the normalized title. titleWords only feed scoring. words (title, topic title and
     * body) decide whether an entry matches at all.
     */
    private data class Indexed(
        val entry: Entry,
        val title: String,
        val titleWords: Set<String>,
        val words: Set<String>,
    )

    /**
     * Filled only during init, so later changes to normalize take effect only for a newly built
     * index.
     */
    private val entries = ArrayList<Indexed>()

    init {
        fun add(entry: Entry, indexedBody: String) {
            val title = normalize(entry.title)
            // The topic title goes into every entry's words, so a query naming a topic matches all
            // of its terms, sections and formulas.
            entries += Indexed(entry, title, words(title), words(normalize(entry.title + " " + entry.topicTitle + " " + indexedBody)))
        }
        topics.forEach { topic ->
            add(Entry(topic.id, Kind.TOPIC, topic.id, topic.title, topic.title, topic.summary, null, null, null), topic.summary)
            topic.terms.forEach { term ->
                add(Entry("${topic.id}/term/${term.id}", Kind.TERM, topic.id, topic.title, term.title, prefix(term.body, 180), null, null, term.id), term.body)
            }
            topic.units.forEach { unit ->
                unit.blocks.forEachIndexed { index, block ->
                    val body = "${block.body} ${block.fact}"
                    val entryID = "${topic.id}/${unit.id}/$index"
                    // The unit ID and block index are stored so a section or formula hit can be
                    // traced back to its block.
                    add(Entry(entryID, Kind.SECTION, topic.id, topic.title, block.title, prefix(block.body, 180), unit.id, index, null), body)
                    // Each distinct formula of a section gets its own entry.
                    formulas.contentSegments(body).filterIsInstance<FormulaData.Segment.Formula>().map { it.source }.distinct().forEach { source ->
                        add(Entry("$entryID/formula/$source", Kind.FORMULA, topic.id, topic.title, source, block.title, unit.id, index, null), source)
                    }
                }
            }
        }
    }

    fun search(query: String, kind: Kind? = null, limit: Int = 40): List<Entry> {
        // Queries longer than 200 graphemes and non-positive limits return nothing. The limit is
        // further capped at 100 below.
        if (query.graphemes().size > 200 || limit <= 0) return emptyList()
        val normalizedQuery = normalize(query)
        val terms = words(normalizedQuery).toList()
        if (terms.isEmpty()) return emptyList()
        // A term matches a word exactly, or as a prefix once it has at least three graphemes.
        fun matches(term: String, words: Set<String>): Boolean =
            term in words || (term.graphemes().size >= 3 && words.any { word -> word.startsWith(term) })
        return entries.mapNotNull { item ->
            if (kind != null && item.entry.kind != kind) return@mapNotNull null
            // Every term must match, so adding terms can only narrow the results.
            if (!terms.all { term -> matches(term, item.words) }) return@mapNotNull null
            // Example: the query "ohm gesetz" against the section title "Ohmsches Gesetz"
            // ("ohmsches gesetz"). "ohm" prefixes "ohmsches" and "gesetz" matches exactly, giving
            // 2*12 = 24. The title does not start with the whole query, so nothing is added, and
            // the score is 24.
            val score = terms.count { term -> matches(term, item.titleWords) } * 12 +
                (if (item.title == normalizedQuery) 100 else if (item.title.startsWith(normalizedQuery)) 40 else 0) +
                (if (item.entry.kind == Kind.TOPIC) 8 else 0) +
                (if (item.entry.kind == Kind.FORMULA) 4 else 0)
            item.entry to score
        }.sortedWith { a, b -> if (a.second == b.second) a.first.id.compareTo(b.first.id) else b.second.compareTo(a.second) }
            .take(limit.coerceAtMost(100))
            .map { it.first }
    }

    companion object {
        /**
         * Keeps only topics whose ID is in available. A topic without content gets no terms, and
         * units without a reading object are skipped.
         */
        fun topics(catalog: JsonObject, available: Set<String>): List<SearchTopic> =
            catalog.objects("topics").filter { it.text("id") in available }.map { topic ->
                SearchTopic(
                    topic.text("id"), topic.text("title"), topic.text("summary"),
                    topic.objectOrNull("content")?.objects("terms")?.map { SearchTerm(it.text("id"), it.text("title"), it.text("body")) }.orEmpty(),
                    topic.objects("units").mapNotNull { unit ->
                        val reading = unit.objectOrNull("reading") ?: return@mapNotNull null
                        SearchUnit(unit.text("id"), unit.text("kind"), unit.text("title"), reading.objects("blocks").map {
                            ReadingBlock(it.text("title"), it.text("body"), it.text("fact"), it.text("scene"))
                        })
                    },
                )
            }

        /**
         * normalize emits words joined by single spaces without edge spaces. The empty check
         * avoids a set holding one empty word.
         */
        private fun words(normalized: String): Set<String> = if (normalized.isEmpty()) emptySet() else normalized.split(' ').toSet()
        /**
         * Cuts by graphemes() rather than by chars and joins them back.
         */
        private fun prefix(text: String, count: Int): String = text.graphemes().take(count).joinToString("")

        /**
         * Applied before lowercasing and mark removal. The padding splits symbols into their own
         * words, e.g. "5Ω" becomes "5 ohm ", which later yields "5 ohm".
         */
        private val symbols = listOf("\u03A9" to " ohm ", "\u03C9" to " omega ", "\u03C4" to " tau ", "\u03C0" to " pi ", "\u03C6" to " phi ", "\u03B7" to " eta ", "\u00B5" to " micro ", "\u03BC" to " micro ")
        private val ligatures = mapOf(0xFB00 to "ff", 0xFB01 to "fi", 0xFB02 to "fl", 0xFB03 to "ffi", 0xFB04 to "ffl", 0xFB05 to "st", 0xFB06 to "st")

        // Character.getType categories of letters and digits.
        private val alphanumeric = setOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)

        /**
         * The index and the query both pass through this, so any change alters matching on both
         * sides.
         */
        fun normalize(input: String): String {
            var value = Normalizer.normalize(input, Normalizer.Form.NFC)
            symbols.forEach { (k, v) -> value = value.replace(k, v) }
            val folded = StringBuilder()
            Normalizer.normalize(value, Normalizer.Form.NFD).codePoints().forEach { cp ->
                // Drop non-spacing marks (diacritics).
                if (Character.getType(cp) == Character.NON_SPACING_MARK.toInt()) return@forEach
                // Map fullwidth forms and the ideographic space to their ASCII counterparts.
                val full = if (cp in 0xFF01..0xFF5E) cp - 0xFEE0 else if (cp == 0x3000) ' '.code else cp
                val lower = Character.toLowerCase(full)
                ligatures[lower]?.let { folded.append(it); return@forEach }
                folded.appendCodePoint(lower)
            }
            // Recomposes what is left after marks were dropped, so the ß replacement and digraph
            // folding see composed text.
            value = Normalizer.normalize(folded, Normalizer.Form.NFC)
            value = value.replace("\u00DF", "ss")
            // Fold umlaut spellings so that "ae" and "a" match alike.
            listOf("ae" to "a", "oe" to "o", "ue" to "u").forEach { (k, v) -> value = value.replace(k, v) }
            val result = StringBuilder()
            val run = StringBuilder()
            // Runs of letters and digits become words, and every other code point separates them,
            // e.g. "U = R·I" becomes "u r i".
            value.codePoints().forEach { cp ->
                if (Character.getType(cp) in alphanumeric) run.appendCodePoint(cp)
                else if (run.isNotEmpty()) { if (result.isNotEmpty()) result.append(' '); result.append(run); run.setLength(0) }
            }
            // Flushes the final run, which has no trailing separator to trigger it.
            if (run.isNotEmpty()) { if (result.isNotEmpty()) result.append(' '); result.append(run) }
            return result.toString()
        }
    }
}

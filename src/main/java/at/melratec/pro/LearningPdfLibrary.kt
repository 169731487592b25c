/*
 * Filters the catalog's ordered topics down to those in the available list whose folded title
 * contains the folded query. fold decomposes to NFD, drops combining marks and lowercases, so the
 * query "schutz" matches the title "Schütz". A blank query keeps every available topic.
 */
package at.melratec.pro

import java.text.Normalizer
import java.util.Locale

/**
 * Library query helpers: catalog ordering of the available topics and
 * accent-insensitive German title search.
 */
internal object LearningPdfLibrary {
    fun topics(catalog: Catalog, available: List<Topic>, query: String): List<Topic> {
        val availableIds = available.mapTo(HashSet(available.size)) { it.id }
        val normalizedQuery = fold(query.trim())
        return catalog.orderedTopics.filter { topic ->
            topic.id in availableIds && (
                normalizedQuery.isEmpty() || fold(topic.title).contains(normalizedQuery)
            )
        }
    }

    fun fold(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.GERMAN)

    fun countLabel(count: Int): String = if (count == 1) "1 Thema" else "$count Themen"
}

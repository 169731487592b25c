/*
 * Turns a topic's reading units and its recap into PDF sections, and derives the export file
 * names. topic() throws EMPTY when no section has blocks. The size limits are enforced only when
 * checkSize is called, which throws TOO_LARGE.
 */
package at.melratec.pro

import kotlin.math.max

private const val MaxPdfReadingBlocks = 160
private const val MaxPdfCharacters = 200_000

/** Topic content to be exported as a PDF. */
internal data class LearningPdfRequest(
    val topicTitle: String,
    val isDraft: Boolean,
    val sections: List<LearningPdfSection>
) {
    val blockCount: Int get() = sections.sumOf { it.blocks.size }

    /** Total length of all block titles, bodies and facts. */
    val characterCount: Int
        get() = sections.sumOf { section ->
            section.blocks.sumOf { it.title.length + it.body.length + it.fact.length }
        }

    val filename: String get() = Companion.filename(topicTitle)

    /** One page per section, or one per block for scrolling sections. */
    val forcedPages: Int get() = sections.sumOf {
        // For example, a scrolling section with 3 blocks counts 3 pages, a scrolling one with no
        // blocks counts 1, and any non-scrolling section counts 1.
        if (it.scroll) max(1, it.blocks.size) else 1
    }

    @Throws(LearningPdfError::class)
    fun checkSize() {
        // Both limits are inclusive: exactly 160 blocks or 200,000 characters still pass.
        if (
            blockCount > MaxPdfReadingBlocks ||
            characterCount > MaxPdfCharacters
        ) throw LearningPdfError(LearningPdfError.Kind.TOO_LARGE)
    }

    companion object {
        @Throws(LearningPdfError::class)
        fun topic(topic: Topic): LearningPdfRequest {
            val sections = topic.readings.map { unit ->
                val block = topic.blocks.firstOrNull { it.unitID == unit.id }
                LearningPdfSection(
                    title = unit.title,
                    blocks = unit.blocks,
                    scroll = block?.stage.orEmpty().isNotEmpty(),
                    stage = block?.stage.orEmpty(),
                    mediaID = block?.mediaID.orEmpty()
                )
            } + listOfNotNull(topic.recap.takeIf { it.isNotEmpty() }?.let {
                // The recap is a single non-scrolling section.
                LearningPdfSection(topic.summaryTitle, it, false, "", "")
            })
            // This also throws for a topic with no readings and an empty recap, since the list is
            // then empty.
            if (sections.isEmpty() || sections.all { it.blocks.isEmpty() }) {
                throw LearningPdfError(LearningPdfError.Kind.EMPTY)
            }
            return LearningPdfRequest(topic.title, topic.draft, sections)
        }

        fun filename(title: String): String {
            // Runs of characters other than letters, digits and whitespace act as separators.
            // "Schütz & Relais" becomes "Schütz ", " Relais", which are joined into "Schütz
            // Relais".
            val stem = title.split(Regex("[^\\p{L}\\p{N}\\s]+"))
                .filter { it.isNotEmpty() }
                .joinToString(" ")
                .trim()
            // The 80-character cap applies to the stem only; the fixed prefix adds nine characters
            // on top.
            return "MelraTec-" + stem.ifEmpty { "Lernunterlage" }.take(80)
        }

        fun shareName(title: String): String {
            // "Schütz & Relais" becomes "MelraTec-Schuetz-Relais.pdf"; the 76-character cap
            // keeps names within 80 with ".pdf".
            val ascii = filename(title)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue")
                .replace("ß", "ss")
                .replace(Regex("\\s+"), "-")
                .replace(Regex("[^A-Za-z0-9._-]"), "")
                .trim('-', '.')
                .take(76)
            return (ascii.ifEmpty { "MelraTec-Lernunterlage" }) + ".pdf"
        }
    }
}

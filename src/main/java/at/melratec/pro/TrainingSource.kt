/*
 * Groups introduction texts, explanation lists and practice questions, all defaulting empty.
 */
package at.melratec.pro

data class TrainingSource(
    val introductions: Map<String, String> = emptyMap(),
    val explanations: Map<String, List<String>> = emptyMap(),
    val practices: List<PracticeQuestion> = emptyList()
)

/*
 * Plain immutable quiz question holding its answers, the correct answer's id, explanation, hint
 * and a string-keyed map named wrong.
 */
package at.melratec.pro

data class Question(
    val id: String,
    val title: String,
    val body: String,
    val answers: List<Answer>,
    val correctID: String,
    val explanation: String,
    val hint: String,
    val wrong: Map<String, String>,
    val explanationIDs: List<String> = emptyList(),
    val correctTitle: String = "",
)

package at.melratec.pro

import com.google.gson.JsonObject

/**
 * A drawn medium of a topic, referenced by a reading's or a guided workshop's mediaID. kind
 * "circuit" is the switch circuit (LearningCircuitDiagramView), open and closed; kind "icons" is a
 * row of MediaIcon kinds (thermometer, battery, sun, arrow, lightbulb).
 */
data class LearningMedium(
    val id: String,
    val kind: String,
    val title: String,
    val caption: String,
    val icons: List<String> = emptyList(),
)

fun learningMedia(content: JsonObject): List<LearningMedium> = content.objects("media").map {
    LearningMedium(it.text("id"), it.text("kind"), it.text("title"), it.text("caption"), it.strings("icons"))
}

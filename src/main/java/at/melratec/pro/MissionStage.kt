/*
 * The four mission stages in order. The neighbour properties are null at either end, and of clamps
 * any index, so 7 gives REVEAL and −1 gives TOPIC.
 */
package at.melratec.pro

enum class MissionStage(val eyebrow: String, val action: String) {
    TOPIC("Zuerst verstehen", "Zum Werkstattfall"),
    PREPARATION("Deine Vorbereitung", "Bildvergleich öffnen"),
    COMPARISON("Deine Vorhersage", "Erklärung ansehen"),
    REVEAL("Die Erklärung", "Mission beenden");

    val next: MissionStage? get() = entries.getOrNull(ordinal + 1)
    val previous: MissionStage? get() = entries.getOrNull(ordinal - 1)

    companion object {
        fun of(index: Int) = entries[index.coerceIn(0, entries.lastIndex)]
    }
}

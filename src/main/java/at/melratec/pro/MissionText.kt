/*
 * German text for the workshop-mission screens, kept in one object. Fixed labels are compile-time
 * constants, and the three-step guide is an ordered list. Two small formatters build card text
 * from a chapter number or a topic title.
 */
package at.melratec.pro

internal object MissionText {
    const val HEADER = "Werkstatt · Mission"
    const val TODAY_EYEBROW = "Werkstatt-Mission"
    const val TODAY_SUBTITLE = "Vorhersagen, dann ausprobieren"
    const val SUMMARY_LINK = "Zu den Werkstatt-Missionen"
    const val SOLUTION = "So lässt sich der Strompfad erklären"
    const val CHECK = "Prüfe deinen Denkweg"
    const val TOPIC_NOTE = "Lies die passenden Erklärungen und starte danach den Werkstattfall."
    const val NOTE = "Die Fragen sind Denkanstöße. Der Bildvergleich wird nicht automatisch bewertet."
    const val MODEL = "Unser Lernmodell"
    const val EXPLANATIONS = "Passende Erklärungen"
    const val HINT = "Hinweis anzeigen"
    const val CLOSE = "Mission schließen"
    /**
     * Each step string carries its own number prefix, so reordering the list without editing the
     * text would show the numbers out of order.
     */
    val STEPS = listOf(
        "1 · Sage die Wirkung voraus.",
        "2 · Vergleiche die Schalterkontakte.",
        "3 · Begründe den Strompfad."
    )

    fun cardEyebrow(chapter: Int) = "Mission · Kapitel $chapter"
    fun cardSource(topicTitle: String) = "aus „$topicTitle“"
}

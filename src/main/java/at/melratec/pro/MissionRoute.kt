/*
 * Joins topic and workshop IDs with '/' and splits them apart again in resolve; a failed lookup on
 * either part yields null.
 */
package at.melratec.pro

object MissionRoute {
    fun id(topic: Topic, workshop: GuidedWorkshop): String = "${topic.id}/${workshop.id}"

    fun resolve(catalog: Catalog, id: String): Pair<Topic, GuidedWorkshop>? {
        val topic = catalog.byID[id.substringBefore('/')] ?: return null
        val workshop = topic.workshops.firstOrNull { it.id == id.substringAfter('/', "") } ?: return null
        return topic to workshop
    }

    /** Erster Lesetext des Themas als kurzer Missionseinstieg. */
    fun introduction(topic: Topic): ReadingBlock? = topic.readings.firstOrNull()?.blocks?.firstOrNull()
}

/*
 * Holds the learner's country, level and field, each of which valid checks against a fixed list of
 * choices.
 */
package at.melratec.pro

data class LearnerProfile(
    val country: String = "AT",
    val level: String = "Lehrling",
    val field: String = "Elektrotechnik",
) {
    companion object {
        val countries = linkedMapOf("AT" to "Österreich", "DE" to "Deutschland")
        val levels = listOf("Lehrling", "Geselle")
        val fields = listOf("Elektrotechnik", "Elektronik", "Beides")
    }
    /**
     * getValue throws for a country outside countries, so call valid first.
     */
    val countryTitle: String get() = countries.getValue(country)
    fun valid(): Boolean = country in countries && level in levels && field in fields
}

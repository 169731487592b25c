/*
 * Names a question by topic, signature and unit; id joins signature and unit, and valid checks
 * their formats.
 */
package at.melratec.pro

data class TrainingQuestion(
    val topicID: String,
    val signature: String,
    val unitID: String,
) {
    val id: String get() = "$signature/$unitID"

    fun valid(): Boolean =
        contentID.matches(topicID) &&
            contentID.matches(unitID) &&
            hex64.matches(signature)
}

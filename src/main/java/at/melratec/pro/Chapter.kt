package at.melratec.pro

/** A chapter of the learning path: its stops in order, its goals and the topic IDs it builds on. */
data class Chapter(
    val id: String,
    val title: String,
    val stops: List<Stop>,
    val goals: List<String>,
    val prerequisites: List<String>
)

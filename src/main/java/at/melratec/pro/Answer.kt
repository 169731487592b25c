package at.melratec.pro

/** One choice of a question. */
data class Answer(val id: String, val text: String)

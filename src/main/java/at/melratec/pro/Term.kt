package at.melratec.pro

/** A glossary term of a topic. */
data class Term(val title: String, val body: String)

package at.melratec.pro

/** Parse failure carrying its [kind] as the message. */
class MathParseException(val kind: String) : Exception(kind)

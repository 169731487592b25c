package at.melratec.pro

/** Gegebene Antwort einer Trainingsfrage und ob sie richtig war. */
data class TrainingAnswer(val answerID: String, val correct: Boolean)

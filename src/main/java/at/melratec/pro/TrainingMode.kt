/*
 * Lists the three training modes, each with a German title.
 */
package at.melratec.pro

enum class TrainingMode(val title: String) { weaknesses("Schwächen üben"), due("Heute wiederholen"), exam("Gemischte Übungsprüfung") }

/*
 * Lists the two kinds of analysis a caller can choose from: dc and transient.
 */
package at.melratec.rechenkern

enum class WBAnalysisKind { dc, transient }

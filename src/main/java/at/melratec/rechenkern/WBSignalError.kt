/*
 * Runtime exception whose message is always the fixed text unresolvedTime.
 */
package at.melratec.rechenkern

class WBSignalError : RuntimeException("unresolvedTime")

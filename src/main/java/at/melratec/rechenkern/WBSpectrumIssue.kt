/*
 * Unchecked exception whose message is always `insufficientResolution`.
 */
package at.melratec.rechenkern

class WBSpectrumIssue : RuntimeException("insufficientResolution")

/*
 * Throws a WBScopeAcquisitionIssue with the given code whenever the condition is false.
 */
package at.melratec.rechenkern

fun acquisitionCheck(
    condition: Boolean,
    code: WBScopeAcquisitionIssue.Code
) {
    if (!condition) throw WBScopeAcquisitionIssue(code)
}

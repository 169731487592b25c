/*
 * Throws a WBScopeIssue with the given code when the condition does not hold.
 */
package at.melratec.rechenkern

fun scopeCheck(condition: Boolean, code: WBScopeIssue.Code) {
    if (!condition) throw WBScopeIssue(code)
}

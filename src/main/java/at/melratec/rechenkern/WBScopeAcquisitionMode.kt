/*
 * Lists the acquisition modes; the configuration defaults to single.
 */
package at.melratec.rechenkern

enum class WBScopeAcquisitionMode {
    normal,
    auto,
    single
}

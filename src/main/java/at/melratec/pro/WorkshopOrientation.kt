/*
 * Maps route kinds to orientation requests: only "editor" and "circuit" follow user rotation, all
 * others lock to portrait; a square size counts as portrait.
 */
package at.melratec.pro

import android.content.pm.ActivityInfo

object WorkshopOrientation {
    private val rotatable = setOf("editor", "circuit")
    fun allowsLandscape(routeKind: String): Boolean = routeKind in rotatable
    fun requested(routeKind: String): Int =
        if (allowsLandscape(routeKind)) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

    fun landscape(widthDp: Int, heightDp: Int): Boolean = widthDp > heightDp
}

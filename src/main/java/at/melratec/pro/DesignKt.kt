@file:JvmName("DesignKt")

package at.melratec.pro

/**
 * Forces full opacity. 0x2359E8 becomes 0xFF2359E8, and any alpha bits already in hex are
 * overridden.
 */
fun color(hex: Int) = 0xFF000000.toInt() or hex

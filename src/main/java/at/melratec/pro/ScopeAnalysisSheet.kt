package at.melratec.pro

/**
 * Canvas background picks one fixed colour each for dark and light designs.
 */
private fun Design.canvasColor() = color(if (dark) 0x0e131c else 0xfbfcfe)

/*
 * Environmental quantities, each with a permitted value range.
 */
package at.melratec.rechenkern

enum class WBEnvironmentalQuantity {
  motion, illuminance, temperature, level;

  val range: ClosedFloatingPointRange<Double> get() = when (this) {
    motion -> 0.0..1.0
    illuminance -> 0.0..200_000.0
    temperature -> -100.0..500.0
    level -> 0.0..100.0
  }

  fun validate(value: Double) {
    // Motion further requires exactly 0.0 or 1.0, so 0.5 fails despite lying in range; NaN fails
    // isFinite.
    wbCheck(value.isFinite() && value in range && (this != motion || value == 0.0 || value == 1.0),
      "invalidParameter", name)
  }
}

/*
 * Clamps a value into [min, max]; when min exceeds max, the result is min.
 */
package math

object MpMath {
    fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(max, value))
}

package geom

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * add, sub, mul, normalized and rotate give new vectors; normalize and limit change this one.
 */
class Vector2(var x: Float, var y: Float) {
    constructor(value: Float) : this(value, value)

    fun add(v: Vector2): Vector2 = Vector2(x + v.x, y + v.y)

    fun sub(v: Vector2): Vector2 = Vector2(x - v.x, y - v.y)

    fun mul(s: Float): Vector2 = Vector2(x * s, y * s)

    fun dot(v: Vector2): Float = x * v.x + y * v.y

    fun length(): Float = sqrt(x * x + y * y)

    fun normalized(): Vector2 {
        val length = length()
        return if (length > 0f) mul(1f / length) else Vector2(0f)
    }

    fun normalize() {
        val length = length()
        if (length > 0f) {
            x /= length
            y /= length
        }
    }

    fun limit(max: Float) {
        val length = length()
        if (length > max) {
            x *= max / length
            y *= max / length
        }
    }

    /**
     * Angle to the x axis in radians, 0..PI/2 whichever way the vector points.
     */
    fun angle(): Float = atan2(abs(y), abs(x))

    fun rotate(degrees: Float): Vector2 {
        val radians = Math.toRadians(degrees.toDouble())
        val c = cos(radians).toFloat()
        val s = sin(radians).toFloat()
        return Vector2(x * c - y * s, x * s + y * c)
    }
}

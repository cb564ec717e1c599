package geom

import kotlin.math.sqrt

class Vector3(var x: Float, var y: Float, var z: Float) {
    constructor(value: Float) : this(value, value, value)

    /**
     * A copy of x and z; assign it back to change this vector.
     */
    var xz: Vector2
        get() = Vector2(x, z)
        set(value) {
            x = value.x
            z = value.y
        }

    fun add(v: Vector3): Vector3 = Vector3(x + v.x, y + v.y, z + v.z)

    fun mul(s: Float): Vector3 = Vector3(x * s, y * s, z * s)

    fun length(): Float = sqrt(x * x + y * y + z * z)
}

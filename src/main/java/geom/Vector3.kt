package geom

import kotlin.math.sqrt

class Vector3(var x: Float, var y: Float, var z: Float) {
    constructor(value: Float) : this(value, value, value)

    /**
     * A live view of x and z: changing it changes this vector.
     */
    var xz: Vector2
        get() = object : Vector2(x, z) {
            override var x: Float
                get() = this@Vector3.x
                set(value) { this@Vector3.x = value }
            override var y: Float
                get() = this@Vector3.z
                set(value) { this@Vector3.z = value }
        }
        set(value) {
            x = value.x
            z = value.y
        }

    fun add(v: Vector3): Vector3 = Vector3(x + v.x, y + v.y, z + v.z)

    fun mul(s: Float): Vector3 = Vector3(x * s, y * s, z * s)

    fun length(): Float = sqrt(x * x + y * y + z * z)
}

/*
 * Holds an actor's content, name, speed vx, world position, facing and draw-order flag as plain
 * fields, with setters that store values without checks.
 */
package rs.lib.mp.gl.actor

import util.DirectionUtil

open class Actor(val content: Any?) {
    var name: String? = null
    var vx: Float = 0f
    private var worldX = 0f
    private var worldY = 0f
    private var worldZ = 0f
    /**
     * Starts as LEFT. DirectionUtil.sign reads any value other than RIGHT as left (-1).
     */
    private var direction = DirectionUtil.LEFT
    private var zOrderUpdateEnabled = false

    fun getWorldX(): Float = worldX

    fun setWorldX(value: Float) {
        worldX = value
    }

    fun getWorldY(): Float = worldY

    fun setWorldY(value: Float) {
        worldY = value
    }

    fun getWorldZ(): Float = worldZ

    fun setWorldZ(value: Float) {
        worldZ = value
    }

    fun getDirection(): Int = direction

    fun setDirection(value: Int) {
        direction = value
    }

    /**
     * Whether the actor's draw order follows its world z.
     */
    fun isZOrderUpdateEnabled(): Boolean = zOrderUpdateEnabled

    fun setZOrderUpdateEnabled(value: Boolean) {
        zOrderUpdateEnabled = value
    }
}

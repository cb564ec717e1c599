package yo.lib.mp.gl.landscape.core

import geom.Vector2
import geom.Vector3

/**
 * A perspective camera over the ground (world y = 0, y grows downward): it stands at x = 0, z = 0,
 * [cameraHeight] above the ground, and looks along z. Screen x is [centerX] straight ahead, screen
 * y is [horizonY] at the horizon.
 */
class Projector(
    val focalLength: Float,
    val cameraHeight: Float,
    val centerX: Float,
    val horizonY: Float,
) {
    fun project(p: Vector3): Vector2 =
        Vector2(centerX + focalLength * p.x / p.z, horizonY + focalLength * (p.y + cameraHeight) / p.z)

    /**
     * World z of the ground point seen at [screenY].
     */
    fun findWorldZ(screenY: Float): Float = focalLength * cameraHeight / (screenY - horizonY)

    fun findWorldX(screenX: Float, z: Float): Float = (screenX - centerX) * z / focalLength

    fun findWorldY(screenY: Float, z: Float): Float = (screenY - horizonY) * z / focalLength - cameraHeight

    /**
     * Screen pixels a world unit at depth [z].
     */
    fun findScale(z: Float): Float = focalLength / z
}

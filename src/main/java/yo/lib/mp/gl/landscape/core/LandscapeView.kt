/*
 * Ties a landscape to the projector and renderer used with it.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.gl.Renderer

class LandscapeView(val landscape: Landscape, val projector: Projector, private val renderer: Renderer) {
    fun getRenderer(): Renderer = renderer
}

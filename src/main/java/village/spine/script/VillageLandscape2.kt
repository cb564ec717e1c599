/*
 * A landscape that carries its own layer of actors.
 */
package village.spine.script

import yo.lib.mp.gl.landscape.core.ActorsView
import yo.lib.mp.gl.landscape.core.Landscape

class VillageLandscape2 : Landscape() {
    val actorsView = ActorsView()
}

package yo.lib.mp.gl.landscape.core

import rs.lib.mp.gl.actor.Container

/**
 * The landscape's layer of actors.
 */
class ActorsView {
    val container = Container()
}

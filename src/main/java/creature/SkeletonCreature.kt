package creature

import body.SpineBodyController
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * An actor drawn by a spine skeleton, living in a landscape.
 */
class SkeletonCreature(val landscapeView: LandscapeView, spineObject: SpineObject) : Actor(spineObject) {
    private val bodyController = SpineBodyController(spineObject)

    fun getBodyController(): SpineBodyController = bodyController
}

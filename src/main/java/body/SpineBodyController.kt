/*
 * Holds one spine object and returns it to callers on request.
 */
package body

import rs.lib.mp.spine.SpineObject

class SpineBodyController(private val spineObject: SpineObject) {
    fun getSpineObject(): SpineObject = spineObject
}

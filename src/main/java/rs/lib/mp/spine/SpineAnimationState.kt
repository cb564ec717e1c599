/*
 * Wraps a spine AnimationState and looks each clip up by name in the skeleton data before passing
 * it on.
 */
package rs.lib.mp.spine

import com.esotericsoftware.spine.AnimationState
import com.esotericsoftware.spine.SkeletonData

/**
 * The animation state of a [SpineObject]; a clip that the skeleton lacks gives a null entry.
 */
class SpineAnimationState(private val state: AnimationState, private val data: SkeletonData) {
    fun hasAnimation(name: String): Boolean = data.findAnimation(name) != null

    fun setAnimation(trackId: Int, name: String, loop: Boolean): SpineTrackEntry {
        // With an unknown name the track keeps what it was playing, and the returned wrapper reads
        // as 0, false or null while its setters do nothing.
        val animation = data.findAnimation(name) ?: return SpineTrackEntry(this, null)
        return SpineTrackEntry(this, state.setAnimation(trackId, animation, loop))
    }

    fun addAnimation(trackId: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val animation = data.findAnimation(name) ?: return SpineTrackEntry(this, null)
        // The delay goes to spine unchanged; SpineObject passes 0 to queue a clip straight after
        // the current one.
        return SpineTrackEntry(this, state.addAnimation(trackId, animation, loop, delay))
    }

    fun setEmptyAnimation(trackId: Int, mixDuration: Float) {
        state.setEmptyAnimation(trackId, mixDuration)
    }

    /**
     * Null when the track has nothing current; each call wraps spine's entry in a new
     * SpineTrackEntry.
     */
    fun getCurrent(trackId: Int): SpineTrackEntry? = state.getCurrent(trackId)?.let { SpineTrackEntry(this, it) }
}

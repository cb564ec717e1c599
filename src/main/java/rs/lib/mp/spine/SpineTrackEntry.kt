/*
 * Wraps one spine TrackEntry, which may be absent, so callers can read timing and set mixing,
 * speed and a listener without null checks. For an absent entry, reads give 0, false or null and
 * writes do nothing. setListener turns spine's listener, which has one method per callback, into
 * single onEvent calls that carry a numeric type.
 */
package rs.lib.mp.spine

import com.esotericsoftware.spine.AnimationState.AnimationStateListener
import com.esotericsoftware.spine.AnimationState.TrackEntry
import com.esotericsoftware.spine.Event

/**
 * A clip playing or queued on a track; null when the clip was not found.
 */
class SpineTrackEntry(private val state: SpineAnimationState, private val entry: TrackEntry?) {
    val isNull: Boolean
        get() = entry == null

    fun isComplete(): Boolean = entry?.isComplete ?: false

    /**
     * Length of the clip's played range; for example, a range from 0 to 0.5 gives 0.5 seconds.
     */
    fun getTrackDuration(): Float = entry?.let { it.animationEnd - it.animationStart } ?: 0f

    fun getTrackTime(): Float = entry?.trackTime ?: 0f

    fun getAnimationName(): String? = entry?.animation?.name

    fun setMixDuration(duration: Float) {
        entry?.mixDuration = duration
    }

    fun setTimeScale(scale: Float) {
        entry?.timeScale = scale
    }

    fun setListener(listener: SpineAnimationStateListener) {
        // Replaces any earlier listener on the entry; callbacks report this wrapper and its state,
        // not spine's own entry.
        entry?.listener = object : AnimationStateListener {
            override fun start(entry: TrackEntry) = notify(0, entry.animation.name)
            override fun interrupt(entry: TrackEntry) = notify(1, entry.animation.name)
            override fun end(entry: TrackEntry) = notify(2, entry.animation.name)
            override fun complete(entry: TrackEntry) = notify(3, entry.animation.name)
            override fun dispose(entry: TrackEntry) = notify(4, entry.animation.name)
            override fun event(entry: TrackEntry, event: Event) = notify(5, event.data.name)

            private fun notify(type: Int, name: String) {
                listener.onEvent(state, type, this@SpineTrackEntry, name)
            }
        }
    }
}

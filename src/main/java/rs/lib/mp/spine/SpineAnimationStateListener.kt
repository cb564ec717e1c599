package rs.lib.mp.spine

import rs.lib.mp.gl.Renderer

/**
 * Receives a track entry's events. Types: start 0, interrupt 1, end 2, complete 3, dispose 4,
 * event 5; [onEvent]'s name is the event's for type 5, else the animation's.
 */
abstract class SpineAnimationStateListener(val renderer: Renderer) {
    abstract fun onEvent(state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, name: String)
}

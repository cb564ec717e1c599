package rs.lib.mp.gl.actor

/**
 * A script that drives an actor: the host calls start() once, then tick() every frame until it
 * finishes.
 */
abstract class ActorScript(val actor: Actor) {
    var isFinished: Boolean = false
        private set
    private var isStarted = false

    fun start() {
        isStarted = true
        doStart()
    }

    fun tick(deltaMs: Long) {
        if (isStarted && !isFinished) doTick(deltaMs)
    }

    fun finish() {
        isFinished = true
    }

    protected open fun doStart() {
    }

    protected abstract fun doTick(deltaMs: Long)
}

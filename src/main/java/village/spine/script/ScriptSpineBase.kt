/*
 * Runs a spine-animated actor through a queue of (mode, argument) commands held in route, with
 * each mode choosing an animation and a per-tick behaviour. applyState enters a mode.
 * MODE_THINKING pops the next command, and calls planRoute first when the queue is empty. doTick
 * counts down pauses, detects arrival at route-graph nodes and pushes the actor with forces that
 * integrateForce turns into velocity, vertical settling and a step along the iso projection.
 * Skeletons of other actors can be attached to slots at once, or recorded by name and attached on
 * a later tick once that actor appears in the container.
 */
package village.spine.script

import creature.SkeletonCreature
import geom.Vector2
import geom.Vector3
import math.MpMath
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.Debug
import util.DirectionUtil
import core.Logger
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.random.Random

/**
 * Base class for spine actors driven by a script of commands.
 *
 * Runs the commands and manages routing.
 */
abstract class ScriptSpineBase(skeletonCreature: SkeletonCreature) : ActorScript(skeletonCreature) {
    protected val landscapeView: LandscapeView = skeletonCreature.landscapeView
    /**
     * Casts the landscape to VillageLandscape2, so this script fails on construction for any other
     * landscape type.
     */
    protected val container = (landscapeView.landscape as VillageLandscape2).actorsView.container
    protected val spine: SpineObject = actor.content as SpineObject
    /**
     * Keyed by actor name. An entry whose obj is null is still pending, and attachPendingSkeletons
     * retries it on every tick.
     */
    private val attachments = HashMap<String, Attachment>()
    /**
     * Throws on construction when the landscape has no route graph.
     */
    protected val graph = checkNotNull(landscapeView.landscape.routeGraph)

    /**
     * Animation command argument. Meaning depends on specific command.
     */
    protected var cmdArg: Int = 0

    /**
     * Current command. first=mode (see MODE_*), second=command arg (node for moves, pause in ms for IDLE)
     */
    protected lateinit var currentCmd: Pair<Int, Int>

    /**
     * Radius limit of a random move offset.
     */
    protected var randomOffsetRadius: Float = 0.0f

    /**
     * Logging happens only when both this flag and Debug.enabled are true.
     */
    protected var debug: Boolean = false

    /**
     * Set once in doStart. It reports whether "walk/turn" exists, and turnTowardNode only plays a
     * turn when this is true.
     */
    private var hasTurnAnim: Boolean = false
    /**
     * Set once in doStart. When true, playWalkAnimation picks heading-specific walk animations.
     */
    private var hasDirectionalAnims: Boolean = false
    /**
     * Added to the vertical force once by the next integrateForce call, then reset to zero.
     */
    private var pendingLift: Float = 0.0f
    /**
     * True only while a fallback walk animation (walk_normal, walk_flip or the bare moveMode name)
     * is playing. While it is false and the actor does not face its target, MODE_MOVE pushes along
     * x only.
     */
    private var walkAnimActive: Boolean = false
    /**
     * Countdown for MODE_IDLE and MODE_DELAY. doTick reduces it, and returns to MODE_THINKING at
     * zero or below.
     */
    protected var remainingMs: Long = 0

    protected open val baseScale: Float = 1.0f

    /**
     * Current mode, one of the MODE_* values below
     */
    var mode: Int = MODE_THINKING
        protected set

    /**
     * FIFO of commands. first is a MODE_* value and second its argument. nextRouteStep always
     * consumes the front entry.
     */
    protected val route: MutableList<Pair<Int, Int>> = mutableListOf()
    /**
     * Position at the start of the current move, relative to origin. doTick measures progress from
     * this point toward the target.
     */
    protected var currentPos = Vector2(0f)
    protected val walkSpeed: Float = 1f
    protected open var moveMode: String = "walk"
    /**
     * Added to the target node position for move commands. MODE_MOVE resets it, while
     * MODE_MOVE_X_OFFSET keeps the value set earlier by MODE_SET_X_OFFSET.
     */
    protected var offset = Vector2(0f)
        private set
    protected val origin = Vector2(0f)
    protected var direction = DirectionUtil.LEFT
    protected var facingMode: Int = 1 // 0: actor faces opposite to direction, 1: actor faces direction, other: unchanged
    /**
     * x and z are horizontal velocity. y is vertical velocity, which integrateForce settles toward
     * worldY 0.
     */
    protected var velocity = Vector3(0f)

    /**
     * Assigned by startWalk and startRunning from the subclass speed getters.
     */
    protected open var speed: Float = 100f

    private val walkBaseSpeed = 100f
    private val runBaseSpeed = 200f
    /**
     * Horizontal speed limit. Any value of about 1 or less disables the limit.
     */
    protected var velocityCap = 50f
    /**
     * Together with maxAccel, this is interpolated by iso heading to scale each step in
     * integrateForce.
     */
    protected var minAccel = 35f
    protected var maxAccel = 20f
    protected open val moveDrag: Float = 2f
    /**
     * One slot per spine track, indexes 0 to 3, holding the entry last started through
     * playTrackAnimation.
     */
    protected val trackEntries = arrayOfNulls<SpineTrackEntry>(4)
    /**
     * "" marks a track with no animation set through this class. playTrackAnimation then mixes in
     * from an empty animation.
     */
    protected val trackNames = Array(4) { "" }

    /**
     * Called when the route is empty. If it queues nothing, the actor stays in MODE_THINKING with
     * no tick behaviour.
     */
    abstract fun planRoute()
    protected abstract fun getBaseWalkSpeed(): Float
    protected abstract fun getRunSpeed(): Float

    /**
     * Looks each pending name up in the container. Names that are not found, or that are not
     * SkeletonCreature, are skipped and retried next tick. Storing obj after attaching keeps an
     * attachment from being attached twice.
     */
    private fun attachPendingSkeletons() {
        for ((name, a) in attachments) {
            if (a.obj != null) continue

            val creature = container.getChildByNameOrNull(name) as? SkeletonCreature ?: continue
            val child = creature.getBodyController().getSpineObject()

            spine.attachSkeletonToSlot(
                a.slot,
                a.bone,
                a.scale,
                a.angBias,
                a.sx,
                a.sy,
                a.x,
                a.y,
                a.mixDuration,
                child
            )
            a.obj = child
        }
    }

    protected open fun playTrackAnimation(
        trackId: Int,
        name: String,
        loop: Boolean = true,
        done: Boolean = false,
    ): SpineTrackEntry? {
        // Reuses the current entry when the name matches and done is false, and either the entry
        // is unfinished or loop is true. A null entry counts only when loop is true. Example:
        // replaying the same looping walk keeps its entry, but a finished one-shot "walk/start" is
        // restarted.
        if ((name == trackNames[trackId]) && (!done) && ((trackEntries[trackId]?.isComplete() == false) || loop)) {
            return trackEntries[trackId]
        }
        var entry: SpineTrackEntry
        // An empty side track first gets an empty animation, and the new one is queued after it,
        // so the new one mixes in rather than popping.
        if (trackId > 0 && trackNames[trackId] == "") {
            spine.state.setEmptyAnimation(trackId, 0f)
            entry = spine.state.addAnimation(trackId, name, loop, 0f)
        } else {
            entry = spine.setAnimation(trackId, name, loop, done)
        }
        // A missing animation clears the slot, so the next call on this track is not treated as a
        // reuse.
        if (entry.isNull) {
            trackNames[trackId] = ""
            trackEntries[trackId] = null
            if (Debug.enabled && this.debug) Logger.warning("===${actor.name}: No such animation \"$name\" track:$trackId")
            return null
        } else {
            // Mix duration is looked up with the previous name before trackNames is overwritten
            // below. Swapping the order would always pass the new name twice.
            val mixTime = getMixDuration(trackNames[trackId], name)
            val speed = baseScale * getTrackTimeScale(trackId, name)
            entry.setMixDuration(mixTime)
            entry.setTimeScale(speed)
            // Zero-time update so the new pose shows on this frame.
            spine.update(0f)
            if (Debug.enabled && this.debug) {
                val dur = entry.getTrackDuration()
                Logger.info(
                    "===  ${actor.name}: tr$trackId: \"${trackNames[trackId]}\" > \"$name\" mix=$mixTime loop=$loop speed=$speed dur=$dur"
                )
                if (name == trackNames[trackId]) {
                    Logger.info("===  ${actor.name}: condition to reuse: ${!(done)} && (${!entry.isComplete()} || $loop)")
                }
            }
            trackNames[trackId] = name
            trackEntries[trackId] = entry
        }
        return entry
    }

    protected open fun getTrackTimeScale(trackId: Int, name: String): Float {
        // Only walk animations on track 0 get the walkSpeed multiplier. playTrackAnimation
        // multiplies the result by baseScale.
        return if (name.startsWith("walk/") && trackId == 0) {
            walkSpeed
        } else 1f
    }

    /**
     * Returns no mixing by default. name1 is "" when the track was empty.
     */
    protected open fun getMixDuration(name1: String, name2: String): Float {
        return 0f
    }

    fun worldToIso(posWS: Vector2): Vector2 {
        // Places the world (x, z) point on the ground plane y = 0 before projecting.
        return landscapeView.projector.project(Vector3(posWS.x, 0f, posWS.y))
    }

    fun isoToWorld(posIS: Vector2): Vector3 {
        // Finds depth from the iso y first, because both world x and world y are derived at that
        // depth. The depth goes into the z component.
        val h = landscapeView.projector.findWorldZ(posIS.y)
        return Vector3(
            landscapeView.projector.findWorldX(posIS.x, h), landscapeView.projector.findWorldY(posIS.y, h), h
        )
    }

    protected fun applyDirection() {
        // Any facingMode other than 0 or 1 leaves the actor's direction untouched.
        when (facingMode) {
            0 -> actor.setDirection(DirectionUtil.flip(direction))
            1 -> actor.setDirection(direction)
        }
    }

    /**
     * Hook called on arrival at a move target, before MODE_THINKING pulls the next command.
     */
    protected open fun onArrived(node: Int) {

    }

    /** Movement speed of the animation playing on track 0. */
    protected open fun getCurrentMoveSpeed(): Float {
        // Reads the live track 0 entry from the spine state, not trackNames, so queued animations
        // count once they become current.
        val entry = spine.state.getCurrent(0) ?: return 0f
        val name = entry.getAnimationName() ?: return 0f
        // Turn animations give zero speed, so the actor does not drift while turning.
        if (name.contains("/turn")) return 0f
        return when {
            name.startsWith("walk") -> getBaseWalkSpeed() * walkSpeed
            name.startsWith("run") -> getRunSpeed()
            else -> 0f
        }
    }

    /**
     * Maps the planar (x, y) force to world (x, 0, z).
     */
    protected fun applyPlanarForce(force: Vector2, drag: Float, dt: Float) {
        integrateForce(Vector3(force.x, 0f, force.y), drag, dt)
    }

    /**
     * Integrates the velocity from the given force with drag, applies the vertical motion
     * and moves the actor along the iso projection.
     */
    protected fun integrateForce(force: Vector3, drag: Float, dt: Float) {
        // Works relative to origin, which is added back when the new position is written.
        val cur = Vector2(actor.getWorldX(), actor.getWorldZ()).sub(origin)
        // A constant +100 on y, plus any pending lift, acts as a pull toward worldY 0, where the
        // actor is clamped below.
        val originForce = Vector3(0f, pendingLift + 100f, 0f)
        pendingLift = 0f

        val avgForce = force.add(originForce)
        // The position step uses the average of this old velocity and the updated one. Example of
        // the drag below: with drag 2 and dt 0.05, horizontal velocity is scaled by exp(-0.1),
        // about 0.905.
        val oldVel = velocity
        this.velocity = velocity.add(avgForce.mul(dt))

        // horizontal drag: v = v0 * exp(-drag * dt)
        this.velocity.xz = this.velocity.xz.mul(Math.exp(-(dt * drag).toDouble()).toFloat())

        if (velocityCap > 1.0001f) {
            this.velocity.xz = this.velocity.xz.apply { limit(velocityCap) }
        }

        val vel = (oldVel.add(this.velocity)).mul(0.5f)

        val dy = vel.y * dt
        actor.setWorldY(actor.getWorldY() + dy)
        // worldY 0 is the ground. Zeroing both velocities there stops the downward pull from
        // building up while standing.
        if (actor.getWorldY() >= 0f) {
            actor.setWorldY(0f)
            this.velocity.y = 0f
            vel.y = 0f
        }

        // No horizontal move when speed is negligible or x is beyond 10000.
        if (vel.xz.length() <= 1.0E-6f || cur.x > 10000.0) {
            return
        }

        // This world-space step only supplies the heading in iso space. The real step length is
        // derived from accel below.
        val ds = vel.xz.mul(dt)
        val pos = cur.add(ds)

        val curIso = worldToIso(cur)
        val posIso = worldToIso(pos)
        val isoV = posIso.sub(curIso)
        if (isoV.length() <= 1.0E-6f) {
            return
        }

        isoV.normalize()

        // Maps the iso heading angle to 0..1 per quarter turn, and the clamp caps it at 0.5.
        // Example: angle 0 gives 35, and angle π/4 or more gives 35 + (20 - 35) * 0.5 = 27.5,
        // before the depth scale, speed and baseScale factors.
        val dir = isoV.angle() * 2f / PI.toFloat()
        val ctrl = MpMath.clamp(dir, 0f, 0.5f)
        val accel = (minAccel + (maxAccel - minAccel) * ctrl) * landscapeView.projector
            .findScale(cur.y) * vel.length() * baseScale

        val nextIso = curIso.add(isoV.mul(dt).mul(accel))

        // Converts the iso step back to world space and restores origin. Only x and z are written,
        // and y was handled above.
        val nextPos = isoToWorld(nextIso).xz.add(origin)

        actor.setWorldX(nextPos.x)
        actor.setWorldZ(nextPos.y)

        // Throws IllegalStateException if the projection produced a non-finite position.
        check(!actor.getWorldX().isInfinite() && !actor.getWorldX().isNaN())
        check(!actor.getWorldZ().isInfinite() && !actor.getWorldZ().isNaN())
    }

    /**
     * Detects the turn and directional animations once here. MODE_THINKING then pulls the first
     * command immediately.
     */
    override fun doStart() {
        super.doStart()

        spine.setPlaying(true)
        actor.vx = 0f
        actor.setZOrderUpdateEnabled(true)
        this.hasTurnAnim = this.spine.state.hasAnimation("walk/turn")
        this.hasDirectionalAnims =
            spine.state.hasAnimation("walk/45") || spine.state.hasAnimation("walk/from_45")
        applyState(MODE_THINKING)
    }

    protected open fun getTransitionAnimation(name1: String, name2: String): String? {
        // Pairs the diagonal "walk/from_45" with the straight walk animations through "walk/45_0"
        // or "walk/0_45". Every other pair gets null. Callers play the returned name only when the
        // skeleton has it.
        when (name1) {
            "walk/from_45" -> {
                when (name2) {
                    "walk/start", "walk/stop", "walk/turn", "walk/default" -> return "walk/45_0"
                }
            }

            "walk/start", "walk/stop", "walk/turn", "walk/default" -> {
                return if (name2 == "walk/from_45") "walk/0_45" else null
            }
        }

        return null
    }

    override fun doTick(deltaMs: Long) {
        // Pending attachments are resolved before any mode logic runs this tick.
        attachPendingSkeletons()
        val dt = 0.001f * deltaMs
        when (mode) {
            // Integrating zero force lets leftover velocity decay while idling. The countdown
            // takes at most 50 ms per tick, so a 2000 ms pause with 100 ms frames lasts 40 ticks,
            // about 4 s.
            MODE_IDLE -> {
                integrateForce(Vector3(0f), moveDrag, dt)
                remainingMs -= Math.min(50L, deltaMs)
                if (remainingMs <= 0L) applyState(MODE_THINKING)
            }
            // No force is integrated here, so the actor's position does not change during the
            // delay.
            MODE_DELAY -> {
                remainingMs -= Math.min(50L, deltaMs)
                if (remainingMs <= 0L) applyState(MODE_THINKING)
            }
            MODE_MOVE, MODE_MOVE_RANDOM_OFFSET, MODE_MOVE_X_OFFSET -> {
                val pos = getWorldPos()
                val targetIso = graph.getNode(currentCmd.second).position
                val targetPos = targetIso.add(offset)
                val vecIso = targetPos.sub(currentPos)
                // Projects progress from the move start onto the start-to-target vector. Example:
                // start (0,0), target (10,0) and position (10.5,3) give share 1.05, which counts
                // as arrived. The length test catches a zero-length segment, where share is not a
                // number.
                val share = vecIso.dot(pos.sub(currentPos)) / vecIso.dot(vecIso)
                if (share >= 1.0f || vecIso.length() < 1.0E-6f) {
                    onArrived(currentCmd.second)
                    applyState(MODE_THINKING)
                } else if (!isFacingTarget() && !this.walkAnimActive) {
                    // Pushes along x only, with magnitude from the current move animation, while
                    // the actor does not face the target and no fallback walk animation is active.
                    val force = Math.signum(targetPos.x - pos.x) * getCurrentMoveSpeed()
                    applyPlanarForce(Vector2(-force, 0f), this.moveDrag, dt)
                } else {
                    // Full force toward the target at the current animation's move speed.
                    val force = targetPos.sub(pos).normalized().mul(getCurrentMoveSpeed())
                    applyPlanarForce(force, this.moveDrag, dt)
                }
            }
            MODE_START_WALK, MODE_STOP_WALK -> {
                val sign = DirectionUtil.sign(direction)
                val speed = getCurrentMoveSpeed()
                // A stronger drag of 4 brakes the actor when the current animation gives no move
                // speed.
                val drag = if (speed > 0f) this.moveDrag else 4f
                applyPlanarForce(Vector2(sign * speed, 0f), drag, dt)
                // Returns to MODE_THINKING only once the non-looping start or stop animation
                // completes.
                if (this.trackEntries[0]?.isComplete() == true) applyState(MODE_THINKING)
            }
        }
    }

    private fun isFacingTarget(): Boolean {
        // Compares the actor's direction with what applyDirection would set. Any facingMode other
        // than 0 or 1 always counts as facing.
        return when (facingMode) {
            0 -> {
                actor.getDirection() == DirectionUtil.flip(direction)
            }
            1 -> actor.getDirection() == direction
            else -> true
        }
    }

    private fun applyMoveCommand(cmd: Pair<Int, Int>, prevMode: Int) {
        // Restores the mode from before MODE_THINKING, so applyState records that mode, not
        // THINKING, as the previous one.
        mode = prevMode
        applyState(cmd.first, cmd.second)
    }

    /**
     * Values without a name are printed as numbers.
     */
    open fun getModeName(mode: Int): String = when (mode) {
        MODE_IDLE -> "IDLE"
        MODE_MOVE -> "MOVE"
        MODE_DELAY -> "DELAY"
        MODE_START_WALK -> "START_WALK"
        MODE_STOP_WALK -> "STOP_WALK"
        MODE_SET_MODE_WALK -> "SET_MODE_WALK"
        MODE_SET_MODE_RUN -> "SET_MODE_RUN"
        MODE_SET_X_OFFSET -> "SET_X_OFFSET"
        MODE_MOVE_X_OFFSET -> "MOVE_X_OFFSET"
        MODE_END -> "END"
        MODE_MOVE_RANDOM_OFFSET -> "MOVE_RANDOM_OFFSET"
        MODE_THINKING -> "THINKING"
        else -> mode.toString()
    }

    private fun nextRouteStep(prevMode: Int) {
        // If planRoute still leaves the queue empty, mode stays MODE_THINKING, for which doTick
        // does nothing.
        if (route.isEmpty()) {
            planRoute()
            if (route.isEmpty()) return
        }
        this.currentCmd = this.route[0]
        this.route.removeFirst()
        applyMoveCommand(currentCmd, prevMode)
    }

    private fun playWalkAnimation(delta: Vector2) {
        // delta is in iso space. With directional animations, a heading below 10° keeps
        // "/default", below 60° picks "/45" or "/from_45" depending on fromLeft, and otherwise
        // "/90" or "/from_90". A missing directional animation falls back to "/default".
        var name = moveMode + "/default"
        if (hasDirectionalAnims) {
            val heading = delta.normalized()
            val fromLeft = heading.y > -0.1f
            val deg = heading.angle() * 57.29578f
            val directional = when {
                fromLeft && deg < 10f -> name
                fromLeft && deg < 60f -> moveMode + "/45"
                fromLeft -> moveMode + "/90"
                deg < 10f -> name
                deg < 60f -> moveMode + "/from_45"
                else -> moveMode + "/from_90"
            }
            if (spine.getState().hasAnimation(directional)) {
                if (directional != name) name = directional
            } else if (Debug.enabled && this.debug) {
                Logger.warning("===  ${actor.name}: can't find : \"$directional\". Animation can look weird")
            }
        }
        // Fallback order: the chosen animation, then walk_normal or walk_flip by direction, then
        // the bare moveMode name, and a warning if none exists. The sided animations skip
        // applyDirection.
        if (spine.getState().hasAnimation(name)) {
            val transitionAnimation = this.getTransitionAnimation(this.trackNames[0], name)
            // The transition plays once, then the walk is queued with done set.
            if (transitionAnimation != null && this.spine.getState().hasAnimation(transitionAnimation)) {
                this.playTrackAnimation(0, transitionAnimation, false, false)
                this.playTrackAnimation(0, name, true, true)
            } else {
                this.playTrackAnimation(0, name, true, false)
            }
            applyDirection()
            walkAnimActive = false
        } else {
            val sidedName = if (direction == DirectionUtil.LEFT) "walk_normal" else "walk_flip"
            if (spine.getState().hasAnimation(sidedName)) {
                playTrackAnimation(0, sidedName)
                walkAnimActive = true
            } else {
                if (spine.getState().hasAnimation(moveMode)) {
                    playTrackAnimation(0, moveMode)
                    applyDirection()
                    walkAnimActive = true
                } else {
                    Logger.warning("ScriptSpineBase.setState() Can't find animation for walk (actor=${actor.name} moveMode=$moveMode)")
                }
            }
        }
    }

    private fun turnTowardNode(node: Int) {
        spine.setAlpha(1f)
        // Snapshots the move start that doTick uses to measure progress.
        currentPos = getWorldPos()
        val targetIso = this.graph.getNode(node).position
        val targetPos = targetIso.add(this.offset)
        val delta = vectorBetween(currentPos, targetPos)
        // The direction is RIGHT when the target lies to the right in iso space and LEFT otherwise.
        val dir = if (delta.x > 0f) DirectionUtil.RIGHT else DirectionUtil.LEFT
        // Direction is updated before the turn plays, so the later applyDirection uses the new
        // side.
        if (this.hasTurnAnim && direction != dir) {
            direction = dir
            // Uses the moveMode turn name, while hasTurnAnim only checked "walk/turn". When this
            // name is missing, the walk starts at once.
            val turnAnimation = moveMode + "/turn"
            val turnInterpAnimation = this.getTransitionAnimation(this.trackNames[0], turnAnimation)
            if (spine.getState().hasAnimation(turnAnimation)) {
                val entry = when {
                    turnInterpAnimation == null || !this.spine.getState().hasAnimation(turnInterpAnimation) ->
                        this.playTrackAnimation(0, turnAnimation, false, false)
                    else -> {
                        this.playTrackAnimation(0, turnInterpAnimation, false, false)
                        this.playTrackAnimation(0, turnAnimation, false, true)
                    }
                }
                if (entry != null) {
                    // The listener sits on the last entry started, which is the turn itself when a
                    // transition precedes it. It starts the walk with the captured delta on event
                    // type 3.
                    entry.setListener(object : SpineAnimationStateListener(this.landscapeView.getRenderer()) {
                        override fun onEvent(
                            state: SpineAnimationState,
                            eventType: Int,
                            entry: SpineTrackEntry,
                            name: String
                        ) {
                            if (eventType == 3) playWalkAnimation(delta)
                        }
                    })
                }
            } else {
                playWalkAnimation(delta)
            }
            return
        }
        direction = dir
        playWalkAnimation(delta)
    }

    protected fun vectorBetween(srcWS: Vector2, dstWS: Vector2): Vector2 {
        // Difference of the two points after projection to iso space.
        return worldToIso(dstWS).sub(worldToIso(srcWS))
    }

    protected open fun applyState(mode: Int, arg: Int = 0) {
        // mode and cmdArg are set before dispatch. The SET_* modes finish at once and recurse into
        // MODE_THINKING, so a run of setup commands is consumed in one call.
        val prevMode = this.mode
        this.mode = mode
        this.cmdArg = arg
        when (mode) {
            MODE_THINKING -> {
                nextRouteStep(prevMode)
            }
            MODE_SET_MODE_WALK -> {
                spine.setAlpha(1f)
                startWalk()
                applyState(MODE_THINKING)
            }
            MODE_SET_MODE_RUN -> {
                spine.setAlpha(1f)
                startRunning()
                applyState(MODE_THINKING)
            }
            MODE_MOVE -> {
                offset = Vector2(0f)
                turnTowardNode(arg)
            }
            MODE_MOVE_X_OFFSET -> {
                turnTowardNode(arg)
            }
            MODE_MOVE_RANDOM_OFFSET -> {
                // Example: with a radius of 20 and a draw of 0.5, r is 10.
                val angle = Random.nextFloat() * 360.0f
                val r = Random.nextFloat() * this.randomOffsetRadius
                // Gives a random point within randomOffsetRadius around the node, at an angle in
                // 0..360.
                offset = Vector2(r, 0f).rotate(angle)
                turnTowardNode(arg)
            }
            MODE_SET_X_OFFSET -> {
                offset = Vector2(arg.toFloat(), 0f)
                applyState(MODE_THINKING)
            }
            MODE_IDLE -> {
                spine.setAlpha(1f)
                // The countdown is set even when no idle animation is found.
                remainingMs = arg.toLong()
                // The first existing name wins. return skips the warning below.
                for (name in listOf(
                    "${moveMode}/idle",
                    "idle/default",
                    "idle",
                )) {
                    if (spine.getState().hasAnimation(name)) {
                        val transitionAnimation = this.getTransitionAnimation(this.trackNames[0], name)
                        if (transitionAnimation != null && this.spine.getState().hasAnimation(transitionAnimation)) {
                            this.playTrackAnimation(0, transitionAnimation, false, false)
                            this.playTrackAnimation(0, name, true, true)
                        } else {
                            this.playTrackAnimation(0, name, true, false)
                        }
                        return
                    }
                }
                Logger.warning("ScriptSpineBase.setState() Can't find animation for idle")
            }
            MODE_DELAY -> {
                remainingMs = arg.toLong()
            }
            MODE_END -> {
                finish()
            }
            MODE_START_WALK -> {
                // doTick returns to MODE_THINKING when this one-shot entry completes.
                playTrackAnimation(0, "${moveMode}/start", false)
            }
            MODE_STOP_WALK -> {
                // Tries "/stop" before "/end".
                for (name in listOf("${moveMode}/stop", "${moveMode}/end")) {
                    if (spine.getState().hasAnimation(name)) {
                        val transitionAnimation = this.getTransitionAnimation(this.trackNames[0], name)
                        if (transitionAnimation != null && this.spine.getState().hasAnimation(transitionAnimation)) {
                            this.playTrackAnimation(0, transitionAnimation, false, false)
                            this.playTrackAnimation(0, name, false, true)
                        } else {
                            this.playTrackAnimation(0, name, false, true)
                        }
                        return
                    }
                }
                Logger.warning("ScriptSpineBase.setState() Can't find animation to stop walking")
            }
        }
    }

    protected fun setEmptyTrack(trackId: Int, mixTime: Float = 0f) {
        // Clears only the name. The stale entry cannot be reused because the names no longer
        // match, and the next play on this track takes the empty-track path.
        spine.state.setEmptyAnimation(trackId, mixTime)
        trackNames[trackId] = ""
        if (Debug.enabled && this.debug) Logger.info("===  ${actor.name}: tr$trackId: ----- mix=$mixTime")
    }

    /**
     * Track time divided by duration for track 0, or 0 when nothing plays. A zero duration yields
     * a non-finite result.
     */
    @Suppress("unused")
    fun getAnimationProgress(): Float {
        val trackEntry = spine.state.getCurrent(0) ?: return 0f
        val duration = trackEntry.getTrackDuration()
        val time = trackEntry.getTrackTime()
        return time / duration
    }

    /**
     * moveMode prefixes the animation names chosen afterwards.
     */
    protected fun startWalk() {
        moveMode = "walk"
        speed = getBaseWalkSpeed()
    }

    protected fun startRunning() {
        moveMode = "run"
        speed = getRunSpeed()
    }

    /**
     * Returns the node count including the start, so an empty result queues nothing and returns 0.
     */
    @Suppress("SameParameterValue")
    protected fun addRouteBetween(currentNode: Int, newNode: Int): Int {
        val nodes = graph.findRoute(currentNode, newNode)
        // Index 0 is the start node and is skipped. Each later node becomes a MODE_MOVE command.
        // For nodes [5,7,9], moves to 7 and 9 are queued and 3 is returned.
        for (i in 1 until nodes.size) {
            route.add(Pair(MODE_MOVE, nodes[i]))
        }
        if (Debug.enabled && this.debug) {
            Logger.info("===${actor.name}.addRouteToNode($currentNode,$newNode) size:${nodes.size}")
            for (i in 1 until nodes.size) Logger.info("===    $i) ${nodes[i]}")
        }
        return nodes.size
    }

    /**
     * Only records the attachment. It is attached on a later tick, once an actor with this name is
     * in the container. The record replaces any earlier one under the same name.
     */
    fun addAttachmentByName(
        slot: String,
        bone: String,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        actorName: String
    ) {
        this.attachments.put(actorName, Attachment(slot, bone, scale, angBias, sx, sy, x, y, mixDuration, null))
    }

    /**
     * Attaches at once. Throws if the actor is not a SkeletonCreature. The actor parameter shadows
     * the script's own actor.
     */
    fun addAttachmentFromActor(
        slot: String,
        bone: String,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        actor: Actor
    ) {
        val name = actor.name as String
        val creature = checkNotNull(actor as? SkeletonCreature)
        val obj = creature.getBodyController().getSpineObject()
        spine.attachSkeletonToSlot(slot, bone, scale, angBias, sx, sy, x, y, mixDuration, obj)
        attachments.put(name, Attachment(slot, bone, scale, angBias, sx, sy, x, y, mixDuration, obj))
    }

    /**
     * The slot and the name are used independently, so they must refer to the same attachment.
     */
    fun removeAttachment(actorName: String, slot: String) {
        spine.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    /**
     * Routes from the current position. Like addRouteBetween, it skips the first entry and returns
     * the full count.
     */
    protected fun addRouteToNode2(node: Int): Int {
        val nodes = graph.findRouteFrom(getWorldPos(), node)
        val fromIndex = 1
        for (i in fromIndex until nodes.size) {
            route.add(Pair(MODE_MOVE, nodes[i]))
        }
        if (Debug.enabled && this.debug) {
            Logger.info("===${actor.name}.addRouteToNode($node) size:${nodes.size}")
            for (i in fromIndex until nodes.size) Logger.info("===    $i) ${nodes[i]}")
        }
        return nodes.size
    }

    protected fun getWorldPos(): Vector2 = Vector2(actor.getWorldX(), actor.getWorldZ()).sub(origin)

    /**
     * True only for plain MODE_MOVE, not the offset move modes.
     */
    fun isRunning(): Boolean = mode == MODE_MOVE && moveMode == "run"

    /**
     * Skeleton attached to a slot of the spine object.
     */
    data class Attachment(
        val slot: String,
        val bone: String,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        var obj: SpineObject?,
    )

    /**
     * Commands in route carry these values as first. MODE_THINKING is both the starting mode and
     * the mode that pulls the next command.
     */
    companion object {
        const val MODE_IDLE: Int = 2
        const val MODE_MOVE: Int = 1
        const val MODE_DELAY: Int = 4
        const val MODE_START_WALK: Int = 6
        const val MODE_STOP_WALK: Int = 7
        const val MODE_SET_MODE_WALK: Int = 8
        const val MODE_SET_MODE_RUN: Int = 9
        const val MODE_SET_X_OFFSET: Int = 12
        const val MODE_MOVE_X_OFFSET: Int = 11
        const val MODE_END: Int = 5
        const val MODE_MOVE_RANDOM_OFFSET: Int = 10
        const val MODE_THINKING: Int = 3
    }
}

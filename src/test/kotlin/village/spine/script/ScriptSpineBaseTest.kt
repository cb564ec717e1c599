/*
 * Drives a small ScriptSpineBase subclass through fixed command plans on a three-node route graph
 * and checks the modes entered, the nodes reached, where the creature stops and which clip plays.
 * Creatures get a minimal skeleton whose clips are empty animations named by each test. The Script
 * class turns every move command into routed legs when planRoute is called, and records each mode
 * and arrival as the base class reports them. run() advances the script and its spine by one 16 ms
 * frame at a time until a condition holds or the frame cap is hit. Separate tests cover the
 * graph's shortest-path search and what a missing clip name gives.
 */
package village.spine.script

import com.badlogic.gdx.utils.Array as GdxArray
import com.esotericsoftware.spine.Animation
import com.esotericsoftware.spine.BoneData
import com.esotericsoftware.spine.SkeletonData
import com.esotericsoftware.spine.SlotData
import com.esotericsoftware.spine.attachments.SkeletonAttachment
import creature.SkeletonCreature
import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.Renderer
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.Projector
import yo.lib.mp.gl.landscape.core.RouteGraph

@RunWith(RobolectricTestRunner::class)
class ScriptSpineBaseTest {
    /**
     * Node 0 to 1 runs along x at z 1500 and node 1 to 2 runs along z, so any route from node 0 to
     * node 2 turns once at node 1.
     */
    private val graph = RouteGraph().apply {
        addNode(Vector2(0f, 1500f))
        addNode(Vector2(2000f, 1500f))
        addNode(Vector2(2000f, 3000f))
        addEdge(0, 1)
        addEdge(1, 2)
    }
    private val landscape = VillageLandscape2().apply { routeGraph = graph }
    private val view = LandscapeView(landscape, Projector(800f, 1000f, 0f, 0f), Renderer())

    /**
     * Each clip is an animation with no timelines lasting 0.5 s; the creature starts at world z
     * 1500, the z of nodes 0 and 1.
     */
    private fun creature(name: String, vararg clips: String): SkeletonCreature {
        val data = SkeletonData()
        val root = BoneData(0, "root", null)
        data.bones.add(root)
        data.slots.add(SlotData(0, "hand", root))
        for (clip in clips) data.animations.add(Animation(clip, GdxArray(), 0.5f))
        return SkeletonCreature(view, SpineObject(data)).apply {
            this.name = name
            setWorldZ(1500f)
        }
    }

    /**
     * Plays [plan] once from node 0; its MODE_MOVE commands are routed over the graph from the node before.
     */
    private class Script(creature: SkeletonCreature, private val plan: List<Pair<Int, Int>>) : ScriptSpineBase(creature) {
        val arrived = ArrayList<Int>()
        val arrivedAt = ArrayList<Vector2>()
        val modes = ArrayList<String>()
        /**
         * Keeps a repeated planRoute call from adding the whole plan to the route a second time.
         */
        private var planned = false

        init {
            // Read by the random-offset move; the offset test allows up to 300 around node 2 for
            // it.
            randomOffsetRadius = 200f
        }

        override fun planRoute() {
            if (planned) return
            planned = true
            // Non-move commands go into the route unchanged, while each MODE_MOVE becomes
            // addRouteBetween from the previous move's target, starting at node 0; for moves the
            // second value is a node index.
            var node = 0
            for (cmd in plan) {
                if (cmd.first != MODE_MOVE) {
                    route.add(cmd)
                    continue
                }
                addRouteBetween(node, cmd.second)
                node = cmd.second
            }
        }

        override fun applyState(mode: Int, arg: Int) {
            // Recorded before the base class applies the mode, so the list holds modes in the
            // order they were entered.
            modes.add(getModeName(mode))
            super.applyState(mode, arg)
        }

        override fun getBaseWalkSpeed() = 100f
        override fun getRunSpeed() = 200f
        override fun onArrived(node: Int) {
            arrived.add(node)
            arrivedAt.add(getWorldPos())
        }

        /**
         * Name of the clip on track 0, or null when that track is empty.
         */
        fun clip(): String? = spine.state.getCurrent(0)?.getAnimationName()
        /**
         * Speed in the ground plane, from the x and z parts of the velocity only.
         */
        fun speed(): Float = velocity.xz.length()
    }

    /**
     * Compares the i-th recorded arrival position with the node's position plus the offset; the
     * default radius of 100 allows for where the creature stops short of or past the node.
     */
    private fun Script.isNear(i: Int, node: Int, offset: Vector2 = Vector2(0f), radius: Float = 100f) =
        arrivedAt[i].sub(graph.getNode(node).position.add(offset)).length() < radius

    /**
     * Each frame checks the condition first, then ticks the script 16 ms and the spine 0.016 s, so
     * frames is only a cap; by default the loop stops once the script has finished.
     */
    private fun run(script: Script, frames: Int, until: () -> Boolean = { script.isFinished }) {
        repeat(frames) {
            if (until()) return
            script.tick(16)
            script.spine().update(0.016f)
        }
    }

    private fun Script.spine() = actor.content as SpineObject

    @Test
    fun walksTheRouteStopsIdlesAndEnds() {
        val walker = creature("walker", "walk/default", "walk/start", "walk/stop", "idle")
        val script = Script(walker, listOf(
            Pair(ScriptSpineBase.MODE_START_WALK, 0),
            Pair(ScriptSpineBase.MODE_MOVE, 2),
            Pair(ScriptSpineBase.MODE_STOP_WALK, 0),
            Pair(ScriptSpineBase.MODE_IDLE, 300),
            Pair(ScriptSpineBase.MODE_DELAY, 200),
            Pair(ScriptSpineBase.MODE_END, 0),
        ))
        script.start()
        run(script, 2000)

        assertTrue(script.isFinished)
        assertEquals(listOf(1, 2), script.arrived)
        // THINKING sits between every two commands, and the single move to node 2 shows as two
        // MOVE entries because planRoute split it into the legs 0 to 1 and 1 to 2.
        assertEquals(listOf("THINKING", "START_WALK", "THINKING", "MOVE", "THINKING", "MOVE", "THINKING", "STOP_WALK",
            "THINKING", "IDLE", "THINKING", "DELAY", "THINKING", "END"), script.modes)
        assertTrue(script.isNear(0, 1) && script.isNear(1, 2))
    }

    @Test
    fun turnClipPlaysBeforeWalking() {
        val walker = creature("walker", "walk/default", "walk/turn")
        val script = Script(walker, listOf(Pair(ScriptSpineBase.MODE_MOVE, 1)))
        script.start()
        run(script, 20)
        // After 20 frames, 320 ms, the 0.5 s turn clip is still playing and x has not left 0;
        // direction changes from 1 to 2 only once walking begins.
        assertEquals("walk/turn", script.clip())
        assertEquals(0f, walker.getWorldX(), 0f)
        assertEquals(1, walker.getDirection())

        run(script, 20)
        assertEquals("walk/default", script.clip())
        assertEquals(2, walker.getDirection())
        assertTrue(walker.getWorldX() > 0f)
    }

    @Test
    fun runModeRunsWhileMoving() {
        val script = Script(creature("runner", "walk/default", "run/default"), listOf(
            Pair(ScriptSpineBase.MODE_SET_MODE_RUN, 0),
            Pair(ScriptSpineBase.MODE_MOVE, 1),
        ))
        script.start()
        // Run mode is in effect straight after start, before any tick, with the run clip already
        // on track 0.
        assertTrue(script.isRunning())
        assertEquals("run/default", script.clip())
        var top = 0f
        // The condition samples the speed each frame before the tick and keeps the highest value
        // seen.
        run(script, 200) { top = maxOf(top, script.speed()); script.isFinished }
        assertEquals(listOf(1), script.arrived)
        assertEquals(50f, top, 0.01f) // the cap, below run speed 200 over drag 2
        // Run mode is off again once the script has finished.
        assertFalse(script.isRunning())
    }

    @Test
    fun offsetsMoveBesideTheNode() {
        val script = Script(creature("walker", "walk/default"), listOf(
            Pair(ScriptSpineBase.MODE_SET_X_OFFSET, 300),
            Pair(ScriptSpineBase.MODE_MOVE_X_OFFSET, 1),
            Pair(ScriptSpineBase.MODE_MOVE_RANDOM_OFFSET, 2),
            Pair(ScriptSpineBase.MODE_MOVE, 1),
        ))
        script.start()
        run(script, 1000)
        // The three arrivals match the three moves: node 1 shifted 300 on x, node 2 with a random
        // offset, then node 1 with no offset, so the x offset applies to one move only.
        assertEquals(listOf(1, 2, 1), script.arrived)
        assertTrue(script.isNear(0, 1, Vector2(300f, 0f)))
        assertTrue(script.isNear(1, 2, radius = 300f))
        assertTrue(script.isNear(2, 1))
    }

    @Test
    fun diagonalMoveTakesTheDirectionalClipThroughItsTransition() {
        val script = Script(creature("walker", "walk/default", "walk/from_45", "walk/0_45"), listOf(
            Pair(ScriptSpineBase.MODE_MOVE, 2),
        ))
        script.start()
        // Stops at the first arrival, node 1, the corner of the route to node 2, while the 0_45
        // clip plays; 40 more frames reach the from_45 clip.
        run(script, 200) { script.arrived.isNotEmpty() }
        assertEquals(listOf(1), script.arrived)
        assertEquals("walk/0_45", script.clip())
        run(script, 40)
        assertEquals("walk/from_45", script.clip())
    }

    @Test
    fun attachmentsLandOnTheSlot() {
        val script = Script(creature("walker", "walk/default"), emptyList())
        val slot = script.spine().skeleton.findSlot("hand")
        script.start()
        // No actor named hat exists yet, so the next tick leaves the slot empty.
        script.addAttachmentByName("hand", "root", 1f, 0f, 1f, 1f, 0f, 0f, 0f, "hat")
        script.tick(16)
        assertNull(slot.attachment)

        val hat = creature("hat")
        // Once a creature named hat is in the actors container, the next tick puts its skeleton on
        // the slot, and later ticks keep the same attachment object.
        landscape.actorsView.container.addChild(hat)
        script.tick(16)
        val attachment = slot.attachment as SkeletonAttachment
        assertSame(hat.getBodyController().getSpineObject().skeleton, attachment.skeleton)
        script.tick(16)
        assertSame(attachment, slot.attachment)

        // Removal shows on the next tick, while addAttachmentFromActor takes the actor directly
        // and fills the slot with no tick in between.
        script.removeAttachment("hat", "hand")
        script.tick(16)
        assertNull(slot.attachment)

        script.addAttachmentFromActor("hand", "root", 1f, 0f, 1f, 1f, 0f, 0f, 0f, hat)
        assertSame(hat.getBodyController().getSpineObject().skeleton, (slot.attachment as SkeletonAttachment).skeleton)
    }

    @Test
    fun routeGraphTakesTheShortestPathFromTheNearestNode() {
        val g = RouteGraph()
        for ((x, z) in listOf(0f to 0f, 100f to 0f, 200f to 0f, 300f to 0f, 150f to 1000f)) g.addNode(Vector2(x, z))
        g.addEdge(0, 1)
        g.addEdge(1, 2)
        g.addEdge(2, 3)
        g.addEdge(0, 4)
        g.addEdge(4, 3)
        assertEquals(listOf(0, 1, 2, 3), g.findRoute(0, 3))
        assertEquals(listOf(3, 2), g.findRoute(3, 2))
        // (140, 900) is about 100 from node 4 and over 900 from every other node, so the route
        // starts at node 4 and takes its edge to node 3.
        assertEquals(listOf(4, 3), g.findRouteFrom(Vector2(140f, 900f), 3))
    }

    @Test
    fun missingClipGivesANullEntry() {
        val spine = creature("walker", "walk/default").getBodyController().getSpineObject()
        // A clip name that is not in the skeleton data gives an entry whose isNull is true from
        // both setAnimation and addAnimation, and leaves track 0 empty.
        assertTrue(spine.setAnimation(0, "walk/nope", true, false).isNull)
        assertTrue(spine.state.addAnimation(0, "walk/nope", true, 0f).isNull)
        assertNull(spine.state.getCurrent(0))
    }
}

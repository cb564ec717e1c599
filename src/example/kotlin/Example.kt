/*
 * Runs, as a Robolectric test, a tour of the app's pieces. It prints the device report for a
 * fragment inside a built activity, decodes a PNG into a texture and a bitmap, and builds and
 * deletes a small directory tree through VirtualFile. It then drives a spine creature over a
 * three-node route graph with a Walker script. Each frame ticks the script and then the skeleton
 * by 16 ms, and prints a line when the script's mode changes. The loop stops when the script
 * finishes or the frame budget runs out.
 */
import android.app.Activity
import app.info.AndroidWindow
import app.info.DeviceInfoReporter
import androidx.fragment.app.Fragment
import com.badlogic.gdx.utils.Array as GdxArray
import com.esotericsoftware.spine.Animation
import com.esotericsoftware.spine.BoneData
import com.esotericsoftware.spine.SkeletonData
import core.AppContextHolder
import creature.SkeletonCreature
import geom.Vector2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.android.bitmap.AndroidTexture
import rs.lib.mp.RsError
import rs.lib.mp.file.VirtualFile
import rs.lib.mp.gl.Renderer
import rs.lib.mp.spine.SpineObject
import village.spine.script.ScriptSpineBase
import village.spine.script.VillageLandscape2
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.Projector
import yo.lib.mp.gl.landscape.core.RouteGraph
import java.io.File

/**
 * Does the host app's part: -Dexample.png=FILE reads another PNG, -Dexample.frames=N ticks the
 * script for at most N frames of 16 ms.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /** Walks to the next node of the graph and idles there; ends at the last node. */
    class Walker(creature: SkeletonCreature, private val lastNode: Int) : ScriptSpineBase(creature) {
        /**
         * Index of the node the walker is at or heading for; each routing call to planRoute moves
         * it on by one.
         */
        private var node = 0

        /**
         * Each call either queues MODE_END at lastNode, or routes one edge forward and queues a
         * MODE_IDLE entry of 500. With lastNode 2 the calls plan 0 to 1, then 1 to 2, then the
         * end.
         */
        override fun planRoute() {
            if (node == lastNode) {
                route.add(Pair(MODE_END, 0))
                return
            }
            addRouteBetween(node, node + 1)
            node++
            route.add(Pair(MODE_IDLE, 500))
        }

        override fun getBaseWalkSpeed() = 100f
        override fun getRunSpeed() = 200f

        /**
         * Prints the actor's world x and z, cut to whole units, on each arrival.
         */
        override fun onArrived(node: Int) {
            println("  reached node $node at (${actor.getWorldX().toInt()}, ${actor.getWorldZ().toInt()})")
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // AppContextHolder.getContext throws IllegalStateException until this is set, and the
        // device report's profile, feature and settings lookups go through it.
        AppContextHolder.setContext(app)

        // The fragment must sit in a started activity, because AndroidWindow.context calls
        // requireActivity, which throws for a detached fragment.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fragment = Fragment()
        activity.fragmentManager.beginTransaction().add(fragment, "info").commitNow()
        val reporter = DeviceInfoReporter(AndroidWindow(fragment))
        print(reporter.describeScreen())
        println("flags=\"${reporter.describeFlags()}\"")

        val file = VirtualFile(System.getProperty("example.png") ?: "assets://square.png")
        val texture = AndroidTexture()
        // Reads the whole stream into memory and asks for 4 components (RGBA); a null stream
        // throws here through the !!.
        texture.loadFromFileData(file.openInputStream()!!.use { it.readBytes() }, 4)
        // toBitmap can return null, for example for a grey or disposed texture, so the print uses
        // safe calls.
        val bitmap = texture.toBitmap()
        println("$file: ${texture.width}x${texture.height}, components=${texture.components}, bitmap=${bitmap?.width}x${bitmap?.height}")

        val tree = File(app.cacheDir, "tree")
        // Creates tree/a/b in one call by joining both levels with the platform separator in the
        // name part.
        VirtualFile(tree.path, "a${VirtualFile.separator}b").makeDirs()
        File(tree, "a/b/leaf.txt").writeText("leaf")
        File(tree, "top.txt").writeText("top")
        // Names are sorted so the printed list does not depend on listing order.
        println("tree lists: ${VirtualFile(tree.path).listAll()!!.map { it.name2 }.sorted()}")
        // The tree still holds files at this point, so the pair shows whether delete2 removes a
        // directory that is not empty.
        println("tree deleted: ${VirtualFile(tree.path).delete2()}, remains: ${VirtualFile(tree.path).exists2()}")
        println(RsError("example", "a sample error", "details of it"))

        val graph = RouteGraph()
        // Nodes at (x, z) = (0, 1500), (2000, 1500) and (2000, 3000), linked as a chain 0-1-2 with
        // edge lengths 2000 and 1500.
        for ((x, z) in listOf(0f to 1500f, 2000f to 1500f, 2000f to 3000f)) graph.addNode(Vector2(x, z))
        graph.addEdge(0, 1)
        graph.addEdge(1, 2)
        val landscape = VillageLandscape2().apply { routeGraph = graph }
        // Focal length 800, camera height 1000, and both centre x and horizon y at 0.
        val view = LandscapeView(landscape, Projector(800f, 1000f, 0f, 0f), Renderer())
        val data = SkeletonData()
        data.bones.add(BoneData(0, "root", null))
        // One root bone and three empty 0.5 s clips, so that SpineAnimationState finds these names
        // instead of giving null entries.
        for (clip in listOf("walk/default", "walk/turn", "idle")) data.animations.add(Animation(clip, GdxArray(), 0.5f))
        val spine = SpineObject(data)
        val creature = SkeletonCreature(view, spine).apply {
            name = "walker"
            // With x left at 0, the walker starts exactly on node 0.
            setWorldZ(1500f)
        }
        landscape.actorsView.container.addChild(creature)

        // lastNode 2 makes the walker end at the third node.
        val script = Walker(creature, 2)
        script.start()
        // Holds the last printed mode, so a line is printed only when script.mode changes.
        var mode = -1
        // Frame budget, 1000 by default; a value that is not a number throws
        // NumberFormatException.
        val frames = (System.getProperty("example.frames") ?: "1000").toInt()
        for (frame in 0 until frames) {
            if (script.mode != mode) {
                mode = script.mode
                println("frame $frame: ${script.getModeName(mode)}, clip ${spine.state.getCurrent(0)?.getAnimationName()}")
            }
            // The finished check comes after the print, so the final mode is still reported before
            // the loop stops.
            if (script.isFinished) break
            script.tick(16)
            // SpineObject.update advances its clips only while it is set playing; otherwise it
            // only re-poses the skeleton.
            spine.update(0.016f)
        }
    }
}

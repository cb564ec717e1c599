package rs.lib.mp.file

import core.AppContextHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VirtualFileTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
    }

    @Test
    fun filesAreListedRenamedMadeAndOpened() {
        val root = folder.root.path
        File(root, "a.txt").writeText("hello")
        File(root, "sub").mkdir()

        val a = VirtualFile(root, "a.txt")
        assertTrue(a.exists2())
        assertFalse(a.isDirectory2())
        assertEquals("a.txt", a.name2)
        assertEquals(File(root, "a.txt").lastModified(), a.lastModified)
        assertEquals("hello", a.openInputStream()!!.reader().readText())

        val dir = VirtualFile(root)
        // The order of listAll is not asserted, so the names are sorted before comparing.
        assertEquals(listOf("a.txt", "sub"), dir.listAll()!!.map { it.name2 }.sorted())
        val dirs = dir.listFiltered(object : VirtualFileFilter {
            override fun accept(file: VirtualFile) = file.isDirectory2()
        })
        assertEquals(listOf("sub"), dirs!!.map { it.name2 })

        assertTrue(a.renameTo2(VirtualFile(root, "b.txt")))
        assertFalse(a.exists2())
        // The new path is built by joining with the separator instead of the two-argument
        // constructor, so both forms are checked to reach the same file.
        assertEquals("hello", VirtualFile(root + VirtualFile.separator + "b.txt").openInputStream()!!.reader().readText())

        // Neither x nor y exists yet, so makeDirs has to create both levels.
        val made = VirtualFile(root, "x" + VirtualFile.separator + "y")
        assertTrue(made.makeDirs())
        assertTrue(made.isDirectory2())
    }

    @Test
    fun assetsOpenFromTheApplication() {
        val png = VirtualFile("assets://square.png").openInputStream()!!.readBytes()
        // Only the first four bytes read through the assets scheme are compared, so the check is
        // on the file's header and not its size.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
    }

    @Test
    fun missingFilesAndAssetsOpenAsNull() {
        assertNull(VirtualFile(folder.root.path, "missing.txt").openInputStream())
        assertNull(VirtualFile("assets://missing.png").openInputStream())
        // Listing a directory that does not exist gives null, not an empty list.
        assertNull(VirtualFile(folder.root.path, "missing").listAll())
    }

    @Test
    fun deleteRemovesTheWholeTree() {
        val top = File(folder.root, "top")
        // Files sit at three depths, so the first delete2 assertion passes only if nested contents
        // are removed too.
        File(top, "one/two").mkdirs()
        File(top, "one/two/deep.txt").writeText("x")
        File(top, "one/file.txt").writeText("y")
        File(top, "root.txt").writeText("z")

        assertTrue(VirtualFile(top.path).delete2())
        assertFalse(top.exists())
        // Once the tree is gone, both delete2 and FileUtils.deleteDirectory report false for the
        // missing path.
        assertFalse(VirtualFile(top.path).delete2())
        assertFalse(FileUtils.deleteDirectory(VirtualFile(top.path)))
    }
}

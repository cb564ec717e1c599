package rs.lib.mp.file

import core.AppContextHolder
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

actual class VirtualFile(absolutePath: String) {
    /**
     * The abstract pathname of this file.
     */
    actual val absolutePath: String

    /**
     * lazy means no java.io.File exists until getNativeFile() is first called; after that the same
     * File is reused for every operation.
     */
    private val nativeFile = lazy { File(absolutePath) }

    actual val name2 get() = getNativeFile().getName()

    /**
     * Same value as [absolutePath].
     */
    val path: String
        get() = absolutePath

    /**
     * time of file last modification
     */
    actual val lastModified: Long
        get() = getNativeFile().lastModified()

    init {
        this.absolutePath = absolutePath
    }

    fun getNativeFile(): File = nativeFile.value

    /**
     * The parts are joined with the platform separator, so ("/data", "a.txt") gives "/data/a.txt".
     */
    actual constructor(parent: String, name: String): this(parent + File.separator + name)

    /**
     * Delete file or dir.
     * @return true on success
     */
    actual fun delete2(): Boolean {
        // Plain File.delete() fails on a non-empty directory, so directories are emptied first by
        // FileUtils.deleteDirectory.
        return if (isDirectory2()) FileUtils.deleteDirectory(this) else getNativeFile().delete()
    }

    actual fun exists2(): Boolean {
        return getNativeFile().exists()
    }

    actual fun isDirectory2(): Boolean {
        return getNativeFile().isDirectory()
    }

    /**
     * Return InputStream for reading file, null if it can't be opened.
     * Paths starting with "assets://" are read from the application assets.
     */
    actual fun openInputStream(): InputStream? {
        var stream: InputStream? = null
        if (absolutePath.startsWith("assets://")) {
            try {
                stream = AppContextHolder.getContext().getAssets().open(absolutePath.substring(9))
            } catch (e: IOException) {
            }
        } else {
            try {
                stream = FileInputStream(getNativeFile())
            } catch (e: IOException) {
            } catch (e: SecurityException) {
            }
        }
        // Failures are swallowed, so callers must treat null as "could not open". The caller owns
        // the returned stream and must close it.
        return stream
    }

    /**
     * Same as `java.io.File.listFiles()`.
     */
    actual fun listAll(): Array<VirtualFile>? {
        return listFiltered(object: VirtualFileFilter {
            override fun accept(file: VirtualFile): Boolean = true
        })
    }

    /**
     * Same as `java.io.File.listFiles(FileFilter)`.
     */
    actual fun listFiltered(filter: VirtualFileFilter): Array<VirtualFile>? {
        val fileFilter = object: FileFilter {

            override fun accept(file: File): Boolean {
                // Each java.io.File is wrapped as a VirtualFile so the caller's filter sees the
                // same type this class returns.
                return filter.accept(VirtualFile(file.absolutePath))
            }
        }
        val dirs = getNativeFile().listFiles(fileFilter)
        // File.listFiles returns null when the path is not a directory or cannot be read, and that
        // null is passed on instead of an empty array.
        if (dirs == null) {
            return null
        } else {
            val ourDirs = ArrayList<VirtualFile>()
            for (f in dirs) {
                // Null entries are skipped, so the result holds only real files.
                if (f != null) {
                    ourDirs.add(VirtualFile(f.absolutePath))
                }
            }
            return ourDirs.toTypedArray()
        }
    }

    /**
     * Same as `java.io.File.renameTo(File)`.
     *
     * @param dest
     */
    actual fun renameTo2(dest: VirtualFile): Boolean {
        return getNativeFile().renameTo(dest.getNativeFile())
    }

    /**
     * Same as `java.io.File.mkdirs()`.
     */
    actual fun makeDirs(): Boolean {
        return getNativeFile().mkdirs()
    }

    actual override fun toString(): String {
        return this.absolutePath
    }

    actual companion object {

        /**
         * file separator character
         */
        actual val separator: String
            get() {
                return File.separator
            }
    }
}

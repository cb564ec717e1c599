/*
 * Declares a file or directory handle, built from a parent path and a name, that each platform
 * implements for common code. Common code uses it to test, list, open, rename, delete and create
 * files and directories, with a platform path separator.
 */
package rs.lib.mp.file

import java.io.InputStream

expect class VirtualFile {
    val absolutePath: String
    val name2: String
    val lastModified: Long

    constructor(parent: String, name: String)

    fun delete2(): Boolean
    fun exists2(): Boolean
    fun isDirectory2(): Boolean
    fun openInputStream(): InputStream?
    fun listAll(): Array<VirtualFile>?
    fun listFiltered(filter: VirtualFileFilter): Array<VirtualFile>?
    fun renameTo2(dest: VirtualFile): Boolean
    fun makeDirs(): Boolean
    override fun toString(): String

    companion object {
        val separator: String
    }
}

package rs.lib.mp.file

import core.Logger

actual object FileUtils {
    /**
     * delete dir and its contents
     *
     * @return true on success
     */
    @JvmStatic
    fun deleteDirectory(directory: VirtualFile): Boolean {
        // Logged once per directory, including each nested one.
        Logger.info("deleting dir, path=${directory.absolutePath}" )

        if (directory.exists2()) {
            // Null when the directory cannot be listed; only the final delete is then attempted.
            val children = directory.listAll()
            if (children != null) {
                for (child in children) {
                    // Don't recurse into '.' and '..' otherwise we will enter infinite recursion.
                    if (child.isDirectory2() && child.name2 != "." && child.name2 != "..") {
                        deleteDirectory(child)
                    } else {
                        child.delete2()
                    }
                }
            }
        }

        return directory.getNativeFile().delete()
    }

}

/*
 * A per-file predicate passed to VirtualFile.listFiltered; accept decides each file.
 */
package rs.lib.mp.file

interface VirtualFileFilter {
    fun accept(file: VirtualFile): Boolean
}

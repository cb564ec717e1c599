/*
 * Checks that RsError keeps the id, message, cause and internal details it is built with, how
 * toString formats them, and that the copy constructor and copyFrom carry those fields across.
 */
package rs.lib.mp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class RsErrorTest {
    @Test
    fun errorsKeepWhatTheyAreBuiltWith() {
        val cause = IllegalStateException("disk")
        val detailed = RsError("io", "can't read", "file=a.txt")
        assertEquals("io", detailed.errorId)
        assertEquals("can't read", detailed.errorMessage)
        assertNull(detailed.cause)
        // Internal details follow the id and message on a new line after an "internal..." marker;
        // an error without them prints only the first line.
        assertEquals("id=io, message=\"can't read\"\ninternal...\nfile=a.txt", detailed.toString())

        val caused = RsError("io", cause, "can't write")
        assertSame(cause, caused.cause)
        assertEquals("id=io, message=\"can't write\"", caused.toString())
        assertEquals("error", RsError(cause, "failed").errorId)
        assertNull(RsError("plain", "no details").internalDetails)

        val copy = RsError(caused)
        assertSame(cause, copy.cause)
        // copyFrom overwrites id, message and internal details with the other error's values.
        copy.copyFrom(detailed)
        assertEquals("io", copy.errorId)
        assertEquals("can't read", copy.errorMessage)
        assertEquals("file=a.txt", copy.internalDetails)
    }
}

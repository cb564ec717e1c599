/*
 * Checks AndroidTexture against a 2x2 RGBA sample. The cases are raw pixels to a bitmap, a PNG
 * written from those pixels decoded back to RGBA and to grey, the HEIF path, platform ARGB pixels
 * reordered to RGBA, and data that is not an image.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.graphics.Color
import ar.com.hjg.pngj.ImageInfo
import ar.com.hjg.pngj.ImageLineHelper
import ar.com.hjg.pngj.ImageLineInt
import ar.com.hjg.pngj.PngWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class AndroidTextureTest {
    /**
     * Four opaque pixels in R, G, B, A order: two dark tones, then pure red, then pure blue.
     */
    private val rgba = byteArrayOf(
        0x10, 0x20, 0x30, 0xFF.toByte(), 0x40, 0x50, 0x60, 0xFF.toByte(),
        0xFF.toByte(), 0, 0, 0xFF.toByte(), 0, 0, 0xFF.toByte(), 0xFF.toByte(),
    )

    /**
     * Robolectric keeps a Bitmap's pixels in the host's byte order, not the device's (R, G, B, A),
     * so the pixels are checked as the bytes that the bitmap gives back.
     */
    @Test
    fun pixelsBecomeABitmap() {
        // Raw bytes with a size and format build the texture directly, without decoding.
        val bitmap = AndroidTexture(rgba, 2, 2, AndroidTexture.PixelFormat.RGBA).toBitmap()!!
        assertEquals(2, bitmap.width)
        assertEquals(2, bitmap.height)
        val pixels = ByteBuffer.allocate(rgba.size)
        bitmap.copyPixelsToBuffer(pixels)
        assertArrayEquals(rgba, pixels.array())

        // A grey texture and a disposed one both give no bitmap.
        assertNull(AndroidTexture(ByteArray(4), 2, 2, AndroidTexture.PixelFormat.GRAYSCALE).toBitmap())
        val disposed = AndroidTexture(rgba, 2, 2, AndroidTexture.PixelFormat.RGBA)
        disposed.dispose()
        assertNull(disposed.toBitmap())
    }

    @Test
    fun pngDataIsDecodedByTheBaseClass() {
        val info = ImageInfo(2, 2, 8, true)
        val out = ByteArrayOutputStream()
        val writer = PngWriter(out, info)
        for (row in 0 until 2) {
            val line = ImageLineInt(info)
            for (col in 0 until 2) {
                val p = (row * 2 + col) * 4
                // Each byte is masked with 0xFF because Kotlin bytes are signed, so 0xFF would
                // otherwise pass as -1.
                ImageLineHelper.setPixelRGBA8(line, col, rgba[p].toInt() and 0xFF, rgba[p + 1].toInt() and 0xFF,
                    rgba[p + 2].toInt() and 0xFF, rgba[p + 3].toInt() and 0xFF)
            }
            writer.writeRow(line)
        }
        writer.end()

        val texture = AndroidTexture()
        // Decoding at 4 components must give back exactly the bytes that were written.
        texture.loadFromFileData(out.toByteArray(), 4)
        assertEquals(2, texture.width)
        assertEquals(2, texture.height)
        assertEquals(4, texture.components)
        assertArrayEquals(rgba, texture.pixelData)

        val grey = AndroidTexture()
        grey.loadFromFileData(out.toByteArray(), 1)
        assertEquals(1, grey.components)
        // Luma per pixel: (16, 32, 48) gives 29 (0x1D), (64, 80, 96) gives 77 (0x4D), red gives
        // 255 * 299 / 1000 = 76 (0x4C), and blue gives 255 * 114 / 1000 = 29 (0x1D).
        assertArrayEquals(byteArrayOf(0x1D, 0x4D, 0x4C, 0x1D), grey.pixelData)
    }

    @Test
    fun heifDataIsDecodedByThePlatform() {
        // A 24-byte header with the ftyp box and the heic brand is enough for isHeif. The test
        // expects 4 components and marker 4 even though 1 was asked for, with pixel data sized to
        // match.
        val heif = byteArrayOf(0, 0, 0, 0x18) + "ftypheic".toByteArray() + ByteArray(4) + "mif1heic".toByteArray()
        val texture = AndroidTexture()
        texture.loadFromFileData(heif, 1)
        assertEquals(4, texture.components)
        assertEquals(4, texture.marker)
        assertEquals(texture.width * texture.height * 4, texture.pixelData!!.size)
    }

    @Test
    fun platformPixelsBecomeRgbaBytes() {
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, Color.argb(0x40, 0x10, 0x20, 0x30))
        // The ByteBuffer is big-endian by default, so the ARGB int comes out as A, R, G, B: 0x40,
        // 0x10, 0x20, 0x30.
        val bytes = TextureUtil.bitmapToBytes(bitmap)
        assertArrayEquals(byteArrayOf(0x40, 0x10, 0x20, 0x30), bytes)
        // The shifted mask is 0xFF, 0xFFFF and 0xFFFFFF for c = 0, 1 and 2, so each colour byte
        // survives whole, moves one place left, and alpha goes last.
        TextureUtil.convert_argb_to_rgba(bytes, 0xFFFFFF)
        assertArrayEquals(byteArrayOf(0x10, 0x20, 0x30, 0x40), bytes)
    }

    @Test
    fun dataThatIsNoImageLeavesTheTextureEmpty() {
        val texture = AndroidTexture()
        // pngj rejects bytes that are not a PNG, the base class logs the failure, and the fields
        // stay at their defaults.
        texture.loadFromFileData("no image here".toByteArray(), 4)
        assertNull(texture.pixelData)
        assertEquals(0, texture.width)
    }
}

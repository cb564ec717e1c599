package rs.lib.android.bitmap

import android.graphics.Bitmap
import java.nio.ByteBuffer

object TextureUtil {
    /**
     * The bitmap's pixels as the platform gives them (ARGB), 4 bytes a pixel: A, R, G, B.
     */
    @JvmStatic
    fun bitmapToBytes(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val buffer = ByteBuffer.allocate(pixels.size * 4)
        buffer.asIntBuffer().put(pixels)
        return buffer.array()
    }

    /**
     * Reorders A, R, G, B bytes to R, G, B, A in place, keeping only the colour bits in [rgbMask].
     */
    @JvmStatic
    fun convert_argb_to_rgba(data: ByteArray?, rgbMask: Int) {
        data ?: return
        for (i in 0 until data.size - 3 step 4) {
            val a = data[i]
            for (c in 0 until 3) {
                data[i + c] = (data[i + c + 1].toInt() and (rgbMask shr (16 - 8 * c))).toByte()
            }
            data[i + 3] = a
        }
    }
}

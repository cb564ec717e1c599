/*
 * Holds decoded pixels with their size and bytes per pixel, and decodes PNG data into them with
 * the pngj reader. Each row is first widened to eight-bit RGBA, either from a palette or by
 * rescaling grey and colour samples. The row is then stored either as RGBA or as one weighted grey
 * byte a pixel. The fields are set only after the whole image decodes, so a pngj failure keeps the
 * earlier image.
 */
package texture

import ar.com.hjg.pngj.ImageLineHelper
import ar.com.hjg.pngj.ImageLineInt
import ar.com.hjg.pngj.PngReader
import ar.com.hjg.pngj.PngjException
import core.Logger
import java.io.ByteArrayInputStream

open class TextureBase {
    var pixelData: ByteArray? = null
    var width: Int = 0
    var height: Int = 0
    /**
     * Bytes per pixel: 1 grey, 4 RGBA.
     */
    var components: Int = 0
    var marker: Int = 0
    var isDisposed: Boolean = false
        private set

    /**
     * Width, height and components keep their values after the pixels are dropped.
     */
    open fun dispose() {
        pixelData = null
        isDisposed = true
    }

    /**
     * The data starts with an ISO "ftyp" box whose major brand is a HEIF one.
     */
    fun isHeif(fileData: ByteArray): Boolean {
        // Bytes 4 to 7 must read ftyp and bytes 8 to 11 hold the brand, so data shorter than 12
        // bytes is rejected first.
        if (fileData.size < 12 || String(fileData, 4, 4, Charsets.US_ASCII) != "ftyp") return false
        return String(fileData, 8, 4, Charsets.US_ASCII) in HEIF_BRANDS
    }

    /**
     * Decodes PNG data into [wantedComponents] components a pixel: 1 grey, 4 RGBA. Data that
     * can't be decoded is logged and leaves the texture as it was.
     */
    open fun loadFromFileData(fileData: ByteArray, wantedComponents: Int) {
        try {
            val reader = PngReader(ByteArrayInputStream(fileData))
            val info = reader.imgInfo
            // Any request other than 1 gets 4 components.
            val comps = if (wantedComponents == 1) 1 else 4
            val data = ByteArray(info.cols * info.rows * comps)
            // One scratch row of four ints a pixel. It is a var because the array that
            // palette2rgba returns is used from then on.
            var rgba = IntArray(info.cols * 4)
            for (row in 0 until info.rows) {
                val line = reader.readRow() as ImageLineInt
                if (info.indexed) {
                    rgba = ImageLineHelper.palette2rgba(line, reader.metadata.plte, reader.metadata.trns, rgba)
                } else {
                    toRgba8(line, rgba)
                }
                for (col in 0 until info.cols) {
                    val p = col * 4
                    val offset = (row * info.cols + col) * comps
                    if (comps == 1) {
                        // Luma with weights 0.299, 0.587 and 0.114 in integer thousandths. For
                        // example, (16, 32, 48) gives (4784 + 18784 + 5472) / 1000 = 29, which is
                        // 0x1D.
                        data[offset] = ((rgba[p] * 299 + rgba[p + 1] * 587 + rgba[p + 2] * 114) / 1000).toByte()
                    } else {
                        // toByte keeps the low eight bits, so 255 is stored as -1 and reads back
                        // as 0xFF when masked.
                        for (c in 0 until 4) data[offset + c] = rgba[p + c].toByte()
                    }
                }
            }
            reader.end()
            pixelData = data
            width = info.cols
            height = info.rows
            components = comps
        } catch (e: PngjException) {
            Logger.error("TextureBase.loadFromFileData() can't decode file data: ${e.message}")
        }
    }

    private fun toRgba8(line: ImageLineInt, rgba: IntArray) {
        val info = line.imgInfo
        // The top sample value for the bit depth, for example 15 at 4 bits. The division then
        // rescales samples to 0 to 255: a sample of 15 gives 255 and a sample of 8 gives 136.
        val max = (1 shl info.bitDepth) - 1
        val scanline = line.scanline
        for (col in 0 until info.cols) {
            val s = col * info.channels
            fun sample(c: Int) = scanline[s + c] * 255 / max
            // A grey image copies its single sample into R, G and B. Alpha comes from the last
            // channel when present; otherwise it is an opaque 255.
            for (c in 0 until 3) rgba[col * 4 + c] = sample(if (info.greyscale) 0 else c)
            rgba[col * 4 + 3] = if (info.alpha) sample(info.channels - 1) else 255
        }
    }

    companion object {
        /**
         * The major brands that isHeif accepts.
         */
        private val HEIF_BRANDS = setOf("heic", "heix", "hevc", "hevx", "heim", "heis", "hevm", "hevs", "mif1", "msf1")
    }
}

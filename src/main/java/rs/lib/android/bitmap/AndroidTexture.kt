/*
 * Holds raw pixel bytes with width, height and a component count on top of TextureBase. Pixels
 * come from the constructor or from loadFromFileData. That method decodes HEIF data through
 * BitmapFactory into 4-component data and passes every other format to the base class. toBitmap
 * turns 4-component data back into an ARGB_8888 Bitmap.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import core.Logger
import java.nio.ByteBuffer
import texture.TextureBase

class AndroidTexture : TextureBase {
    enum class PixelFormat { GRAYSCALE, RGBA }

    constructor(data: ByteArray?, width: Int, height: Int, pixelFormat: PixelFormat): super() {
        this.pixelData = data
        this.width = width
        this.height = height
        // GRAYSCALE stores 1 byte per pixel and RGBA stores 4, so a 3x2 RGBA texture needs 24
        // bytes.
        this.components = if (pixelFormat == PixelFormat.GRAYSCALE) 1 else 4
    }

    /**
     * HEIF data is decoded by the platform, any other data by the base class.
     */
    override fun loadFromFileData(fileData: ByteArray, wantedComponents: Int) {
        if (isHeif(fileData)) {
            try {
                val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
                // decodeByteArray returns null for data it can't decode, and the texture is then
                // left unchanged.
                bitmap ?: return
                pixelData = TextureUtil.bitmapToBytes(bitmap)
                TextureUtil.convert_argb_to_rgba(pixelData, 0xFFFFFF)
                this.width = bitmap.width
                this.height = bitmap.height
                marker = 4
                this.components = 4
                // The bitmap is recycled only after its width and height have been read.
                bitmap.recycle()
            } catch (e: IllegalArgumentException) {
                Logger.error("BitmapFactory.decodeByteArray() failed on HEIF file data")
            }
        }
        else {
            super.loadFromFileData(fileData, wantedComponents)
        }
    }

    constructor(): this(null, 0, 0, PixelFormat.RGBA)

    fun toBitmap(): Bitmap? {
        // ARGB_8888 needs 4 bytes per pixel, so grayscale and disposed textures give null.
        // checkNotNull throws IllegalStateException if there is no pixel data.
        if (isDisposed || components != 4) return null
        val buffer = ByteBuffer.wrap(checkNotNull(pixelData))
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bmp.copyPixelsFromBuffer(buffer)
        return bmp
    }

}

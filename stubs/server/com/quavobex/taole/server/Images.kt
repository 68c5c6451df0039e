/*
 * Part of the replacement backend (see TaoleServer.kt): the images users upload, and plain placeholder PNGs for the
 * other image URLs it hands out.
 */
package com.quavobex.taole.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Images {
    /** Uploaded images by name: png(name) serves them as they came. */
    val uploaded = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    /** A 120x120 PNG in one solid colour, the colour taken from the name so that different images look different. */
    fun png(name: String): ByteArray {
        uploaded[name]?.let { return it }
        val image = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.45f, 0.9f)
        graphics.fillRect(0, 0, 120, 120)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

/*
 * Glide bitmap transformation that rounds only the top-left and top-right corners by a fixed
 * radius. The radius feeds the disk cache key, equals and hashCode alike. Two instances with the
 * same radius therefore share cached results, and different radii do not.
 */
package com.quavobex.taole.http.glide

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Rounds only the two top corners of the image by [radius] px; the bottom corners stay square.
 */
class TopRoundedCornersTransformation(private val radius: Float) : BitmapTransformation() {

    companion object {
        private const val ID = "com.quavobex.taole.http.glide.TopRoundedCornersTransformation"
        private val ID_BYTES = ID.toByteArray(Key.CHARSET)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return TransformationUtils.roundedCorners(pool, toTransform, radius, radius, 0f, 0f)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // The radius as four float bytes, so for example 8f and 12f give different keys after the
        // same class id.
        messageDigest.update(ByteBuffer.allocate(4).putFloat(radius).array())
    }

    override fun equals(other: Any?): Boolean {
        return other is TopRoundedCornersTransformation && other.radius == radius
    }

    override fun hashCode(): Int {
        return ID.hashCode() * 31 + radius.hashCode()
    }
}

/*
 * Describes the update/image request; setImage stores a file, possibly null, and returns this so
 * calls chain.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi
import java.io.File

class UpdateImageApi : IRequestApi {
    private var image: File? = null
    override fun getApi(): String {
        return "update/image"
    }

    fun setImage(image: File?): UpdateImageApi {
        this.image = image
        return this
    }
}

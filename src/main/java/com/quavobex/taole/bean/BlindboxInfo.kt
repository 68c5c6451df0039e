/*
 * Holds a nullable Id that starts null and is read only through getId.
 */
package com.quavobex.taole.bean

class BlindboxInfo {
    private var Id: String? = null

    fun getId(): String? {
        return Id
    }
}

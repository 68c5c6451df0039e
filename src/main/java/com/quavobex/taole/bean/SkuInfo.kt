/*
 * Holds one nullable Id string, which is read only through getId.
 */
package com.quavobex.taole.bean

class SkuInfo {
    private var Id: String? = null

        fun getId(): String? {
            return Id
        }
    }

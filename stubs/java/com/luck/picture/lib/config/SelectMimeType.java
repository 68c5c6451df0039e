/* Stand-in for the PictureSelector library v3, com.luck.picture.lib (not served by any registry): only the members this app calls. */
package com.luck.picture.lib.config;

public final class SelectMimeType {

    public static final int TYPE_IMAGE = 1;

    private SelectMimeType() {
    }

    public static int ofImage() {
        return TYPE_IMAGE;
    }
}

/* Stand-in for the PictureSelector library v3, com.luck.picture.lib (not served by any registry): only the members this app calls. */
package com.luck.picture.lib.entity;

/** A picked image file. Nothing is cropped or compressed here. */
public class LocalMedia {

    private String path;
    private String realPath;

    public static LocalMedia generateLocalMedia(String path) {
        LocalMedia media = new LocalMedia();
        media.path = path;
        media.realPath = path;
        return media;
    }

    /** The path to use: the cropped or compressed copy if there is one, else the original. */
    public String getAvailablePath() {
        return path;
    }

    public String getRealPath() {
        return realPath;
    }

    public boolean isCut() {
        return false;
    }

    public boolean isCompressed() {
        return false;
    }
}

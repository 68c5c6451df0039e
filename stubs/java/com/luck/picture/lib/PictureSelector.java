/*
 * Stand-in for the PictureSelector library v3, com.luck.picture.lib (not served by any registry; its gallery
 * is a device screen that cannot run here). Only the members this app calls.
 * A selection is cancelled (onCancel), unless a test first calls PictureSelector.setTestPickedImage(path):
 * then the next selection answers onResult with that file as one LocalMedia. Answers arrive on the main
 * thread; no gallery is shown.
 */
package com.luck.picture.lib;

import android.app.Activity;

import com.luck.picture.lib.basic.PictureSelectionModel;

public final class PictureSelector {

    private static String sNextPickedPath;

    private PictureSelector() {
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector();
    }

    /** Test hook: the next selection hands back this image file. */
    public static synchronized void setTestPickedImage(String path) {
        sNextPickedPath = path;
    }

    /** Returns the file picked for this selection (null: cancelled) and resets the hook. */
    public static synchronized String takePickedImage() {
        String path = sNextPickedPath;
        sNextPickedPath = null;
        return path;
    }

    /** Opens the image gallery (only images are asked for by this app). */
    public PictureSelectionModel openGallery(int selectMimeType) {
        return new PictureSelectionModel();
    }
}

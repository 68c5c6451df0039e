/* Stand-in for the PictureSelector library v3, com.luck.picture.lib (not served by any registry): only the members this app calls. */
package com.luck.picture.lib.basic;

import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of one selection. forResult answers as PictureSelector's header says; a picked file joins the
 * already selected ones, keeping at most maxSelectNum (the newest).
 */
public final class PictureSelectionModel {

    private int maxSelectNum = 1;
    private final List<LocalMedia> selected = new ArrayList<>();

    public PictureSelectionModel setMaxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel setSelectedData(List<LocalMedia> list) {
        selected.clear();
        if (list != null) {
            selected.addAll(list);
        }
        return this;
    }

    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        String path = PictureSelector.takePickedImage();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (path == null) {
                listener.onCancel();
                return;
            }
            ArrayList<LocalMedia> result = new ArrayList<>(selected);
            result.add(LocalMedia.generateLocalMedia(path));
            while (result.size() > Math.max(1, maxSelectNum)) {
                result.remove(0);
            }
            listener.onResult(result);
        });
    }
}

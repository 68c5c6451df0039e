/* Stand-in for the Umeng share SDK, com.umeng.socialize (not served by any registry; the real share cannot run here): only the members this app calls. Sharing itself is answered by com.hjq.umeng.UmengClient.share. */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/** An image from a drawable resource or a bitmap. */
public class UMImage extends BaseMediaObject {

    public enum CompressStyle {
        SCALE, QUALITY
    }

    public CompressStyle compressStyle = CompressStyle.SCALE;
    public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    private int mResId;
    private Bitmap mBitmap;

    public UMImage(Context context, int resId) {
        super(null);
        mResId = resId;
    }

    public UMImage(Context context, Bitmap bitmap) {
        super(null);
        mBitmap = bitmap;
    }
}

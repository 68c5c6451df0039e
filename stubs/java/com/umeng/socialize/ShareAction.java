/* Stand-in for the Umeng share SDK, com.umeng.socialize (not served by any registry; the real share cannot run here): only the members this app calls. Sharing itself is answered by com.hjq.umeng.UmengClient.share. */
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.media.BaseMediaObject;

/** Collects what is to be shared. */
public class ShareAction {

    private final ShareContent content = new ShareContent();

    public ShareAction(Activity activity) {
    }

    /** Sets the media to share (a null media is ignored). */
    public ShareAction withMedia(BaseMediaObject media) {
        if (media != null) {
            content.mMedia = media;
        }
        return this;
    }

    public ShareAction withText(String text) {
        content.mText = text;
        return this;
    }

    public ShareContent getShareContent() {
        return content;
    }
}

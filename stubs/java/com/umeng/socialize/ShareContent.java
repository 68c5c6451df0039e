/* Stand-in for the Umeng share SDK, com.umeng.socialize (not served by any registry; the real share cannot run here): only the members this app calls. Sharing itself is answered by com.hjq.umeng.UmengClient.share. */
package com.umeng.socialize;

import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMEmoji;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMQQMini;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.media.UMusic;

/** The content of a ShareAction. */
public class ShareContent {

    public static final int TEXT_STYLE = 1;
    public static final int IMAGE_STYLE = 2;
    public static final int MUSIC_STYLE = 4;
    public static final int VIDEO_STYLE = 8;
    public static final int WEB_STYLE = 16;
    public static final int EMOJI_STYLE = 32;
    public static final int MINAPP_STYLE = 128;

    public BaseMediaObject mMedia;
    public String mText;

    /** The kind of share, from the media (16: a web link); 0 when there is nothing to share. */
    public int getShareType() {
        if (mMedia instanceof UMWeb) return WEB_STYLE;
        if (mMedia instanceof UMImage) return IMAGE_STYLE;
        if (mMedia instanceof UMusic) return MUSIC_STYLE;
        if (mMedia instanceof UMVideo) return VIDEO_STYLE;
        if (mMedia instanceof UMEmoji) return EMOJI_STYLE;
        if (mMedia instanceof UMMin || mMedia instanceof UMQQMini) return MINAPP_STYLE;
        return mText != null ? TEXT_STYLE : 0;
    }
}

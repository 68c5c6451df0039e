/* Stand-in for the Umeng share SDK, com.umeng.socialize (not served by any registry; the real share cannot run here): only the members this app calls. Sharing itself is answered by com.hjq.umeng.UmengClient.share. */
package com.umeng.socialize.media;

/** A shareable media with a link, a title, a description and a thumbnail. */
public abstract class BaseMediaObject {

    protected String mUrl;
    protected String mTitle;
    protected String mDescription;
    protected UMImage mThumb;

    protected BaseMediaObject(String url) {
        mUrl = url;
    }

    public String toUrl() {
        return mUrl;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setThumb(UMImage thumb) {
        mThumb = thumb;
    }
}

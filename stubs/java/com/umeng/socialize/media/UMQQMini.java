/* Stand-in for the Umeng share SDK, com.umeng.socialize (not served by any registry; the real share cannot run here): only the members this app calls. Sharing itself is answered by com.hjq.umeng.UmengClient.share. */
package com.umeng.socialize.media;

/** Named by the app only as a parameter type. */
public class UMQQMini extends BaseMediaObject {

    public UMQQMini(String url) {
        super(url);
    }
}

/* Stand-in for the Umeng one-key phone login SDK, com.umeng.umverify (not served by any registry; the real one asks the mobile carrier and cannot run here): only the members this app calls. */
package com.umeng.umverify.listener;

/** Receives the JSON answers of UMVerifyHelper.getLoginToken (see model.UMTokenRet). */
public interface UMTokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}

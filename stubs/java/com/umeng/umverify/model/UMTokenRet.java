/* Stand-in for the Umeng one-key phone login SDK, com.umeng.umverify (not served by any registry; the real one asks the mobile carrier and cannot run here): only the members this app calls. */
package com.umeng.umverify.model;

import com.google.gson.Gson;

/**
 * An answer of getLoginToken: code "600000" = token obtained, "600001" = login page shown,
 * "700000" = the user cancelled.
 */
public class UMTokenRet {

    private String code;
    private String msg;
    private String token;

    public static UMTokenRet fromJson(String json) {
        return new Gson().fromJson(json, UMTokenRet.class);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }
}

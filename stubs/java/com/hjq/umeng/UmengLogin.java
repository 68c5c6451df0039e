/*
 * Stand-in for the com.hjq.umeng wrapper library and the Umeng/WeChat login service behind it (not served by
 * any registry; the real sign-in needs WeChat on a device and cannot run here). Only the members this app calls.
 * A login answers onCancel, unless a test first calls UmengLogin.setTestIdentity(...): then the next login
 * answers onSucceed with that identity.
 */
package com.hjq.umeng;

public final class UmengLogin {

    private static LoginData sNextIdentity;

    private UmengLogin() {
    }

    /** Test hook: the next login signs in as this WeChat user (sex "0": not given). */
    public static synchronized void setTestIdentity(String openid, String unionid, String nickname, String avatar) {
        sNextIdentity = new LoginData(unionid, openid, unionid, nickname, "0", avatar);
    }

    /** Returns the identity for this login (null: cancelled) and resets the hook. */
    static synchronized LoginData takeIdentity() {
        LoginData data = sNextIdentity;
        sNextIdentity = null;
        return data;
    }

    public interface OnLoginListener {

        default void onStart(Platform platform) {
        }

        void onSucceed(Platform platform, LoginData data);

        default void onCancel(Platform platform) {
        }

        void onError(Platform platform, Throwable t);
    }

    /** The user's profile as the platform gives it. */
    public static final class LoginData {

        private final String id;
        private final String openid;
        private final String unionid;
        private final String name;
        private final String sex;
        private final String avatar;

        LoginData(String id, String openid, String unionid, String name, String sex, String avatar) {
            this.id = id;
            this.openid = openid;
            this.unionid = unionid;
            this.name = name;
            this.sex = sex;
            this.avatar = avatar;
        }

        public String getId() {
            return id;
        }

        public String getOpenid() {
            return openid;
        }

        public String getUnionid() {
            return unionid;
        }

        public String getName() {
            return name;
        }

        public String getSex() {
            return sex;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getCity() {
            return null;
        }

        public String getProvince() {
            return null;
        }

        public String getCountry() {
            return null;
        }
    }
}

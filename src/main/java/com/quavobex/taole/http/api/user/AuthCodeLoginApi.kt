package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi
import com.quavobex.taole.http.model.EncryptedApi

/**
 * 授权码验证码登录接口(手机快捷登录)
 */
class AuthCodeLoginApi : IRequestApi, EncryptedApi {

    override fun getApi(): String {
        return "user/Login"
    }

    /**
     * This class implements EncryptedApi but reports that it needs no encryption.
     */
    override fun needEncryption(): Boolean {
        return false
    }

    // 主参数
    private var login_type: String = ""
    /**
     * All login setters write into this one shared object and overwrite only their own fields.
     * Values from an earlier setter on the same instance stay. For example, setSmsCodeLogin
     * followed by setOneClickLogin keeps phone_number and code.
     */
    private var user_data: LoginData = LoginData()

    /**
     * 一键登录数据
     */
    class LoginData {

        // 一键登录所需要的token
        var token: String? = null

        // 手机号
        var phone_number: String? = null

        // 用户验证码
        var code: Int? = null

        //用户提交的code
        var wechat_code: String? = null

        // 邀请码（可选）
        var invicate_code: String? = null

        // 渠道ID（可选）
        var channel: String? = null

        //用户提交的unionid
        var unionid: String? = null

        //用户提交的性别
        var gender: Int? = null

        // openid
        var openid: String? = null

        // 昵称
        var nick: String? = null

        //用户提交的头像
        var head_portrait: String? = null

        //短信验证码
        var sms_code: Int? = null
    }

    /**
     * 响应结果封装
     */
    class Bean {
        var self_code: String? = null

        var telephone: String? = null

        var userAccountId: String? = null

        var is_first_login: Boolean = false
        @JvmName("is_first_login_2")
        fun is_first_login(): Boolean = is_first_login

        var head_portrait: String? = null

        var nick: String? = null
    }

    /**
     * 设置一键登录
     *
     * @param token 一键登录token
     * @param invitationCode 邀请码（可选）
     * @param channel 渠道ID
     */
    fun setOneClickLogin(
        token: String,
        invitationCode: String? = null,
        channel: String = "android"
    ): AuthCodeLoginApi {
        // If no channel is passed, it defaults to "android".
        this.login_type = "one_tap"
        this.user_data.token = token
        this.user_data.invicate_code = invitationCode
        this.user_data.channel = channel
        return this
    }


    /**
     * 设置短信验证码登录
     *
     * @param phoneNumber 手机号
     * @param code 验证码
     * @param invitationCode 邀请码（可选）
     */
    fun setSmsCodeLogin(
        phoneNumber: String,
        code: String,
        invitationCode: String? = null
    ): AuthCodeLoginApi {
        this.login_type = "sms_code"
        this.user_data.phone_number = phoneNumber
        // A code that is not numeric or is outside the Int range becomes null, with no error.
        // Leading zeros are lost, so "0123" is sent as 123.
        this.user_data.code = code.toIntOrNull()
        this.user_data.invicate_code = invitationCode
        return this
    }

    /**
     * 设置微信登录
     *
     * @param invitationCode 邀请码
     * @param unionid 微信unionid
     * @param gender 性别
     * @param openid 微信openid
     * @param nick 昵称
     * @param headPortrait 用户头像
     * @param phoneNumber 手机号（可选）
     * @param smsCode 短信验证码（可选）
     */
    fun setWechatLogin(
        invitationCode: String? = null,
        unionid: String,
        gender: Int = 0,
        openid: String,
        nick: String,
        headPortrait: String,
        phoneNumber: String,
        smsCode: Int
    ): AuthCodeLoginApi {
        this.login_type = "wechat"
        // An empty invitation code is stored as null, so it is treated the same as a missing one.
        this.user_data.invicate_code = invitationCode.takeIf { !it.isNullOrEmpty() }
        this.user_data.unionid = unionid
        this.user_data.gender = gender
        this.user_data.openid = openid
        this.user_data.nick = nick
        this.user_data.head_portrait = headPortrait
        // An empty phone number becomes null. An smsCode of 0 also becomes null, so 0 can only
        // mean "no code".
        this.user_data.phone_number = phoneNumber.takeIf { it.isNotEmpty() }
        this.user_data.sms_code = smsCode.takeIf { it != 0 }
        return this
    }

    /**
     * 设置无手机号的微信登录
     *
     * @param invitationCode 邀请码
     * @param unionid 微信unionid
     * @param gender 性别
     * @param openid 微信openid
     * @param nick 昵称
     * @param headPortrait 用户头像
     */
    fun setWechatLoginWithoutPhone(
        invitationCode: String? = null,
        unionid: String,
        gender: Int = 0,
        openid: String,
        nick: String,
        headPortrait: String
    ): AuthCodeLoginApi {
        this.login_type = "wechat"
        this.user_data.invicate_code = invitationCode.takeIf { !it.isNullOrEmpty() }
        this.user_data.unionid = unionid
        this.user_data.gender = gender
        this.user_data.openid = openid
        this.user_data.nick = nick
        this.user_data.head_portrait = headPortrait
        // These two fields are cleared explicitly so that values left by an earlier setWechatLogin
        // or setMobile on the same instance are not sent.
        this.user_data.phone_number = null
        this.user_data.sms_code = null
        return this
    }

    /**
     * 设置手机号
     */
    fun setMobile(mobile: String): AuthCodeLoginApi {
        // This changes only the phone number and leaves login_type unchanged.
        this.user_data.phone_number = mobile
        return this
    }

    /**
     * 设置验证码（按短信验证码处理）
     */
    fun setAuthCode(authCode: String): AuthCodeLoginApi {
        // This forces login_type to "sms_code" even if another login type was set before. The code
        // parses with the same toIntOrNull rules as setSmsCodeLogin.
        this.login_type = "sms_code"
        this.user_data.code = authCode.toIntOrNull()
        return this
    }

    /**
     * 设置邀请码
     */
    fun setInvitationCode(invitationCode: String): AuthCodeLoginApi {
        this.user_data.invicate_code = invitationCode
        return this
    }


}

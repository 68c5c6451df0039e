package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 第三方账号绑定接口
 */
class BindThirdPartyApi : IRequestApi {

    override fun getApi(): String {
        return "user/BindThirdParty"
    }

    // 绑定类型
    private var bind_type: String = ""

    // 绑定数据
    private var user_data: BindData = BindData()

    /**
     * 绑定数据类
     */
    data class BindData(
        // 微信unionid
        val unionid: String = "",

        // 性别
        val gender: Int = 0,

        // 微信openid
        val openid: String = "",

        // 昵称
        val nick: String = "",

        // 用户头像
        val head_portrait: String = ""
    )

    /**
     * 设置微信账号绑定
     *
     * @param unionid 微信unionid
     * @param gender 性别
     * @param openid 微信openid
     * @param nick 昵称
     * @param headPortrait 用户头像
     */
    fun setWechatBind(
        unionid: String,
        gender: Int,
        openid: String,
        nick: String,
        headPortrait: String
    ): BindThirdPartyApi {
        this.bind_type = "wechat"
        // The whole BindData is replaced and its fields are read-only. Nothing from a previous
        // bind call or from the defaults survives.
        this.user_data = BindData(
            unionid = unionid,
            gender = gender,
            openid = openid,
            nick = nick,
            head_portrait = headPortrait
        )
        return this
    }

    /**
     * 响应结果封装
     */
    class Bean
}

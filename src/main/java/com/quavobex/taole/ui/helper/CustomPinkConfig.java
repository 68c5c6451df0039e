/*
 * Sets up a pink full-screen one-tap login page on the shared verify helper and runs the WeChat
 * login that can start from it. configAuthPage clears earlier custom configs, then registers a
 * click listener, an XML layout whose views initCustomViews wires up, and the page styling. A text
 * watcher keeps the typed invite code in mInviteCode and a temporary store. performWechatLogin
 * passes this object as the login listener; onSucceed posts the profile and invite code to the
 * backend. The reply either opens the phone-binding screen, or sets the token header, stores the
 * user id and loads user details before closing.
 */
package com.quavobex.taole.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.EasyConfig;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.toast.ToastUtils;
import com.hjq.umeng.Platform;
import com.hjq.umeng.UmengClient;
import com.hjq.umeng.UmengLogin;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.listener.UMAuthUIControlClickListener;
import com.umeng.umverify.view.UMAbstractPnsViewDelegate;
import com.umeng.umverify.view.UMAuthRegisterXmlConfig;
import com.umeng.umverify.view.UMAuthUIConfig;
import com.quavobex.taole.R;
import com.quavobex.taole.common.Constants;
import com.quavobex.taole.http.api.user.AuthCodeLoginApi;
import com.quavobex.taole.http.api.user.UserBaseDetailApi;
import com.quavobex.taole.http.model.HttpData;
import com.quavobex.taole.other.AppConfig;
import com.quavobex.taole.ui.activity.login.BindPhoneActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义粉色主题 XML 配置
 */
public class CustomPinkConfig extends BaseUIConfig implements UmengLogin.OnLoginListener {

    // 授权页中输入的邀请码
    private String mInviteCode = "";

    /**
     * super runs before these checks, so the base fields are already set when either
     * IllegalArgumentException is thrown; BaseUIConfig.init catches it and returns null.
     */
    public CustomPinkConfig(Activity activity, UMVerifyHelper authHelper) {
        super(activity, authHelper);
        
        // 验证Activity是否有效
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }
        
        // 验证Helper是否有效
        if (authHelper == null) {
            throw new IllegalArgumentException("UMVerifyHelper cannot be null");
        }
    }

    @Override
    public void configAuthPage() {
        // With no activity or helper, the method returns without touching the page, so the helper
        // keeps whatever config it had.
        if (mActivity == null || mAuthHelper == null) {
            return;
        }
        
        // An exception anywhere in this block is only printed; steps already applied, such as the
        // removals and the click listener, stay on the helper.
        try {
            // 重置授权页的自定义控件
            mAuthHelper.removeAuthRegisterXmlConfig();
            mAuthHelper.removeAuthRegisterViewConfig();

            // 设置屏幕方向
            int screenOrientation;
            // Only API level 26 exactly gets SCREEN_ORIENTATION_BEHIND; every other level, lower
            // or higher, gets sensor portrait.
            switch (Build.VERSION.SDK_INT){
                case Build.VERSION_CODES.O:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
                    break;
                default:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }

            //点击事件统一添加监听
            mAuthHelper.setUIClickListener(new UMAuthUIControlClickListener() {
                @Override
                public void onClick(String code, Context viewControllerContext, String jsonObj) {
                    // A blank payload leaves jObj null, while text that fails to parse becomes an
                    // empty JSONObject instead of propagating the JSONException.
                    JSONObject jObj;
                    try {
                        if (!TextUtils.isEmpty(jsonObj)) {
                            jObj = new JSONObject(jsonObj);
                        } else {
                            jObj = null;
                        }
                    } catch (JSONException e) {
                        jObj = new JSONObject();
                    }
                    // Only control code 700002 is acted on; any other code reaching this listener
                    // is ignored.
                    switch (code) {
                        case "700002":
                            // 点击登录按钮时检查是否已勾选隐私协议
                            boolean isChecked = jObj.optBoolean("isChecked");
                            // optBoolean returns false when the key is missing, so a payload
                            // without isChecked, or the empty object from a parse failure, also
                            // shows the toast.
                            if (!isChecked) {
                                // 没有同意隐私协议
                                ToastUtils.show("请阅读并同意协议");
                            }
                            break;
                    }
                }
            });

            // 添加XML布局配置
            UMAuthRegisterXmlConfig xmlConfig = new UMAuthRegisterXmlConfig.Builder()
                    .setLayout(R.layout.custom_pink_login_layout, new UMAbstractPnsViewDelegate() {
                        // Called with the inflated custom layout; each call rewires the controls
                        // and resets mInviteCode through initCustomViews.
                        @Override
                        public void onViewCreated(View view) {
                            // 在这里处理自定义控件的交互
                            initCustomViews(view);
                        }
                    })
                    .build();
            // Added after the removals above, so this XML layout is the only one registered on the
            // helper for the page.
            mAuthHelper.addAuthRegisterXmlConfig(xmlConfig);

            // 获取包名
            String packageName = mActivity.getPackageName();
            // Both agreement links are the host URL from AppConfig followed by a fixed rule path
            // and key, so they follow whatever host AppConfig returns at configuration time.
            UMAuthUIConfig uiConfig = new UMAuthUIConfig.Builder()
                    //协议配置
                    .setAppPrivacyOne("《用户服务协议》", AppConfig.INSTANCE.getHostUrl()+ "/app_rule/?key=AR20250423184303902392abth")
                    .setAppPrivacyTwo("《隐私政策》", AppConfig.INSTANCE.getHostUrl()+ "/app_rule/?key=AR20250924144113918077qxwg")
                    .setAppPrivacyColor(Color.parseColor("#FFFFFF"), Color.parseColor("#333333"))

                    //窗口配置
                    .setNavHidden(true)
                    .setLogoHidden(true)
                    .setHiddenLoading(true)
                    .setSloganHidden(true)
                    .setSwitchAccHidden(true)//隐藏切换其他登录方式按钮
                    .setPrivacyState(false)
                    .setPrivacyTextSizeDp(12)//隐私条款字体大小
                    .setProtocolAction("com.aliqin.mytel.protocolWeb")//协议页面的 Action
                    .setPackageName(packageName)  //包名

                    //状态栏
                    .setLightColor(true)
                    .setStatusBarColor(Color.TRANSPARENT)
                    .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                    .setNavColor(Color.TRANSPARENT)//顶部背景色
                    .setWebViewStatusBarColor(Color.TRANSPARENT)//状态栏

                    //号码
                    .setNumberSizeDp(28) //字号
                    .setNumberColor(Color.parseColor("#FFFFFF")) //颜色

                    //页面动画
                    .setAuthPageActIn("in_activity", "out_activity")
                    .setAuthPageActOut("in_activity", "out_activity")

                    //运营商协议名称前后缀
                    .setVendorPrivacyPrefix("《")
                    .setVendorPrivacySuffix("》")

                    //页面背景
                    .setPageBackgroundPath("pink_gradient_background") //drawable下的资源

                    //登录按钮
                    .setLogBtnBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.pink_login_btn_bg))
                    .setScreenOrientation(screenOrientation)
                    .setPrivacyState(false) //是否自动勾选同意协议选项
                    //未选中和已选中图标
                    .setUncheckedImgPath("unchecked") //未选中图标
                    .setCheckedImgDrawable(mActivity.getResources().getDrawable(R.drawable.phone_login_agreement_check_ic))
                    .setUncheckedImgDrawable(mActivity.getResources().getDrawable(R.drawable.phone_login_agreement_uncheck_ic))
                    .setLogBtnText("本机号码一键登录")
                    .setLogBtnTextColor(Color.parseColor("#FFAA00"))
                    .setLogBtnToastHidden(true) //隐藏默认的toast
                    
                    //位置设置 - 全屏布局
                    .setNumFieldOffsetY(280)  // 手机号位置
                    .setLogBtnOffsetY(420)    // 登录按钮位置
                    .setPrivacyOffsetY(500)   // 协议位置
                    .create();
            
            // Applying the built config is the last step; if any earlier call throws, the helper
            // is left without this UI config.
            mAuthHelper.setAuthUIConfig(uiConfig);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化自定义控件
     */
    private void initCustomViews(View view) {
        // 关闭按钮
        TextView btnClose = view.findViewById(R.id.btn_close);
        // Each lookup is null-checked, so a layout lacking one of these ids simply skips that
        // control.
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> {
                // Closing goes through the helper's quitLoginPage rather than finishing mActivity.
                mAuthHelper.quitLoginPage();
            });
        }

        // 邀请码输入框焦点监听
        EditText etInviteCode = view.findViewById(R.id.et_invite_code);
        // Cleared before the watcher is attached, so a code kept from an earlier page view is not
        // reused; the temporary store in Constants is not reset here.
        mInviteCode = "";
        if (etInviteCode != null) {
            etInviteCode.setOnFocusChangeListener((v, hasFocus) -> {
            });
            
            // 添加文本变化监听
            etInviteCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change trims the whole text and overwrites both mInviteCode and the
                    // temporary store, e.g. " AB1 " becomes "AB1", and clearing the field stores
                    // "".
                    String inviteCode = s.toString().trim();
                    mInviteCode = inviteCode;
                    // 保存到临时邀请码变量
                    Constants.INSTANCE.saveTempInviteCode(inviteCode);
                    Log.d("CustomPinkConfig", "保存邀请码: " + inviteCode);
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    
        // 设置其他登录方式点击事件
        setupOtherLoginMethods(view);
    }
    
    /**
     * 设置其他登录方式点击事件
     */
    private void setupOtherLoginMethods(View view) {
        // 微信登录按钮
        ImageView ivWechatLogin = view.findViewById(R.id.iv_wechat_login);
        // The WeChat icon starts the third-party flow, whose results come back to this object's
        // OnLoginListener methods.
        if (ivWechatLogin != null) {
            ivWechatLogin.setOnClickListener(v -> {
                performWechatLogin();
            });
        }
        
        // 手机号登录按钮（如果需要）
        ImageView ivPhoneLogin = view.findViewById(R.id.iv_phone_login);
        if (ivPhoneLogin != null) {
            // The phone icon only closes the auth page; no other login flow is started from here.
            ivPhoneLogin.setOnClickListener(v -> {
                // 如果是返回手机登录，可以关闭当前页面
                mAuthHelper.quitLoginPage();
            });
        }
    }
    
    /**
     * 执行微信登录
     */
    private void performWechatLogin() {
        // 检查微信是否安装
        if (!UmengClient.INSTANCE.isAppInstalled(mActivity, Platform.WECHAT)) {
            // The install check comes first, so the platform login is only started when the app is
            // present; the call below passes this as listener, routing results to onStart,
            // onSucceed, onCancel and onError.
            ToastUtils.show("请先安装微信");
            return;
        }
        // 执行微信登录
        UmengClient.INSTANCE.login(mActivity, Platform.WECHAT, this);
    }

    @Override
    public void onStart(Platform platform) {

    }

    /**
     * mActivity must be a LifecycleOwner, or the cast throws ClassCastException before any request
     * is sent.
     */
    @Override
    public void onSucceed(com.hjq.umeng.Platform platform, UmengLogin.LoginData data) {// 处理微信登录成功
        // The request maps the profile field by field: null strings become "", a null sex becomes
        // 0, and a present one is parsed as an int, e.g. "1" gives 1. An empty invite code is sent
        // as null rather than "".
        String inviteCode = getInviteCode();

        // 调用后端API，使用微信登录接口
        EasyHttp.post((LifecycleOwner) mActivity)
                .api(new AuthCodeLoginApi()
                        .setWechatLoginWithoutPhone(
                                inviteCode.isEmpty() ? null : inviteCode,
                                data.getUnionid() != null ? data.getUnionid() : "",
                                data.getSex() != null ? Integer.parseInt(data.getSex()) : 0,
                                data.getOpenid() != null ? data.getOpenid() : "",
                                data.getName() != null ? data.getName() : "",
                                data.getAvatar() != null ? data.getAvatar() : ""))
                .request(new OnHttpListener<HttpData<AuthCodeLoginApi.Bean>>() {

                    @Override
                    public void onSucceed(HttpData<AuthCodeLoginApi.Bean> result) {
                        // For code 503 the invite code is read again, since it may have changed
                        // during the request, and here an empty one is passed as "" instead of
                        // null.
                        if (result.getCode() == 503) {
                            // 未绑定手机号，跳转到绑定手机页面
                            String currentInviteCode = getInviteCode();
                            BindPhoneActivity.Companion.start(
                                    mActivity,
                                    currentInviteCode.isEmpty()?"":currentInviteCode,
                                    data.getUnionid() != null? data.getUnionid() : "",
                                    data.getSex() != null? Integer.parseInt(data.getSex()) : 0,
                                    data.getOpenid() != null? data.getOpenid() : "",
                                    data.getName() != null? data.getName() : "",
                                    data.getAvatar() != null? data.getAvatar() : ""
                            );
                            // The auth page is closed only after the binding screen has been
                            // started.
                            mAuthHelper.quitLoginPage();
                        }else {

                            // Every code other than 503 takes this path: the account id becomes
                            // the token header that EasyHttp adds to later requests and the stored
                            // current user id, and then the details are fetched.
                            EasyConfig.getInstance().addHeader("token", result.getData().getUserAccountId().toString());
                            // 保存用户ID
                            Constants.INSTANCE.setCurrentUserId(result.getData().getUserAccountId());

                            // 获取用户信息详情
                            loadUserInfo(result.getData().getUserAccountId().toString());
                        }
                    }



                    @Override
                    public void onFail(Exception e) {
                        // e may be null, hence the fallback text for the log line.
                        String errorMsg = e != null ? e.getMessage() : "unknown error";
                        Log.e("CustomPinkConfig", "微信登录API调用失败: " + errorMsg);

                        ToastUtils.show("登录失败，请重试");
                    }
                });
    }

    /**
     * Cancelling does nothing: no toast, and the page stays as it was.
     */
    @Override
    public void onCancel(Platform platform) {

    }

    /**
     * Platform errors show a generic toast; the throwable itself is not logged.
     */
    @Override
    public void onError(Platform platform, Throwable t) {
        ToastUtils.show("登录失败");
    }

    /**
     * 获取当前输入的邀请码
     */
    private String getInviteCode() {
        // Prefers the value cached by the text watcher. If that is empty, it searches the
        // activity's content view for the input and returns its trimmed text, which may itself be
        // "". Lookup errors are logged and also yield "".
        try {
            if (!TextUtils.isEmpty(mInviteCode)) {
                return mInviteCode;
            }
            // 从页面根视图中查找邀请码输入框
            View rootView = mActivity.findViewById(android.R.id.content);
            // If the content view or the input is absent, control falls through to the final empty
            // result.
            if (rootView != null) {
                EditText etInviteCode = rootView.findViewById(R.id.et_invite_code);
                if (etInviteCode != null) {
                    return etInviteCode.getText().toString().trim();
                }
            }
        } catch (Exception e) {
            Log.e("CustomPinkConfig", "获取邀请码失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * 加载用户信息详情
     */
    private void loadUserInfo(String userAccountId) {
        // Fetches details for the id set by onSucceed, with the same LifecycleOwner cast
        // requirement on mActivity.
        EasyHttp.post((LifecycleOwner) mActivity)
                .api(new UserBaseDetailApi().setUserAccountId(userAccountId))
                .request(new OnHttpListener<HttpData<UserBaseDetailApi.Bean>>() {
                    @Override
                    public void onSucceed(HttpData<UserBaseDetailApi.Bean> result) {
                        // A null result, or one that fails isRequestSucceed, does nothing: no
                        // toast, no save, and the page stays open.
                        if (result != null && result.isRequestSucceed()) {
                            // 保存用户信息到本地
                            Constants.INSTANCE.saveUserInfo(result.getData());

                            ToastUtils.show("登录成功");

                            // 延迟一下再关闭，让用户看到成功提示
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                // Runs on the main thread 1000 ms after the success toast, closing
                                // the auth page before finishing mActivity.
                                @Override
                                public void run() {
                                    // 注销授权页面
                                    mAuthHelper.quitLoginPage();
                                    // 关闭当前页面
                                    mActivity.finish();
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        // Failures only log and toast; nothing here closes the auth page or
                        // mActivity, so the user can try again.
                        String errorMsg = e != null ? e.getMessage() : "unknown error";
                        Log.e("CustomPinkConfig", "获取用户信息失败: " + errorMsg);
                        ToastUtils.show("获取用户信息失败，请重试");
                    }
                });
    }
}

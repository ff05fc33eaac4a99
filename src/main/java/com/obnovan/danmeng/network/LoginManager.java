package com.obnovan.danmeng.network;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.Logger;
import com.obnovan.danmeng.util.UserPrefs;

import java.security.MessageDigest;

import org.json.JSONException;

public class LoginManager extends BaseRepository {

    private String tag = LoginManager.class.getSimpleName();

    private static LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public static final String md5(final String s) {
        final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        try {
            byte[] btInput = s.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (byte byte0 : md) {
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void login(String loginName, String nickName, String password, String iconUrl, final int loginType) {
        Logger.logError(tag, "loginIn()...loginName=" + loginName + "--nickName=" + nickName + "--iconUrl=" + iconUrl
                + "--typeLogin=" + loginType);
        ApiRequest<User> failRequest = new ApiRequest<User>("user/userlogin",
                new JsonCallback<User>() {
                    @Override
                    public void onSuccess(User data) {
                        Logger.logError(tag, "loginIn()...onResponse()...data=" + data);
                        if (data == null) {
                            postEvent(new ApiResponses.LoginError(loginType, ApiRequest.CODE_PARSE_ERROR, "data parse error"));
                        } else {
                            postEvent(new ApiResponses.LoginSuccess(loginType, data));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Logger.logError(tag, "loginIn()...onErrorResponse()...code=" + errorCode + "--errorMsg=" + errorMsg);
                        postEvent(new ApiResponses.LoginError(loginType, errorCode, errorMsg));
                    }

                    @Override
                    public User parseResponse(String data) throws JSONException {
                        Logger.logError(tag, "loginIn()...parseData()");
                        User user = JSON.parseObject(data, User.class);
                        if (user != null) {
                            XApplication.currentUser = user;
                            UserPrefs.saveUser(user);
                        }
                        return user;
                    }
                });
        boolean isEmpty = TextUtils.isEmpty(password);
        if (loginType == 4 && isEmpty) {
            postEvent(new ApiResponses.LoginError(4, 924, "password error,"));
        } else {
            failRequest.addParam("loginType", loginType);
            failRequest.addParam("password", md5(isEmpty ? String.valueOf(System.currentTimeMillis()) : password));
            if (!TextUtils.isEmpty(nickName)) {
                failRequest.addParam("nickName", nickName);
            }
            if (!TextUtils.isEmpty(iconUrl)) {
                failRequest.addParam("iconUrl", iconUrl);
            }
            failRequest.addParam("loginName", loginName);
            failRequest.addParam("longitude", XApplication.currentUser.getLongitude());
            failRequest.addParam("latitude", XApplication.currentUser.getLatitude());
            failRequest.addParam("vc","2.3.2");
            failRequest.addParam("ai","Android");
            Log.i("Login", XApplication.currentUser.getLongitude() + "" + XApplication.currentUser.getLatitude());
            sendRequest(failRequest);
        }
    }

    public void findBackPassword(String loginName, String phoneNum, String password, String smsId, String smsCode, final int loginType) {
        ApiRequest<String> failRequest = new ApiRequest<String>(false, true, true, "user/findbackpassword",
                new JsonCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        postEvent(new ApiResponses.PasswordResetResult(true, 0, null));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postEvent(new ApiResponses.PasswordResetResult(false, errorCode, errorMsg));
                    }

                    @Override
                    public String parseResponse(String data) throws JSONException {
                        return data;
                    }
                });
        String md5Password = md5(password);
        failRequest.addParam("loginName", phoneNum);
        failRequest.addParam("password", md5Password);
        failRequest.addParam("loginType", loginType);
        failRequest.addParam("smsId", smsId);
        failRequest.addParam("smsCode", smsCode);
        failRequest.addParam("latitude", XApplication.currentUser.getLatitude());
        failRequest.addParam("vc","2.3.2");
        failRequest.addParam("ai","Android");
        sendRequest(failRequest);
    }

    /**
     * 注册请求
     */
    public void register(String nickName, String phoneNum, String password, String smsId, String smsCode, final int registerType) {
        ApiRequest<User> failRequest = new ApiRequest<User>(false, true, true, "user/userregister",
                new JsonCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        postEvent(new ApiResponses.RegisterSuccess(user));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postEvent(new ApiResponses.RegisterError(errorCode, errorMsg));
                    }

                    @Override
                    public User parseResponse(String data) throws JSONException {
                        User user = JSON.parseObject(data, User.class);
                        UserPrefs.saveUser(user);
                        return user;
                    }
                });
        String md5Password = md5(password);
        failRequest.addParam("phoneNum", phoneNum);
        failRequest.addParam("loginName", phoneNum);
        failRequest.addParam("password", md5Password);
        failRequest.addParam("nickName", nickName);
        failRequest.addParam("loginType", registerType);
        failRequest.addParam("smsId", smsId);
        failRequest.addParam("smsId", smsId);
        failRequest.addParam("sex", "0");
        failRequest.addParam("smsCode", smsCode);
        failRequest.addParam("latitude", XApplication.currentUser.getLatitude());
        sendRequest(failRequest);
    }

    /**
     * 发送验证码
     */
    public void sendSmsCode(String phoneNum, int type) {
        ApiRequest<String> failRequest = new ApiRequest<String>(false, true, false, "sendSmsCode/Variablecode",
                new JsonCallback<String>() {
                    @Override
                    public void onSuccess(String code) {
                        if (TextUtils.isEmpty(code)) {
                            postEvent(new ApiResponses.SmsCodeResult(null, 520, null));
                        } else {
                            postEvent(new ApiResponses.SmsCodeResult(code, ApiRequest.CODE_SUCCESS, null));
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postEvent(new ApiResponses.SmsCodeResult(null, errorCode, errorMsg));
                        AppUtils.showToast(XApplication.getAppContext(), errorMsg);
                    }

                    @Override
                    public String parseResponse(String data) throws JSONException {
                        return data;
                    }
                });
        failRequest.addParam("type", type);
        failRequest.addParam("phoneNum", phoneNum);
        failRequest.addParam("vc","2.3.2");
        failRequest.addParam("ai","Android");
        sendRequest(failRequest);

    }
}

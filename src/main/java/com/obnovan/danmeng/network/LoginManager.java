/*
 * Sends the account requests to the server and turns each outcome into an event through postEvent:
 * login, password reset, registration and SMS code. Each method builds an ApiRequest, adds its
 * form parameters and hands it to sendRequest. The request's JsonCallback parses the reply and
 * posts a success or an error event. Passwords go out only as the uppercase hex digest from md5.
 * Login and registration save the parsed user through UserPrefs, and login also makes it
 * XApplication.currentUser. login, findBackPassword and register read coordinates from that field,
 * so it must be set before they are called.
 */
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

    /**
     * Created once when the class loads and returned by every getInstance call.
     */
    private static LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Hex MD5 of the bytes of s in the platform default charset: the 16-byte digest gives 32
     * uppercase characters. Any exception, including a null s failing at getBytes, is printed and
     * the result is null.
     */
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
                // A byte with its top bit set widens to a negative int, so the mask keeps only the
                // high nibble: 0xA7 becomes 0xFFFFFFA7, shifts to 0x0FFFFFFA, masks to 0xA and
                // writes 'A', then the next line writes '7'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every outcome posts LoginSuccess or LoginError carrying loginType, whether it comes from the
     * server or from the password check below.
     */
    public void login(String loginName, String nickName, String password, String iconUrl, final int loginType) {
        Logger.logError(tag, "loginIn()...loginName=" + loginName + "--nickName=" + nickName + "--iconUrl=" + iconUrl
                + "--typeLogin=" + loginType);
        ApiRequest<User> request = new ApiRequest<User>("user/userlogin",
                new JsonCallback<User>() {
                    @Override
                    public void onSuccess(User data) {
                        Logger.logError(tag, "loginIn()...onResponse()...data=" + data);
                        // A null user is reported as LoginError with CODE_PARSE_ERROR, never as a
                        // success.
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
                            // Only a parsed user replaces XApplication.currentUser and is saved,
                            // so a failed parse keeps the previous user and its coordinates.
                            XApplication.currentUser = user;
                            UserPrefs.saveUser(user);
                        }
                        return user;
                    }
                });
        boolean isEmpty = TextUtils.isEmpty(password);
        // Login type 4 cannot go on without a password: it posts LoginError with code 924 and
        // sends nothing.
        if (loginType == 4 && isEmpty) {
            postEvent(new ApiResponses.LoginError(4, 924, "password error,"));
        } else {
            request.addParam("loginType", loginType);
            // Other types with an empty password hash the current time in milliseconds instead, so
            // the password parameter is always a digest.
            request.addParam("password", md5(isEmpty ? String.valueOf(System.currentTimeMillis()) : password));
            // nickName and iconUrl are sent only when non-empty; otherwise the request carries no
            // key for them.
            if (!TextUtils.isEmpty(nickName)) {
                request.addParam("nickName", nickName);
            }
            if (!TextUtils.isEmpty(iconUrl)) {
                request.addParam("iconUrl", iconUrl);
            }
            request.addParam("loginName", loginName);
            // XApplication.currentUser must not be null here, since its coordinates are read.
            request.addParam("longitude", XApplication.currentUser.getLongitude());
            request.addParam("latitude", XApplication.currentUser.getLatitude());
            request.addParam("vc","2.3.2");
            request.addParam("ai","Android");
            Log.i("Login", XApplication.currentUser.getLongitude() + "" + XApplication.currentUser.getLatitude());
            sendRequest(request);
        }
    }

    /**
     * Any reply counts as success and posts PasswordResetResult(true, 0, null); a failure posts
     * false with the server's code and message.
     */
    public void findBackPassword(String loginName, String phoneNum, String password, String smsId, String smsCode, final int loginType) {
        ApiRequest<String> request = new ApiRequest<String>(false, true, true, "user/findbackpassword",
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
        // The login name sent is phoneNum.
        request.addParam("loginName", phoneNum);
        request.addParam("password", md5Password);
        request.addParam("loginType", loginType);
        request.addParam("smsId", smsId);
        request.addParam("smsCode", smsCode);
        request.addParam("latitude", XApplication.currentUser.getLatitude());
        request.addParam("vc","2.3.2");
        request.addParam("ai","Android");
        sendRequest(request);
    }

    /**
     * 注册请求
     */
    public void register(String nickName, String phoneNum, String password, String smsId, String smsCode, final int registerType) {
        ApiRequest<User> request = new ApiRequest<User>(false, true, true, "user/userregister",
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
                        // Saves the parsed user through UserPrefs but, unlike login, leaves
                        // XApplication.currentUser as it was.
                        User user = JSON.parseObject(data, User.class);
                        UserPrefs.saveUser(user);
                        return user;
                    }
                });
        String md5Password = md5(password);
        request.addParam("phoneNum", phoneNum);
        request.addParam("loginName", phoneNum);
        request.addParam("password", md5Password);
        request.addParam("nickName", nickName);
        request.addParam("loginType", registerType);
        request.addParam("smsId", smsId);
        request.addParam("smsId", smsId);
        // Sex is always sent as "0"; this method takes no sex argument.
        request.addParam("sex", "0");
        request.addParam("smsCode", smsCode);
        request.addParam("latitude", XApplication.currentUser.getLatitude());
        sendRequest(request);
    }

    /**
     * 发送验证码
     */
    public void sendSmsCode(String phoneNum, int type) {
        // The reply body, kept as raw text, is the SMS id.
        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "sendSmsCode/Variablecode",
                new JsonCallback<String>() {
                    @Override
                    public void onSuccess(String smsId) {
                        // An empty id counts as failure: SmsCodeResult gets a null id and code
                        // 520, otherwise the id with CODE_SUCCESS.
                        if (TextUtils.isEmpty(smsId)) {
                            postEvent(new ApiResponses.SmsCodeResult(null, 520, null));
                        } else {
                            postEvent(new ApiResponses.SmsCodeResult(smsId, ApiRequest.CODE_SUCCESS, null));
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postEvent(new ApiResponses.SmsCodeResult(null, errorCode, errorMsg));
                        // Besides the event, the server's message is shown as a toast with the
                        // application context.
                        AppUtils.showToast(XApplication.getAppContext(), errorMsg);
                    }

                    @Override
                    public String parseResponse(String data) throws JSONException {
                        return data;
                    }
                });
        request.addParam("type", type);
        request.addParam("phoneNum", phoneNum);
        request.addParam("vc","2.3.2");
        request.addParam("ai","Android");
        sendRequest(request);

    }
}

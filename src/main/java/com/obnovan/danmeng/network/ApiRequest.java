/*
 * Builds a Volley request for the app's JSON envelope API and sends its outcome to a JsonCallback.
 * Parameters from addParam go into the query string for GET (getUrl) or the form body for POST
 * (getParams). On a Volley worker thread, parseNetworkResponse unwraps the envelope and runs
 * callback.parseResponse. Volley then calls deliverResponse or deliverError on the main thread.
 * deliverError turns every kind of failure into one integer code plus a message, and for code 401
 * it also posts a TokenInvalidError event.
 */
package com.obnovan.danmeng.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import io.rong.eventbus.EventBus;

/**
 * 应用服务接口的请求。服务器返回 {"code":200,"msg":"...","object":...}，
 * code 为 200 时把 object 的内容（对象/数组为json文本，字符串为原文，没有时为null）交给
 * {@link JsonCallback#parseResponse(String)} 解析，再把结果交给 {@link JsonCallback#onSuccess(Object)}；
 * 其他 code、网络失败或解析失败都交给 {@link JsonCallback#onError(int, String)}。
 * 两个回调都在主线程执行；callback 为 null 时不处理结果。
 *
 * @param <T> 解析后的数据类型
 */
public class ApiRequest<T> extends Request<T> {

    /** 服务器的成功码 */
    public static final int CODE_SUCCESS = 200;
    /** 服务器说登录凭证(accessToken)已失效 */
    public static final int CODE_TOKEN_INVALID = 401;
    /** 返回内容解析失败 */
    public static final int CODE_PARSE_ERROR = 924;
    /** 没有收到服务器的回应 */
    public static final int CODE_NETWORK_ERROR = 0;

    private final JsonCallback<T> callback;
    /**
     * Fill this before sendRequest, because Volley's dispatcher thread reads it when it builds the
     * URL or the form body.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    /**
     * @param isGet       true 为 GET，false 为表单 POST
     * @param relativeUrl true 表示 url 是相对 {@link BaseRepository#BASE_URL} 的路径
     * @param extra       第三个标志：调用处看不出它的作用（只在关注按钮、注册、找回密码、loadService 处为 true），不改变请求
     * @param url         地址或相对路径
     * @param callback    回调，可以为 null
     */
    public ApiRequest(boolean isGet, boolean relativeUrl, boolean extra, String url, JsonCallback<T> callback) {
        // The third argument is Volley's error listener; it is null because deliverError is
        // overridden and reports to callback directly.
        super(isGet ? Method.GET : Method.POST, relativeUrl ? BaseRepository.BASE_URL + url : url, null);
        this.callback = callback;
    }

    /**
     * 相对 {@link BaseRepository#BASE_URL} 的表单 POST 请求
     */
    public ApiRequest(String relativePath, JsonCallback<T> callback) {
        this(false, true, false, relativePath, callback);
    }

    /**
     * 添加请求参数；值为 null 的参数不发送
     */
    public void addParam(String name, Object value) {
        // Values are stored as String.valueOf text, so an Integer 5 becomes "5"; a second call
        // with the same name replaces the first value.
        if (value != null) {
            params.put(name, String.valueOf(value));
        }
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        // Only GET puts params in the URL; for POST, Volley encodes getParams() into the form body
        // instead. Example: a base path with page=2 gives path?page=2, and a URL that already has
        // ?a=1 gives ?a=1&page=2.
        if (getMethod() == Method.GET && !params.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = builder.build().toString();
        }
        return url;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // Uses the charset from Content-Type and falls back to UTF-8 when none is given.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
        try {
            JSONObject envelope = new JSONObject(body);
            // getInt throws JSONException when code is missing or not numeric, so a body that is
            // not an envelope ends up as CODE_PARSE_ERROR.
            int code = envelope.getInt("code");
            // An absent msg or a JSON null msg both give a null message.
            String msg = envelope.isNull("msg") ? null : envelope.optString("msg");
            if (code != CODE_SUCCESS) {
                // Example: an envelope with code 401 becomes ServerCodeError(401), and
                // deliverError later turns it into a TokenInvalidError event plus onError(401,
                // msg).
                return Response.error(new ServerCodeError(code, msg));
            }
            // An object or array value becomes compact JSON text, a string becomes its raw text
            // and a number becomes its decimal text; an absent or null object gives null.
            String data = envelope.isNull("object") ? null : envelope.get("object").toString();
            // parseResponse runs here on Volley's worker thread, not the main thread; with no
            // callback the result is null, and deliverResponse ignores it.
            T result = callback == null ? null : callback.parseResponse(data);
            // The cache entry is null, so nothing from this response is stored for reuse.
            return Response.success(result, null);
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        } catch (RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        int code;
        String message;
        // ServerCodeError is tested first because it carries the envelope code and has no
        // networkResponse, so otherwise it would fall through to CODE_NETWORK_ERROR.
        if (error instanceof ServerCodeError) {
            code = ((ServerCodeError) error).code;
            message = error.getMessage();
        } else if (error instanceof ParseError) {
            code = CODE_PARSE_ERROR;
            message = String.valueOf(error.getCause() != null ? error.getCause().getMessage() : error.getMessage());
        } else if (error.networkResponse != null) {
            code = error.networkResponse.statusCode;
            message = error.toString();
        } else {
            code = CODE_NETWORK_ERROR;
            message = error.getCause() != null ? error.getCause().toString() : error.toString();
        }
        // The event is posted before onError and even when callback is null, so every request that
        // sees 401 triggers token handling.
        if (code == CODE_TOKEN_INVALID) {
            EventBus.getDefault().post(new ApiResponses.TokenInvalidError(code, message));
        }
        if (callback != null) {
            callback.onError(code, message);
        }
    }

    /**
     * 服务器回应了非成功的 code
     */
    static class ServerCodeError extends VolleyError {
        final int code;

        ServerCodeError(int code, String msg) {
            // The envelope msg becomes getMessage(), which deliverError passes on as the message.
            super(msg);
            this.code = code;
        }
    }
}

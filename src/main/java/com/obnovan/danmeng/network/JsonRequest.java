/*
 * A Volley request that sends form parameters and custom headers and turns the response body into
 * an object of a given class with Gson. Volley calls getParams and getHeaders while sending the
 * request and parseNetworkResponse once the reply arrives. It then calls deliverResponse with the
 * parsed value, which is handed to the listener; failures reach the error listener given to the
 * super constructor.
 */
package com.obnovan.danmeng.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 把返回内容解析成指定类型的json请求
 *
 * @param <T> 解析后的数据类型
 */
public class JsonRequest<T> extends
		Request<T> {

	private final Response.Listener<T> listener;
	private final Map<String, String> params;
	private final Class<T> clazz;
	private final Gson gson;
	private HashMap<String, String> headers;

	/**
	 * 可指定请求方式的json请求构造函数
	 * 
	 * @param params
	 *            请求参数
	 * @param listener
	 *            成功的回调接口
	 */
	public JsonRequest(final int method, final String url,
			final Class<T> clazz, final Map<String, String> params,
			final Response.Listener<T> listener, final Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		gson = new Gson();
		this.clazz = clazz;
		this.params = params;
		this.listener = listener;
		// Headers start empty, and addHeader must be called before the request is queued for them
		// to be sent.
		headers = new HashMap<String, String>();
	}

	/**
	 * 默认是post请求的json请求构造函数
	 * 
	 * @param params
	 *            请求参数
	 * @param listener
	 *            成功的回调接口
	 */
	public JsonRequest(final String url, final Class<T> clazz,
			final Map<String, String> params, final Response.Listener<T> listener,
			final Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		gson = new Gson();
		this.clazz = clazz;
		this.params = params;
		this.listener = listener;
		headers = new HashMap<String, String>();
	}

	@Override
	public Map<String, String> getParams()
			throws AuthFailureError {
		// Without params, falls back to Volley's default from Request.getParams.
		return params != null ? params : super.getParams();
	}

	@Override
	public Map<String, String> getHeaders()
			throws AuthFailureError {
		return headers;
	}

	@Override
	protected void deliverResponse(final T response) {
		// A null listener is allowed; the parsed value is then dropped.
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(
			final NetworkResponse response) {
		Response<T> rs;
		try {
			// The body is always decoded as UTF-8, whatever charset the response headers name.
			String json = new String(
					response.data,
					"UTF-8");
			rs = Response.success(
					gson.fromJson(json, clazz),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both decoding and JSON syntax failures become a ParseError, which Volley routes to
			// the error listener instead of deliverResponse.
			rs = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			rs = Response.error(new ParseError(e));
		}
		return rs;
	}

	/**
	 * 添加http请求的header信息
	 * 
	 * @param headerName header名
	 * @param headerValue header值
	 */
	public void addHeader(String headerName, String headerValue) {
		headers.put(headerName, headerValue);
	}

}

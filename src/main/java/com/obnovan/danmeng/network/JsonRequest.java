package com.obnovan.danmeng.network;

import com.android.volley.k;
import com.android.volley.m;
import com.android.volley.o;
import com.android.volley.q.a_2;
import com.android.volley.q.b_2;
import com.android.volley.toolbox.h;
import com.b.c.f;
import com.b.c.v;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 把返回内容解析成指定类型的json请求
 *
 * @param <T> 解析后的数据类型
 */
public class JsonRequest<T> extends
		o<T> {

	private final b_2<T> listener;
	private final Map<String, String> params;
	private final Class<T> clazz;
	private final f gson;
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
			final b_2<T> listener, final a_2 errorListener) {
		super(method, url, errorListener);
		gson = new f();
		this.clazz = clazz;
		this.params = params;
		this.listener = listener;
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
			final Map<String, String> params, final b_2<T> listener,
			final a_2 errorListener) {
		// 1 为 POST
		super(1, url, errorListener);
		gson = new f();
		this.clazz = clazz;
		this.params = params;
		this.listener = listener;
		headers = new HashMap<String, String>();
	}

	@Override
	public Map<String, String> n()
			throws com.android.volley.a_2 {
		return params != null ? params : super.n();
	}

	@Override
	protected Map<String, String> s()
			throws com.android.volley.a_2 {
		return headers;
	}

	@Override
	protected void b(final T response) {
		if (listener != null) {
			listener.a(response);
		}
	}

	@Override
	protected com.android.volley.q<T> a(
			final k response) {
		com.android.volley.q<T> rs;
		try {
			String json = new String(
					response.b,
					"UTF-8");
			rs = com.android.volley.q.a(
					gson.a(json, clazz),
					h.a(response));
		} catch (UnsupportedEncodingException e) {
			rs = com.android.volley.q.a(new m(e));
		} catch (v e) {
			rs = com.android.volley.q.a(new m(e));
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

/*
 * Provides the shared request pipeline for repositories: one lazily created Volley queue, a helper
 * that hands requests to it, a helper that publishes result events on the default EventBus, and a
 * multipart upload path. Subclasses build a request, call sendRequest, and post events from their
 * callbacks. MultipartRequest builds the whole upload body in memory when Volley asks for it. It
 * then returns the raw response text without reading the JSON envelope.
 */
package com.obnovan.danmeng.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import io.rong.eventbus.EventBus;

/**
 * 数据仓库的基类：发送请求、发出结果事件
 */
public class BaseRepository {

    /** 应用服务接口的根地址，相对路径的请求都以它为前缀 */
    public static final String BASE_URL = "http://api.liveshow.example/appService/";

    /**
     * Shared by every repository instance; getRequestQueue creates it on first use.
     */
    private static RequestQueue requestQueue;

    protected BaseRepository() {
    }

    /**
     * synchronized so that two threads calling this first at the same time cannot build and start
     * two queues. NoCache means responses are never stored, and start() launches the dispatcher
     * threads once.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * 发送请求（{@link ApiRequest} 或 {@link JsonRequest}），可在任意线程调用，结果在主线程回调
     */
    public void sendRequest(Request<?> request) {
        getRequestQueue().add(request);
    }

    /**
     * 通过 EventBus 发出结果
     */
    protected void postEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * 上传文件：向 BASE_URL + relPath 发送 multipart/form-data 的 POST 请求。
     *
     * @param relPath  相对路径
     * @param fileKey  文件的表单字段名，发送的是 files 中这个名字对应的本地文件
     * @param files    表单字段名 -> 本地文件路径；路径不是本地文件时按文本字段发送
     * @param params   文本字段
     * @param callback 成功时得到服务器返回的全部内容，失败时得到错误码与信息；在主线程回调
     */
    protected void requestFromServer(String relPath, String fileKey, HashMap<String, String> files,
                                     HashMap<String, String> params, TextCallback callback) {
        // Only the files entry under fileKey is sent, and other entries are ignored. A missing key
        // gives a null path, and then no file part is written.
        sendRequest(new MultipartRequest(BASE_URL + relPath, fileKey, files.get(fileKey), params, callback));
    }

    /**
     * multipart/form-data 的上传请求，回调得到返回的全部文本
     */
    private static class MultipartRequest extends Request<String> {

        private static final String LINE_END = "\r\n";

        /**
         * A per-request boundary taken from the clock; it must not appear inside any part's
         * content, or the server would split the body at that point.
         */
        private final String boundary = "----danmeng" + System.currentTimeMillis();
        private final String fileKey;
        private final String filePath;
        private final Map<String, String> params;
        private final TextCallback callback;

        MultipartRequest(String url, String fileKey, String filePath, Map<String, String> params, TextCallback callback) {
            super(Method.POST, url, null);
            this.fileKey = fileKey;
            this.filePath = filePath;
            this.params = params;
            this.callback = callback;
        }

        @Override
        public String getBodyContentType() {
            return "multipart/form-data; boundary=" + boundary;
        }

        @Override
        public byte[] getBody() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Text fields are written first, then the single file part; fields with null
                // values are skipped.
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (entry.getValue() != null) {
                            writeText(out, entry.getKey(), entry.getValue());
                        }
                    }
                }
                if (filePath != null) {
                    File file = new File(filePath);
                    // A path that is not an existing regular file is sent as a text part whose
                    // value is the path itself. Example: fileKey "head" with a path missing on
                    // disk sends name="head" with the path as plain text.
                    if (file.isFile()) {
                        writeFile(out, fileKey, file);
                    } else {
                        writeText(out, fileKey, filePath);
                    }
                }
                // The closing delimiter is written even when no part was written.
                out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            } catch (IOException e) {
                // A read failure becomes an unchecked exception thrown from getBody, which Volley
                // calls on its network thread.
                throw new IllegalStateException("cannot read upload file " + filePath, e);
            }
            return out.toByteArray();
        }

        private void writeText(ByteArrayOutputStream out, String name, String value) throws IOException {
            out.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                    + "Content-Type: text/plain; charset=UTF-8" + LINE_END
                    + LINE_END).getBytes("UTF-8"));
            out.write(value.getBytes("UTF-8"));
            out.write(LINE_END.getBytes("UTF-8"));
        }

        private void writeFile(ByteArrayOutputStream out, String name, File file) throws IOException {
            out.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END
                    + LINE_END).getBytes("UTF-8"));
            // Copies the file into the in-memory body in 8 KB chunks, so the whole file is held in
            // memory; the finally block closes the stream even if a read fails.
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
            out.write(LINE_END.getBytes("UTF-8"));
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // Returns the full response text; no envelope code is checked, so onSuccess also
                // receives server-side failures.
                return Response.success(new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8")), null);
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            if (callback != null) {
                callback.onSuccess(response);
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            if (callback != null) {
                // The code is the HTTP status when a response arrived, otherwise
                // ApiRequest.CODE_NETWORK_ERROR (0). Unlike ApiRequest, this path has no
                // parse-error code and posts no token event.
                int code = error.networkResponse != null ? error.networkResponse.statusCode : ApiRequest.CODE_NETWORK_ERROR;
                String message = error.getCause() != null ? error.getCause().toString() : error.toString();
                callback.onError(code, message);
            }
        }
    }
}

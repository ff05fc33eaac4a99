/*
 * Reads text out of the app's bundled assets and sends one service request whose raw reply is
 * broadcast as an event. readAsset opens the named asset through the application context and
 * passes the stream to readStream. readStream collects every byte into one growing buffer and
 * turns it into a String. Either method returns null when it catches an IOException.
 */
package com.obnovan.danmeng.network;

import android.content.res.AssetManager;

import com.obnovan.danmeng.activity.XApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONException;

/**
 * 处理资源配置
 */
public class AssetConfigManager extends BaseRepository {

    private String tag = getClass().getSimpleName();

    private static AssetConfigManager instance = new AssetConfigManager();

    public static AssetConfigManager getInstance() {
        return instance;
    }

    public String readAsset(String fileName) {
        AssetManager assetManager = XApplication.getAppContext().getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(fileName);
            return readStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String readStream(InputStream is) {
        try {
            byte[] buf = new byte[459800];
            StringBuilder all = new StringBuilder();
            // The first read fills as much of the buffer as it can. On an empty stream it returns
            // -1, so the loop below is skipped and the method returns null.
            int len = is.read(buf);
            // a read may end before the file does: read on to its end, the buffer growing when full
            int n = len;
            while (n != -1) {
                if (len == buf.length) {
                    // Doubling keeps copies few: a full 459800-byte buffer becomes 919600 bytes,
                    // and the next read appends after the bytes already held.
                    buf = Arrays.copyOf(buf, len * 2);
                }
                n = is.read(buf, len, buf.length - len);
                // The last read returns -1, so clamping at zero keeps len equal to the number of
                // bytes actually stored.
                len += Math.max(n, 0);
            }
            if (len != -1) {
                if (buf[buf.length - 1] < 0 && is.available() != 0) {
                    //避免最后的缓冲区刚好将中文分割开
                    int cut_len = 0;
                    int index_buf = buf.length - 1;
                    int real_len = len;
                    // Walks back over trailing bytes with the high bit set, which are parts of a
                    // multi-byte character, so they are decoded together with the bytes still
                    // unread.
                    while (buf[index_buf] < 0) {
                        cut_len++;
                        real_len--;
                        index_buf--;
                    }

                    String str = new String(buf, 0, real_len);
                    all.append(str);
                    //下一个缓冲的长度
                    int next_len = 3 - (cut_len % 3) + cut_len;
                    byte[] next_buf = new byte[next_len];
                    for (int i = 0; i < cut_len; i++) {
                        next_buf[i] = buf[real_len + i];
                    }
                    is.read(next_buf, cut_len, next_len - cut_len);
                    all.append(new String(next_buf));
                } else {
                    String str = new String(buf, 0, len);
                    all.append(str);
                }
                return all.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void loadService(int articleId, int state) {
        ApiRequest<String> request = new ApiRequest<String>(true, true, true, "http://api.host.example/service/",
                new JsonCallback<String>() {
                    @Override
                    public void onSuccess(String str) {
                        // The body passes through parseResponse unchanged, so subscribers receive
                        // the raw reply text.
                        postEvent(new ApiResponses.ServiceContent(str));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postEvent(new ApiResponses.BasicApiError(errorCode, errorMsg));
                    }

                    @Override
                    public String parseResponse(String data) throws JSONException {
                        return data;
                    }
                });
        request.addParam("name","value");
        sendRequest(request);
    }
}

/*
 * Sends the SDK's POST requests through one shared Volley queue and gives each outcome to the
 * Callback passed to the constructor. postJson posts a JSON body to the instance's url. postForm
 * treats the url string itself as the form body and posts it to FORM_URL. Every request adds the
 * logged-in uid and token from SdkCache, decodes the reply text, turns off caching and retries,
 * and joins a queue that is rebuilt whenever LogUtil's application context changes.
 */
package com.android.net;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK的HTTP请求（Volley，共用一个请求队列，结果在主线程回调）
 */
public class SdkHttpClient {
    // 客服表单的提交地址
    public static final String FORM_URL = "https://api-sdk.example/sdk/1.0/service/ask";

    /**
     * Shared by every instance; queue() creates it lazily and ties it to queueContext.
     */
    private static RequestQueue requestQueue;
    private static Context queueContext;

    private final String url;
    private final Map<String, String> headers;
    private final Callback callback;

    public interface Callback {
        void onSuccess(String response);

        void onError(VolleyError error);
    }

    public SdkHttpClient(String url, Map<String, String> headers, Callback callback) {
        this.url = url;
        this.headers = headers;
        this.callback = callback;
    }

    /**
     * 以 JSON 提交，body 为空时提交 {}
     */
    public void postJson(JSONObject body) {
        send(url, (body == null ? "{}" : body.toString()), "application/json; charset=utf-8");
    }

    /**
     * 把 url 中的参数串以表单提交到客服地址
     */
    public void postForm() {
        send(FORM_URL, url, "application/x-www-form-urlencoded; charset=utf-8");
    }

    /**
     * Builds a one-shot StringRequest whose listeners only forward to callback. The anonymous
     * overrides supply the headers, the content type, the body and the response decoding.
     */
    private void send(String target, final String body, final String contentType) {
        StringRequest request = new StringRequest(Request.Method.POST, target, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh map on each call, so the caller's map is only read. The uid and token
                // entries are put last and replace any caller entries with the same keys.
                Map<String, String> all = new HashMap<>();
                if (headers != null) {
                    all.putAll(headers);
                }
                // 已登录时带上用户标识
                if (SdkCache.userInfo != null && !TextUtils.isEmpty(SdkCache.userInfo.uid)
                        && !TextUtils.isEmpty(SdkCache.userInfo.token)) {
                    // Reached only when both uid and token are non-empty; if either is missing,
                    // neither header is added.
                    all.put("uid", SdkCache.userInfo.uid);
                    all.put("token", SdkCache.userInfo.token);
                }
                return all;
            }

            @Override
            public String getBodyContentType() {
                return contentType;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Encoded as UTF-8 to match the charset declared in both content types.
                return body.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // 服务端未声明编码时按 UTF-8 解析
                String text;
                try {
                    // parseCharset takes the charset from the Content-Type header, or "UTF-8" when
                    // none is declared. An unknown charset name lands in the catch and falls back
                    // to UTF-8.
                    text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    text = new String(response.data, StandardCharsets.UTF_8);
                }
                return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // POST 不缓存也不重发
        request.setShouldCache(false);
        // 10-second timeout, zero retries and a backoff multiplier of 1, which has no effect
        // without retries. A timed-out POST is reported once through onError and is never sent a
        // second time.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        queue().add(request);
    }

    /**
     * Synchronized so concurrent senders share one queue. The first call builds it. If
     * LogUtil.getAppContext() returns a different object from the one the queue was built with,
     * the old queue is stopped and a new one is built on the new context.
     */
    private static synchronized RequestQueue queue() {
        Context context = LogUtil.getAppContext();
        if (requestQueue == null || queueContext != context) {
            if (requestQueue != null) {
                requestQueue.stop();
            }
            queueContext = context;
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}

/*
 * Sends a request after signing its URL through EncryptUtil.signRequest. The body is encrypted
 * with the same SM4 secret, hex setting and IV, then POSTed as JSON over OkHttp. The call blocks
 * and returns the raw Response, or null when the call fails with an IOException.
 */
package com.melnelio.data.util;

import com.melnelio.data.entity.JxDataRequest;
import com.melnelio.data.sm4.SM4Utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 发送请求
 */
public class RequestUtil {

    public static Logger log = Logger.getLogger(RequestUtil.class.toString());

    /**
     * 发送请求
     * @param request 请求对象
     * @return 返回请求response
     */
    public static Response sendRequest(JxDataRequest request) {
        // These settings match signRequest's, so the body and the sign share one key and IV.
        SM4Utils sm4 = new SM4Utils();
        // 设置密钥
        sm4.secretKey = request.getSecret();
        sm4.hexString = true;
        sm4.iv = EncryptUtil.SM4_IV;
        // 对请求对象进行签名生成URL
        request = EncryptUtil.signRequest(request);
        // 发送请求
        return postRequest(request.getUrl(), sm4.encryptData_CBC(request.getBody()));
    }

    /**
     * 发送请求
     * @param url 请求url
     * @param body 请求body
     * @return 返回请求response
     */
    private static Response postRequest(String url, String body) {
        // A new client is built on every call, each with 20-second timeouts.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        // The check runs on the encrypted text, so "[]" is sent as-is when encryption yields null
        // or empty.
        if (body == null || "".equals(body)) {
            body = "[]";
        }
        RequestBody requestBody = RequestBody.create(
                body,
                MediaType.get("application/json;charset=UTF-8")
        );
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        try {
            // Non-success status codes are returned like any other and only logged. The caller
            // must close the Response.
            Response response = client.newCall(request).execute();
            log.info("response.code:" + response.code());
            log.info("response.message:" + response.message());
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, so callers must handle null.
        return null;
    }
}

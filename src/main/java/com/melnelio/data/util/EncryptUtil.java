/*
 * Signs a request by putting its key and a millisecond timestamp into its variables and sorting
 * all variable names. The sorted map is then serialized to JSON and SM4-CBC encrypted with the
 * request secret and a fixed IV. The result is added as "sign", and every variable is appended to
 * the URL as a query string. The request object itself is rewritten and returned.
 */
package com.melnelio.data.util;

import com.alibaba.fastjson.JSONObject;
import com.melnelio.data.entity.JxDataRequest;
import com.melnelio.data.sm4.SM4Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 请求加签
 */
public class EncryptUtil {

    /**
     * SM4 CBC IV
     */
    static final String SM4_IV = "31313131313131313131313131313131";

    /**
     * 请求签名
     * @param request 请求对象
     * @return JxDataRequest 签名后的请求对象
     */
    public static JxDataRequest signRequest(JxDataRequest request) {
        String url = request.getUrl();
        String key = request.getKey();
        String secret = request.getSecret();
        if (isEmpty(url) || isEmpty(key) || isEmpty(secret)) {
            throw new RuntimeException("url、key、secret不能为空");
        }
        // The query string is built below, so the incoming URL must carry none.
        if (url.contains("?") || url.contains("&")) {
            throw new RuntimeException("URL挂参请放入JxDataRequest的variables参数中，类型为Map<String, String>");
        }
        // Only a null map is replaced by a new HashMap; a caller's map is modified in place with
        // key, timestamp and sign.
        Map<String, String> variables = Optional.ofNullable(request.getVariables()).orElse(new HashMap<>());
        // 添加key
        variables.put("key", request.getKey());
        // 添加timestamp
        variables.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // 添加排序后map
        List<String> keyDictList = new ArrayList<String>(variables.keySet());
        // Sorting fixes the signed order. For example, variables {b=2} serialize as
        // {"b":"2","key":...,"timestamp":...}, because the LinkedHashMap keeps that order.
        Collections.sort(keyDictList);
        LinkedHashMap<Object, Object> linkedHashMap = new LinkedHashMap<>();
        keyDictList.forEach(x -> linkedHashMap.put(x, variables.get(x)));
        // 生成签名
        SM4Utils sm4 = new SM4Utils();
        sm4.secretKey = secret;
        sm4.hexString = true;
        sm4.iv = SM4_IV;
        // The sign is computed before it is stored, so it covers every variable except itself.
        String sign = sm4.encryptData_CBC(JSONObject.toJSONString(linkedHashMap));
        variables.put("sign", sign);
        // 处理URL
        StringBuffer stringBuffer = new StringBuffer(url);
        // Parameters follow the variables map's own iteration order, not the sorted order. The
        // first gets "?", since the URL was checked to contain none, and the rest get "&".
        variables.forEach((k, v) -> {
            if (!stringBuffer.toString().contains("?")) {
                stringBuffer.append("?");
            } else {
                stringBuffer.append("&");
            }
            stringBuffer.append(k).append("=").append(v);
        });
        request.setUrl(stringBuffer.toString());
        return request;
    }

    /**
     * 判断字符串是否为空
     * @param str
     * @return str是null或者‘’  返回true, 否则返回 false
     */
    private static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

}

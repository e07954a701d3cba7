/*
 * Checks encryption, signing and sending: encrypt reproduces the SM4 settings that the sign
 * parameter and the posted body are expected to use, so the later tests compute their expected
 * values through it. The instance initializer gives each test a request with key and secret set,
 * to which the tests then add a URL, variables and a body. A MockWebServer receives the requests
 * in the sending test.
 */
package com.melnelio.data.util;

import com.melnelio.data.entity.JxDataRequest;
import com.melnelio.data.sm4.SM4Utils;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.*;

public class SecurityTest {

    private static final String SECRET = "0123456789abcdeffedcba9876543210";

    private final JxDataRequest request = new JxDataRequest();

    {
        request.setKey("k");
        request.setSecret(SECRET);
    }

    private static String encrypt(String text) {
        SM4Utils sm4 = new SM4Utils();
        sm4.secretKey = SECRET;
        sm4.hexString = true;
        sm4.iv = EncryptUtil.SM4_IV;
        return sm4.encryptData_CBC(text);
    }

    @Test
    public void encryptsAsOpensslDoes() {
        // The 32 UTF-8 bytes of this JSON come out as 48 bytes (96 hex digits), because padding
        // adds a whole block when the length is already a multiple of 16.
        assertEquals("3e1eb5057d38fffebb3689f384ffdf3f742cdd490eeeaca349d20b4b87e8bf0967d9f4a60c5f3a6543235151bc8db030",
                encrypt("{\"名称\":\"测试数据\",\"id\":1}"));
    }

    @Test
    public void signsSortedParametersAndRefusesBadUrls() {
        request.setUrl("http://h/a");
        request.setVariables(new HashMap<>());
        request.getVariables().put("p", "1");
        request.getVariables().put("a", "b");
        HttpUrl url = HttpUrl.get(EncryptUtil.signRequest(request).getUrl());
        assertEquals("b1k", url.queryParameter("a") + url.queryParameter("p") + url.queryParameter("key"));
        // The sign is the encrypted JSON of every parameter except sign, with keys sorted and the
        // timestamp read back from the signed URL.
        assertEquals(encrypt("{\"a\":\"b\",\"key\":\"k\",\"p\":\"1\",\"timestamp\":\"" + url.queryParameter("timestamp") + "\"}"),
                url.queryParameter("sign"));
        // A URL that already has a query, or an empty one, must raise a RuntimeException.
        request.setUrl("http://h/a?b=1");
        assertThrows(RuntimeException.class, () -> EncryptUtil.signRequest(request));
        request.setUrl("");
        assertThrows(RuntimeException.class, () -> EncryptUtil.signRequest(request));
    }

    @Test
    public void postsEncryptedBodyToSignedUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        // The second response serves the later send with a null body.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("ok"));
        server.enqueue(new MockResponse());
        request.setUrl(server.url("/a").toString());
        request.setBody("{}");
        Response response = RequestUtil.sendRequest(request);
        assertEquals("201 ok", response.code() + " " + response.body().string());
        RecordedRequest recorded = server.takeRequest();
        // Sending replaces the request's URL with the signed one, so getUrl() matches what the
        // server received, and the body arrives encrypted.
        assertEquals("POST " + request.getUrl() + " " + encrypt("{}"),
                recorded.getMethod() + " " + recorded.getRequestUrl() + " " + recorded.getBody().readUtf8());
        // The URL is reset because the previous send left it signed, and signing rejects a URL
        // that has a query.
        request.setUrl(server.url("/a").toString());
        request.setBody(null);
        RequestUtil.sendRequest(request);
        // A null body is posted as the literal [], not encrypted.
        assertEquals("[]", server.takeRequest().getBody().readUtf8());
        server.shutdown();
    }
}

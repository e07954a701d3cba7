/*
 * Wraps SM4 for strings: the public fields must be set first, then each call expands the key
 * again, encrypts the plaintext's UTF-8 bytes in CBC mode and hex-encodes the result.
 */
package com.melnelio.data.sm4;

import okio.ByteString;

import java.nio.charset.StandardCharsets;

/**
 * SM4 加密工具，hexString 时 secretKey 与 iv 为十六进制
 */
public class SM4Utils {

    public String secretKey;
    public String iv;
    public boolean hexString;

    /**
     * SM4 CBC 加密
     * @param plainText 明文
     * @return 小写十六进制密文，明文为空时原样返回
     */
    public String encryptData_CBC(String plainText) {
        if (plainText == null || "".equals(plainText)) {
            return plainText;
        }
        SM4_Context ctx = new SM4_Context();
        SM4.setKey(ctx, bytes(secretKey));
        return ByteString.of(SM4.cryptCbc(ctx, bytes(iv), plainText.getBytes(StandardCharsets.UTF_8))).hex();
    }

    private byte[] bytes(String text) {
        // With hexString, 32 hex digits give the 16 key bytes SM4 reads.
        return hexString ? ByteString.decodeHex(text).toByteArray() : text.getBytes(StandardCharsets.UTF_8);
    }
}

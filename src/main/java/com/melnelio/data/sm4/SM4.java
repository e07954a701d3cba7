/*
 * Encrypts bytes with SM4 in CBC mode: setKey expands a 16-byte key into 32 round keys stored in
 * the context, and cryptCbc then uses them block by block. Both run the same 32-round routine over
 * a 36-word array filled by load, differing only in the round constants and the rotation amounts
 * passed in. setKey must fill a context before cryptCbc uses it.
 */
package com.melnelio.data.sm4;

import okio.ByteString;

import java.util.Arrays;

/**
 * SM4 分组密码（GB/T 32907-2016），仅加密
 */
public class SM4 {

    private static final byte[] SBOX = ByteString.decodeHex(
            "d690e9fecce13db716b614c228fb2c052b679a762abe04c3aa441326498606999c4250f491ef987a33540b43edcfac62"
            + "e4b31ca9c908e89580df94fa758f3fa64707a7fcf37317ba83593c19e6854fa8686b81b27164da8bf8eb0f4b70569d35"
            + "1e240e5e6358d1a225227c3b01217887d40046579fd327524c3602e7a0c4c89eeabf8ad240c738b5a3f7f2cef96115a1"
            + "e0ae5da49b341a55ad933230f58cb1e31df6e22e8266ca60c02923ab0d534e6fd5db3745defd8e2f03ff6a726d6c5b51"
            + "8d1baf92bbddbc7f11d95c411f105ad80ac13188a5cd7bbd2d74d012b8e5b4b08969974a0c96777e65b9f109c56ec684"
            + "18f07dec3adc4d2079ee5f3ed7cb3948").toByteArray();

    private static final long[] FK = {0xa3b1bac6L, 0x56aa3350L, 0x677d9197L, 0xb27022dcL};

    /**
     * Key-expansion round constants; the static block sets byte j of CK[i] to (4i+j)*7 mod 256, so
     * CK[0] is 0x00070e15 and CK[1] is 0x1c232a31.
     */
    private static final long[] CK = new long[32];

    static {
        for (int i = 0; i < 128; i++) {
            CK[i / 4] = (CK[i / 4] << 8) | (i * 7 & 0xff);
        }
    }

    /**
     * 读入一个分组为 4 个字
     */
    private static long[] load(byte[] b, int off) {
        // Sized 36 so that rounds can append its 32 output words after the four input words held
        // at indexes 0 to 3.
        long[] x = new long[36];
        for (int i = 0; i < 16; i++) {
            x[i / 4] = (x[i / 4] << 8) | (b[off + i] & 0xff);
        }
        return x;
    }

    /**
     * 32 轮迭代，r 为线性变换的循环左移位数
     */
    private static long[] rounds(long[] x, long[] rk, int... r) {
        for (int i = 0; i < 32; i++) {
            // Each round XORs the three latest words with the round key, passes every byte through
            // SBOX, then XORs b and its rotations into x[i]; the mask keeps words within 32 bits,
            // since b << n carries bits past bit 31.
            long a = x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ rk[i];
            long b = 0;
            for (int j = 24; j >= 0; j -= 8) {
                b = (b << 8) | (SBOX[(int) (a >>> j) & 0xff] & 0xff);
            }
            x[i + 4] = x[i] ^ b;
            for (int n : r) {
                x[i + 4] ^= ((b << n) | (b >>> (32 - n))) & 0xffffffffL;
            }
        }
        return x;
    }

    /**
     * 密钥扩展，生成 32 个轮密钥
     */
    public static void setKey(SM4_Context ctx, byte[] key) {
        long[] k = load(key, 0);
        for (int i = 0; i < 4; i++) {
            k[i] ^= FK[i];
        }
        // Words 4 to 35 become the 32 round keys; the four input words are dropped.
        System.arraycopy(rounds(k, CK, 13, 23), 4, ctx.sk, 0, 32);
    }

    /**
     * CBC 模式加密，isPadding 时按 PKCS#7 填充
     */
    public static byte[] cryptCbc(SM4_Context ctx, byte[] iv, byte[] input) {
        // With padding there are always 1 to 16 pad bytes, each holding the pad count: 5 bytes
        // become 16 padded with 11, and 16 bytes become 32 padded with 16. Without padding the
        // input length must already be a multiple of 16.
        int length = ctx.isPadding ? (input.length / 16 + 1) * 16 : input.length;
        byte[] out = Arrays.copyOf(input, length);
        Arrays.fill(out, input.length, length, (byte) (length - input.length));
        for (int off = 0; off < length; off += 16) {
            for (int i = 0; i < 16; i++) {
                // Works in place, so the previous block in out is already ciphertext, which gives
                // the CBC chaining; iv needs at least 16 bytes.
                out[off + i] ^= off == 0 ? iv[i] : out[off - 16 + i];
            }
            long[] x = rounds(load(out, off), ctx.sk, 2, 10, 18, 24);
            for (int i = 0; i < 16; i++) {
                // Writes the last four words in reverse order, x[35] first, each word big-endian;
                // for example i = 5 takes x[34] >>> 16.
                out[off + i] = (byte) (x[35 - i / 4] >>> (24 - 8 * (i % 4)));
            }
        }
        return out;
    }
}

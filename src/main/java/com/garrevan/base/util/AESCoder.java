/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. Both directions go
 * through one doFinal helper that builds a new Cipher on each call.
 */
package com.garrevan.base.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 CBC 加解密(局域网/云端协议使用, 密钥与向量各16字节)
 */
public class AESCoder {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, data, key, iv);
    }

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws. Padding rounds
     * ciphertext up to a multiple of 16 bytes, e.g. 20 bytes of data encrypt to 32.
     */
    private static byte[] doFinal(int mode, byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}

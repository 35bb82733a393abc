/*
 * Encrypts data with an RSA public key given as Base64 text in X.509 form, using PKCS#1 v1.5
 * padding.
 */
package com.garrevan.base.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加密
 */
public class AdvanceRSAUtils {

    /**
     * @param data 明文
     * @param publicKey BASE64 编码的 X.509 公钥
     */
    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        // With this padding one call accepts at most the key size in bytes minus 11. For example a
        // 1024-bit key takes at most 117 bytes, and longer data makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}

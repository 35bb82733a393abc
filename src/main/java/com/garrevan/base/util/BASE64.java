/*
 * Decodes Base64 text to bytes with the android.util.Base64 default flags. Malformed input makes
 * decode throw IllegalArgumentException.
 */
package com.garrevan.base.util;

import android.util.Base64;

/**
 * BASE64 解码
 */
public class BASE64 {

    public static byte[] decryptBASE64(String key) throws Exception {
        return Base64.decode(key, Base64.DEFAULT);
    }
}

/*
 * Encodes bytes as Base64 on a single line, because NO_WRAP leaves out line breaks.
 */
package com.garrevan.base.util;

import android.util.Base64;

/**
 * BASE64 编码(无换行)
 */
public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

package com.iflytek.msc;

/**
 * Stand-in for the iFlytek MSC native library loader: the native library is not shipped here,
 * so it is never loaded.
 */
public class MSC {

    public static boolean isLoaded() {
        return false;
    }
}

package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek MSC SDK's Setting: only the debug switch the speech logger reads.
 */
public class Setting {

    public static boolean DEBUG = false;
}

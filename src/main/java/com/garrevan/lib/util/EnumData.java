/*
 * Numeric codes for client types, with a hand-written lookup from int to constant.
 */
package com.garrevan.lib.util;

public class EnumData {

    /**
     * 客户端类型枚举
     */
    public enum ClientType {
        ANDROID(1),
        IOS(2),
        WINDOW(3),
        WEB(4),
        WEIXIN(5);

        ClientType(int value) {
            this.value = value;
        }

        private int value = 0;

        /**
         * This int overload returns null for any code outside 1 to 5. It differs from the built-in
         * valueOf that takes a constant name.
         */
        public static ClientType valueOf(int value) {    //手写的从int到enum的转换函数
            switch (value) {
                case 1:
                    return ANDROID;
                case 2:
                    return IOS;
                case 3:
                    return WINDOW;
                case 4:
                    return WEB;
                case 5:
                    return WEIXIN;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }
}

package com.garrevan.lib;

import com.garrevan.zhongkongranbao.R;

/**
 * 资源别名: 消息进程及库代码引用的资源id, 指向应用的 R
 */
public class AppResource {

    /** 字符串资源 */
    public static class StringRes {
        public static final int tip_server_unconnect = R.string.tip_server_unconnect;
        public static final int error_response = R.string.error_response;
    }
}

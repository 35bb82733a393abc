/*
 * Gathers resource ids from the app's generated R class into small nested holder classes, so code
 * elsewhere refers to AppResource names instead of R. Each field just copies one R id, and nothing
 * is computed. Two string holders exist: StringRes is named for use by the message process and
 * library code, and string for pages and dialogs. Two names, tip_server_unconnect and
 * tip_network_unavailable, appear in both holders and point at the same R entry.
 */
package com.garrevan.lib;

import com.garrevan.zhongkongranbao.R;

/**
 * 资源别名: 消息进程及库代码引用的资源id, 指向应用的 R
 */
public class AppResource {

    /** 字符串资源 */
    public static class StringRes {
        /**
         * Same R id as string.tip_server_unconnect, so editing that string resource changes the
         * text under both names.
         */
        public static final int tip_server_unconnect = R.string.tip_server_unconnect;
        public static final int error_response = R.string.error_response;
        public static final int server_unconnect = R.string.server_unconnect;
        /**
         * Shared with string.tip_network_unavailable; both resolve to one resource.
         */
        public static final int tip_network_unavailable = R.string.tip_network_unavailable;
        public static final int tip_sdcard_not_exists = R.string.tip_sdcard_not_exists;
        /**
         * Used with child_leave_tip as the title and body of the child-leave alarm dialog.
         */
        public static final int child_leave_title = R.string.child_leave_title;
        public static final int child_leave_tip = R.string.child_leave_tip;
        public static final int app_download_update = R.string.app_download_update;
        public static final int app_download_progress = R.string.app_download_progress;
        public static final int app_download_fail = R.string.app_download_fail;
        public static final int tip_app_download_fail = R.string.tip_app_download_fail;
        public static final int illegal_app_addr = R.string.illegal_app_addr;
    }

    /** 字符串资源(页面与对话框) */
    public static class string {
        /**
         * Duplicate of StringRes.tip_server_unconnect under the page-side holder; either name can
         * be used.
         */
        public static final int tip_server_unconnect = R.string.tip_server_unconnect;
        public static final int tip_network_unavailable = R.string.tip_network_unavailable;
        public static final int virtual_device_no_opera = R.string.virtual_device_no_opera;
        public static final int app_account_error = R.string.app_account_error;
        public static final int cancel = R.string.cancel;
        public static final int confirm = R.string.confirm;
        public static final int kick_out_title = R.string.kick_out_title;
        public static final int kick_out_tip = R.string.kick_out_tip;
        public static final int kick_out_relogin = R.string.kick_out_relogin;
        public static final int update = R.string.update;
        public static final int app_updating = R.string.app_updating;
        public static final int app_upgrade_dialog_title = R.string.app_upgrade_dialog_title;
        public static final int app_upgrade_content = R.string.app_upgrade_content;
        public static final int app_upgrade_update_later = R.string.app_upgrade_update_later;
    }

    /** 数组资源 */
    public static class array {
        /**
         * An array resource id, so it must be read with an array getter such as getStringArray,
         * not getString.
         */
        public static final int client_types = R.array.client_types;
    }

    /** 控件id */
    public static class id {
        /**
         * View ids, so they only resolve inside a layout that declares them.
         */
        public static final int g_plus_loading = R.id.g_plus_loading;
        public static final int g_plus_roundProgressBar = R.id.g_plus_roundProgressBar;
    }

    /** 图片资源 */
    public static class DrawableRes {
        /**
         * Launcher drawable id.
         */
        public static final int ic_launcher = R.drawable.ic_launcher;
    }

    /** 声音资源 */
    public static class RawRes {
        /**
         * Raw sound ids, for example for a media player; none of them is a string.
         */
        public static final int leaveseat = R.raw.leaveseat;
        public static final int alarm_asendy = R.raw.alarm_asendy;
        public static final int seat = R.raw.seat;
    }
}

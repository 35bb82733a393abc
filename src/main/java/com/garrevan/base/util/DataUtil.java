/*
 * Thin static wrapper over DBUtil.instance() for message, device and user queries. The methods
 * that act on the current user read the uid from Global.user at call time, so they need
 * Global.user to be set.
 */
package com.garrevan.base.util;

import android.content.ContentValues;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库访问的便捷入口: 以当前登录用户(uid)为条件调用 DBUtil
 */
public class DataUtil {

    /**
     * Read on every call rather than cached, so the next query picks up a user switch.
     */
    private static String uid() {
        return Global.user.getUid();
    }

    public static long addMsg(Msg msg) {
        return DBUtil.instance().addMsg(msg);
    }

    public static Device getUserDeviceByDid(String did, String uid) {
        return DBUtil.instance().getUserDeviceByDid(did, uid);
    }

    public static Device getDeviceByDid(String did, String uid) {
        return DBUtil.instance().getDeviceByDid(did, uid);
    }

    /** 删除当前用户某设备的设备消息 */
    public static void deleteDeviceMsgById(String did) {
        DBUtil.instance().deleteDeviceMsgById(did, uid());
    }

    public static Msg getMsgWithId(String id) {
        return DBUtil.instance().getMsgWithId(id, null);
    }

    /** 当前用户某类型的未读消息数 */
    public static int getUnReadMsgCount(String type) {
        return DBUtil.instance().getUnReadMsgCount(null, type, uid());
    }

    /**
     * 分页读取当前用户的消息
     * @param msgType typeOfficial / typeDevice
     * @param deviceId 为空时不按设备过滤
     */
    public static List<Msg> getMsgList(String msgType, int page, int count, String deviceId) {
        // The fragment starts with "and", so it is meant to follow another condition. Values are
        // passed as ? arguments, not pasted into the SQL. Example: type t with device d1 gives
        // "and TYPE=? and DEVICE=?" with arguments [t, d1]. A null deviceId keeps only the type
        // filter, while an empty string still filters by device.
        String where = "and TYPE=?";
        List<String> args = new ArrayList<String>();
        args.add(msgType);
        if (deviceId != null) {
            where += " and DEVICE=?";
            args.add(deviceId);
        }
        return DBUtil.instance().getMsgWithPage(page, count, where, args.toArray(new String[args.size()]), uid());
    }

    public static void deleteMsg(String id) {
        DBUtil.instance().deleteMsg(id);
    }

    public static void updateMsg(String id, String[] columns, String[] values) {
        ContentValues cv = new ContentValues();
        // Columns and values are paired by index. values must be at least as long as columns, or
        // the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i++) {
            cv.put(columns[i], values[i]);
        }
        DBUtil.instance().updateMsg(cv, "ID=?", new String[]{id});
    }

    /** 从数据库重新读取当前用户信息 */
    public static void loadUser() {
        // Passes Global.user itself together with its own uid as the UID key.
        DBUtil.instance().loadUser(Global.user, DBUtil.KeyType.UID, uid());
    }
}

/*
 * Holds the upgrade information reported for a device and for its module in two nested beans, and
 * merges them into single answers. Either part may be null. The merged getters for cancel, info
 * and new version read the device part first and fall back to the module part when the device part
 * is absent or gives no usable value. getTime reads only the device timestamp, and getVersion
 * joins both version strings when both are present.
 */
package com.garrevan.base.domain;

import android.text.TextUtils;

public class DeviceVersion {

    private DevVer deviceVer;
    private ModVer moduleVer;

    public static class DevVer {
        private String info; //升级描述
        private String ver; //版本号
        private int cancel;
        private String newVer; //最新版本号
        private String ts; //时间

        public int getCancel() {
            return cancel;
        }

        public String getInfo() {
            return info;
        }

        public String getNewVer() {
            return newVer;
        }

        public String getTs() {
            return ts;
        }

        public String getVer() {
            return ver;
        }

        public void setCancel(int cancel) {
            this.cancel = cancel;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setNewVer(String newVer) {
            this.newVer = newVer;
        }

        public void setTs(String ts) {
            this.ts = ts;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }
    }

    public static class ModVer {
        private String info;
        private String ver;
        private int cancel;
        private String newVer;

        public int getCancel() {
            return cancel;
        }

        public String getInfo() {
            return info;
        }

        public String getNewVer() {
            return newVer;
        }

        public String getVer() {
            return ver;
        }

        public void setCancel(int cancel) {
            this.cancel = cancel;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setNewVer(String newVer) {
            this.newVer = newVer;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }
    }

    /**
     * Leaves both parts null, a case each merged getter handles.
     */
    public DeviceVersion() {

    }

    /**
     * Returns -1 when neither part is set. The module value is used only when the device part is
     * absent or its cancel equals -1. A device cancel of 0 is kept even if the module holds
     * another value.
     */
    public int getCancel() {
        int temp = deviceVer != null ? deviceVer.getCancel() : -1;
        if (temp == -1) {
            temp = moduleVer != null ? moduleVer.getCancel() : temp;
        }
        return temp;
    }

    public DevVer getDeviceVer() {
        return deviceVer;
    }

    /**
     * Falls back to the module info only when the device info is null. An empty device string is
     * returned as is, unlike getNewVersion, which also skips empty strings.
     */
    public String getInfo() {
        String temp = deviceVer != null ? deviceVer.getInfo() : null;
        if (temp == null) {
            temp = moduleVer != null ? moduleVer.getInfo() : temp;
        }
        return temp;
    }

    public ModVer getModuleVer() {
        return moduleVer;
    }

    /**
     * TextUtils.isEmpty sends both a null and an empty device newVer to the module. The result can
     * still be null or empty when the module has none.
     */
    public String getNewVersion() {
        String temp = deviceVer != null ? deviceVer.getNewVer() : null;
        if (TextUtils.isEmpty(temp)) {
            temp = moduleVer != null ? moduleVer.getNewVer() : temp;
        }
        return temp;
    }

    /**
     * Defaults to the current clock time in milliseconds. The device ts replaces it only when it
     * is non-empty and parses as a long; a parse failure is swallowed so the default stands. The
     * module part has no timestamp and is not read.
     */
    public Long getTime() {
        Long value = System.currentTimeMillis();
        if (deviceVer != null) {
            try {
                if (!TextUtils.isEmpty(deviceVer.getTs())) {
                    value = Long.parseLong(deviceVer.getTs());
                }
            } catch (Exception e) {

            }
        }
        return value;
    }

    /**
     * With both parts present, two non-empty versions are joined with an underscore, so device 1.2
     * and module 3.4 give 1.2_3.4. Otherwise whichever is non-empty is returned, or an empty
     * string. With one part present its ver is returned unchanged, which may be null.
     */
    public String getVersion() {
        if (deviceVer != null && moduleVer != null) {
            if (!TextUtils.isEmpty(deviceVer.getVer()) && !TextUtils.isEmpty(moduleVer.getVer())) {
                return deviceVer.getVer() + "_" + moduleVer.getVer();
            } else if (!TextUtils.isEmpty(deviceVer.getVer())) {
                return deviceVer.getVer();
            } else if (!TextUtils.isEmpty(moduleVer.getVer())) {
                return moduleVer.getVer();
            } else {
                return "";
            }
        } else if (deviceVer != null) {
            return deviceVer.getVer();
        } else if (moduleVer != null) {
            return moduleVer.getVer();
        } else {
            return "";
        }
    }

    public void setDeviceVer(DevVer deviceVer) {
        this.deviceVer = deviceVer;
    }

    public void setModuleVer(ModVer moduleVer) {
        this.moduleVer = moduleVer;
    }
}

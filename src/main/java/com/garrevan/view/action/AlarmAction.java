/*
 * An alarm action. The generic perform does nothing and returns true. perform(DvidInfo) records
 * the level as a string, builds a Msg from the device id, the localized text and the level, and
 * posts it through BaseHandler under code 9002.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.Msg;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.DvidInfo;

public class AlarmAction extends BaseAction {
    private String level;
    private String text;
    private String advise;
    private boolean isRead;
    private String deviceId;

    @Override
    public boolean perform(XmlContainer xmlContainer, Context context, Object... objects) {
        return true;
    }

    public boolean perform(DvidInfo info) {
        level = String.valueOf(info.getLevel());
        Msg msg = new Msg();
        msg.setDeviceId(info.getXmlContainer().getDevice().getId());
        // The text field is resolved through DeviceResources against the alarm's device.
        msg.setContent(DeviceResources.getLocalizedText(info.getXmlContainer().getDevice(), text));
        msg.setLevel(info.getLevel());
        // Receivers must match code 9002 to pick up the alarm message.
        BaseHandler.sendMsg(9002, msg);
        return true;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public String getAdvise() {
        return advise;
    }
}

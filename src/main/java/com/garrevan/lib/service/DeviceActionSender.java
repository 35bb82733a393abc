/*
 * Turns view-layer requests from the ViewBridge interface into outgoing messages. Each method
 * builds an ActsMessage, DeviceOptMessage, ReportMessage or QueryDeviceMessage, fills in a command
 * string and fields from its arguments, and passes it to the MessageDispatcher singleton. The
 * sender keeps no state of its own. isServerConnected only reads the login state of the cloud
 * service client held on CloudWindowApp.
 */
package com.garrevan.lib.service;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.message.query.ActsMessage;
import com.garrevan.lib.message.query.DeviceOptMessage;
import com.garrevan.lib.message.query.QueryDeviceMessage;
import com.garrevan.lib.message.query.ReportMessage;
import com.garrevan.view.bridge.ViewBridge;

public class DeviceActionSender implements ViewBridge {
    /**
     * Created on the first call to getInstance; every later call returns this same object.
     */
    private static DeviceActionSender instance = null;

    /**
     * The private constructor makes getInstance the only way to obtain a sender.
     */
    private DeviceActionSender() {

    }

    public static DeviceActionSender getInstance() {
        if (instance == null) {
            instance = new DeviceActionSender();
        }
        return instance;
    }

    @Override
    public void startActs(String scriptId) {
        ActsMessage message = new ActsMessage(scriptId);
        message.setCmd("actsStart");
        MessageDispatcher.getInstance().sendMessage(message);
    }

    @Override
    public void sendActExpress(String scriptId, String mode) {
        ActsMessage message = new ActsMessage(scriptId);
        // A step request goes out as "actsStep", with the caller's mode carried in the real-step
        // field.
        message.setCmd("actsStep");
        message.setRealStep(mode);
        MessageDispatcher.getInstance().sendMessage(message);
    }

    @Override
    public void sendMultiValue(String devId, String propertyKey, String paramValue) {
        DeviceOptMessage message = new DeviceOptMessage(devId);
        message.setCmd("opt");
        message.setKeyString(propertyKey);
        message.setValueString(paramValue);
        MessageDispatcher.getInstance().sendMessage(message);
    }

    @Override
    public void sendProductValue(String msgId, String modelId, String mid, String ruleSrc) {
        // Maps msgId to from, modelId to product, mid to key and ruleSrc to result, and sets no
        // command string on the message.
        ReportMessage message = new ReportMessage();
        message.setFrom(msgId);
        message.setProduct(modelId);
        message.setKey(mid);
        message.setResult(ruleSrc);
        MessageDispatcher.getInstance().sendMessage(message);
    }

    @Override
    public void sendCommand(String devId, String[] propertyKey, String[] paramValue) {
        DeviceOptMessage message = new DeviceOptMessage(devId);
        message.setCmd("opt");
        message.setKeys(propertyKey);
        message.setValues(paramValue);
        MessageDispatcher.getInstance().sendMessage(message);
    }

    @Override
    public void stopActs(String params) {
        ActsMessage message = new ActsMessage(params);
        message.setCmd("actsStop");
        MessageDispatcher.getInstance().sendMessage(message);
    }

    @Override
    public void sendActsWithDvid(String params, String financeType, String percent) {
        // Unlike start, step and stop, this sets no command string; it only fills menu id and
        // action from financeType and percent.
        ActsMessage message = new ActsMessage(params);
        message.setMenuId(financeType);
        message.setAction(percent);
        MessageDispatcher.getInstance().sendMessage(message);
    }

    @Override
    public boolean isServerConnected() {
        return CloudWindowApp.cloudServiceClient.isServerLoggedIn();
    }

    @Override
    public void queryDevice(String devId) {
        // The query carries only the device id and has no command or fields set here.
        QueryDeviceMessage message = new QueryDeviceMessage(devId);
        MessageDispatcher.getInstance().sendMessage(message);
    }
}

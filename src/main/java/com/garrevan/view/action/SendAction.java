/*
 * Sends a command for the container's device, with the branch picked by cmd: a product value when
 * key is set, "acts" commands, "query", "localMsg" handler messages, or comma-paired dvid/value
 * writes. Each outbound call goes through the global ViewGlobal.viewAction and is skipped when it
 * is null. An optional progress dialog titled from wait is shown first and handed to ViewGlobal.
 * For virtual devices, paired writes are applied locally as a JSON status object instead of being
 * sent.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Log;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ParserUtil;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.util.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：消息发送处理
 * 
 */
public class SendAction extends BaseAction {
    private static final String TAG = SendAction.class.getSimpleName();
	/**
	 * Title for the progress dialog; an "@" prefix marks it as a localized resource key.
	 */
	private String wait = null;
	/**
	 * Contains "acts", equals "query" or "localMsg", or anything else for the dvid/value branch.
	 */
	protected String cmd = null;
	/**
	 * Comma-separated ids, paired by position with the comma-separated value.
	 */
	protected String dvid = null;
	/**
	 * Parsed with Integer.parseInt on each expression send and passed with round to calcExpress.
	 */
	protected String decimal = "0";
	protected String round = "down";
	private Condition condition = null;
	private String key = null;
	private String product = null;

    @Override
    public boolean perform(XmlContainer container, Context context,
            Object... args) {
        Device device = container.getDevice();
        if (device == null) {
            return false;
        }

        // The product path bypasses every later check; key and product are resolved against
        // container variables, but value is sent unchanged.
        if (key != null) {
            String realKey = ParserUtil.explainVariable(container, key);
            String realProduct = ParserUtil.explainVariable(container, product);
            if (ViewGlobal.viewAction != null) {
                ViewGlobal.viewAction.sendProductValue(device.getId(),
                        realProduct, realKey, value);
            }
            return true;
        }

        // With no dvid, setGuess is called with nulls before cmd is validated.
        if(dvid == null){
            device.setGuess(null, null, null);
        }
        if(TextUtils.isEmpty(cmd)){
            Log.e(TAG,"命令为空，无法执行send操作，请检查配置文件！");
            return false;
        }
        // Only the generic branch requires both dvid and value; for example, cmd "acts2" passes
        // with no dvid.
        if(!cmd.contains("acts")  && !"query".equals(cmd) && !"localMsg".equals(cmd) && (TextUtils.isEmpty(dvid)|| TextUtils.isEmpty(value))){
                Log.e(TAG, "Dvid or value is empty, msg will not be send");
                return  false;
        }
        CloudDialog dialog = null;
        if (wait != null) {
            // The localized text is written back to wait, so later runs reuse it.
            if (wait.startsWith("@")) {
                wait = DeviceResources.getLocalizedText(container.getDevice(),
                        wait);
            }
            dialog = DialogUtil.getpProcessDialog(context);
            dialog.setTitle(wait);
            dialog.show();
            ViewGlobal.instance().setDialog(dialog);

        }

        // Exactly "acts" sends one computed value with dvid; any other cmd containing "acts"
        // evaluates value as an expression and sends that instead.
        if (cmd.contains("acts")) {
            if (ViewGlobal.viewAction != null && cmd.equals("acts")) {
                String realValue = null;
                // An empty value sends a null value.
                if (!TextUtils.isEmpty(value)) {
                    realValue = getRealValue(container, value, decimal, round,
                            args);
                }
                ViewGlobal.viewAction.sendActsWithDvid(device.getId(),
                        realValue, dvid);
            } else if (ViewGlobal.viewAction != null ) {
                String express = ParserUtil.calcExpress(container, value,
                        Integer.parseInt(decimal), round);
                ViewGlobal.viewAction.sendActExpress(device.getId(), express);
            }
        } else if (cmd.equals("query")) {
            if (ViewGlobal.viewAction != null) {
                ViewGlobal.viewAction.queryDevice(device.getId());
            }
        } else if (cmd.equals("localMsg")) {
            Device sDevice = device;
            // Virtual devices get a toast and a failure result instead of any message.
            if (sDevice.isVirtual()) {
                ViewUtil.showToast(ResourceIds.string.virtual_device_no_opera);
                return false;
            }
            // Only "matchDeviceType" and "editDeviceName" post handler messages; other values post
            // nothing but still return true.
            if (!TextUtils.isEmpty(value)) {
                if ("matchDeviceType".equals(value)) {
                    BaseHandler.sendMsg(2062, sDevice.getId());
                } else if("editDeviceName".equals(value)){
                    BaseHandler.sendMsg(2083, sDevice.getId());
                }
                return true;
            }
        } else {
            // dvid "a,b" with value "1,2" pairs a with 1 and b with 2; unequal counts fail and
            // close any dialog.
            String[] dvids = dvid.split(",");
            String[] values = value.split(",");
            if (dvids.length != values.length) {
                Log.e("PostMessage", "配置错误：要发送的dvid个数与value个数不一致");
                if (dialog != null) {
                    dialog.dismiss();
                }
                return false;
            } else {
                // Each value is evaluated through calcExpress and appended with a comma, and the
                // final comma is then removed.
                StringBuilder valuesStringBuilder = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    String realValue = ParserUtil.calcExpress(container,
                            values[i], Integer.parseInt(decimal), round);
                    valuesStringBuilder.append(realValue);
                    valuesStringBuilder.append(",");
                }
                valuesStringBuilder.deleteCharAt(valuesStringBuilder.length()-1);
                // Virtual device: each pair updates the device status, and the pairs are built
                // into {"as":{"a":"1","b":"2"},"from":"<id>"} for
                // DeviceViewManager.setDeviceValues.
                if (device.isVirtual()) {
                    String[] realValues = valuesStringBuilder.toString().split(",");
                    StringBuilder virtualString = new StringBuilder();
                    for (int i = 0; i < dvids.length; i++) {
                        virtualString.append(i == 0 ? "" : ",").append("\"").append(dvids[i]).append("\":\"").append(realValues[i]).append("\"");
                        device.updateStatus(dvids[i], realValues[i]);
                    }
                    String msg1 = "{\"as\":{" + virtualString + "},\"from\":\""
                            + device.getId() + "\"}";
                    
                    try {
                        DeviceViewManager.setDeviceValues(device,
                                new JSONObject(msg1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // A real device receives the raw dvid string and the joined computed values in
                    // one call.
                    if (ViewGlobal.viewAction != null) {
                        ViewGlobal.viewAction.sendMultiValue(device.getId(), dvid, valuesStringBuilder.toString());
                    }
                }
            }
        }
        return true;
    }

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

}

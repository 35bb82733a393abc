/*
 * Exchanges appliance guesses with a device. getJson sends product, key, the sender id as did,
 * cmd, mid and result. handle records a received guess on the device, updates the view layer and
 * posts this message with 2064.
 */
package com.garrevan.lib.message.query;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.view.util.ActionUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportMessage extends CommandMessage
{

	private String key;
	private String result;
	private String product;
	private String did;

	public ReportMessage()
	{
		super();
		this.cmd = "report";
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getProduct()
	{
		return product;
	}

	public void setProduct(String deviceType)
	{
		this.product = deviceType;
	}

	public String getResult()
	{
		return result;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	@Override
	public String getJson()
	{
		return Util.getJsonString(new String[] { "product", "key", "did",
				"cmd", "mid", "result" }, new Object[] { product, key, from,
				cmd, mid, result });
	}

	@Override
	public boolean handle(JSONObject root) throws JSONException
	{
		Device device = null;
		if (root != null)
		{
			// A did field means the reply is a guess about a device. Its mid, key and product are
			// copied, which throws JSONException if any is missing, and result becomes "0".
			// Without did, the reply is an acknowledgement from the sender: result becomes "1",
			// and key and product keep their earlier values.
			boolean isSub = root.has("did");
			if (isSub)
			{
				did = root.getString("did");
				mid = root.getString("mid");
				key = root.getString("key");
				product = root.getString("product");
				this.result = "0";
				device = DeviceManager.getInstance().findDevice(did);
				Log.i("DeviceInfoReport", "猜测【" + did + "】上的电器为：" + product);
			}
			else
			{
				this.result = "1";
				Log.i("report", "我猜数据上传成功,id=" + this.from);
				device = DeviceManager.getInstance().findDevice(from);
			}
			
			// A null root or an unknown device skips the update and the post; true is returned in
			// every case.
			if (device != null)
			{
				ActionUtil.changeGuessInfo(device, did, key, product, result);
				
				BaseHandler.sendMsg(2064, this);
				device.setGuess(key, product, result);
			}
		}
		return true;
	}

	@Override
	public boolean handle(byte[] data, byte[] flag)
	{
		return true;
	}

}

/*
 * Keeps one shared registry of device types, one entry per model id, and moves each type's
 * resource status between local checks and download requests. registerDevice adds a type as Normal
 * when its local files pass the check, otherwise as Loading, and sends a DeviceConfigRequest.
 * refreshStatus and checkLocal later re-examine every registered type. The list is guarded by its
 * own monitor, which findByModelId holds only while scanning.
 */
package com.garrevan.view.container;

import android.text.TextUtils;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.view.request.DeviceConfigRequest;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.domain.DeviceType.Status;
import com.garrevan.view.util.DeviceLoadUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeManager {

	private static final String TAG = "b";
	private final List<DeviceType> deviceTypes = new ArrayList<DeviceType>();

	/**
	 * The holder class delays creating the instance until getInstance first runs, and class
	 * initialization makes that creation happen once.
	 */
	private static class SingletonHolder {
		private static DeviceTypeManager INSTANCE = new DeviceTypeManager();
	}

	private DeviceTypeManager() {
	}

	public static DeviceTypeManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * A linear scan that returns the first entry whose model id matches; a null or empty id gives
	 * null.
	 */
	public DeviceType findByModelId(String modelId) {
		if(TextUtils.isEmpty(modelId)) return null;
		synchronized (deviceTypes) {
			for (DeviceType dt : deviceTypes) {
				if (modelId.equals(dt.getModelId()))
					return dt;
			}
		}
		return null;
	}

	/**
	 * 登记设备的类型：本地资源可用则直接为Normal，否则开始下载
	 */
	public void registerDevice(Device device) {
		DeviceType dt = findByModelId(device.getModelId());
		if (dt == null) {
			if (DeviceLoadUtil.localCheck(device.getZipFileName(),device.getFolderName(), device.getModelId())) 
			{
				dt = new DeviceType(device.getModelId(),device.getResVer(), device.getFolderName(), Status.Normal,false);
			} else {
				dt = new DeviceType(device.getModelId(), device.getResVer(),device.getFolderName(), Status.Loading,true);
				DeviceConfigRequest dcr = new DeviceConfigRequest(dt);
				HttpHelper.send(dcr);
			}
			addType(dt);
		}
		// Runs for new and already known types alike, so the stored version follows the most
		// recently registered device.
		dt.setVersion(device.getResVer());
	}
	
	public void addType(DeviceType newType) {
		synchronized (deviceTypes) {
			this.deviceTypes.add(newType);
		}
	}

	public void refreshStatus() {
		List<DeviceType> dts = new ArrayList<DeviceType>();
		synchronized (deviceTypes) {
			for (DeviceType dt : deviceTypes) {
				Status s = dt.getStatus();
				if(s == Status.Normal){
					// Normal types whose detail was already checked go straight to the detail
					// pass. Otherwise the zip is looked for once: a missing zip triggers a
					// download, and the flag is set either way so the file check is not repeated.
					if(dt.isCheckDetail()){
						dts.add(dt);
					}else{
						boolean flag = FileUtil.sdcardFileExist("",
								dt.getZipFileName());
						if(!flag){
							Log.e(TAG,"设备的配置压缩包不存在，直接下载！"+dt.getZipFileName());
							DeviceConfigRequest dcr = new DeviceConfigRequest(dt);
							HttpHelper.send(dcr);
							dt.setStatus(Status.Loading);
						}else{
							dts.add(dt);
						}
						dt.setCheckDetail(true);
					}
				}else if(s != Status.Loading){
					DeviceConfigRequest dcr = new DeviceConfigRequest(dt);
					HttpHelper.send(dcr);
					dt.setStatus(Status.Loading);
				}
			}
		}
		// Detail checking of the collected types runs after the lock is released.
		DeviceLoadUtil dlu = new DeviceLoadUtil();
		dlu.checkAllDetail(dts);
	}

	public void markLoading(String modelId) {
		DeviceType dt = findByModelId(modelId);
		if (dt != null) {
			dt.setStatus(Status.Loading);
		}
	}

	public boolean isNormal(Device device) {
		if (device == null)
			return false;
		DeviceType dt = findByModelId(device.getModelId());
		return dt != null && dt.getStatus() == Status.Normal;
	}

	public void checkLocal() {
		synchronized (deviceTypes) {
			for (DeviceType dt : deviceTypes) {
				// Types that are mid-download are left alone.
				if (dt.getStatus() == Status.Loading)
					continue;
				if (DeviceLoadUtil.localCheck(dt.getZipFileName(), dt.getFolder(),dt.getModelId())) {
					dt.localCheck();
				} else {
					dt.clearStatus();
				}
			}
		}
		// refreshStatus then acts on the statuses just set.
		refreshStatus();
	}

	public boolean isLoading(Device device) {
		if (device == null)
			return false;
		DeviceType dt = findByModelId(device.getModelId());
		return dt != null && dt.getStatus() == Status.Loading;
	}
	
	public void clear(){
		synchronized (deviceTypes) {
			this.deviceTypes.clear();
		}
	}
}

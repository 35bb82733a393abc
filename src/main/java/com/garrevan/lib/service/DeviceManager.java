/*
 * Keeps the process-wide in-memory list of bound devices for the logged-in user and mirrors each
 * change into the local database through DBUtil, keyed by UserSession.loginUser's uid. Devices
 * enter through loadLocalDevices (all at once from the database) or saveDevice (one at a time).
 * They leave through syncDevices, removeDevice or clearDevices, and setDeviceOnline and
 * setDeviceOffline flip their WAN and LAN presence. The devices list is also the lock object for
 * every add, remove, clear and reorder, while cachedDevices is a secondary pool that findDevice
 * falls back to. Registered listeners are called after most changes, and online transitions also
 * post handler messages and request fresh status.
 */
package com.garrevan.lib.service;

import android.content.ContentValues;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Log;
import com.garrevan.lib.device.TreeNode;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.lib.util.LoginSessionUtil;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.DeviceLoadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************
 * 设备管理器
 * **********************************************/
public class DeviceManager {
    private static final String LOG_TAG = "b";

    /**
     * Callbacks run by notifyListeners, in insertion order, on whichever thread made the change.
     */
    private List<DeviceChangeListener> listeners = new ArrayList<DeviceChangeListener>();
    /**
     * Main device list and also the monitor for every structural change, so iterate it only inside
     * synchronized(devices) or through the copy from getDevices().
     */
    private ArrayList<Device> devices = new ArrayList<Device>();
    /**
     * Fallback pool that findDevice and findCachedDevice search when an id is not in the main
     * list; it is not guarded by the devices lock.
     */
    private ArrayList<Device> cachedDevices = new ArrayList<Device>();

    public interface DeviceChangeListener {
        public void onDeviceChanged();
    }

    /**
     * Holder idiom: the JVM creates the singleton the first time getInstance touches this class,
     * and class initialisation guarantees that happens once across threads.
     */
    private static class DeviceManagerHolder {
        private static DeviceManager instance = new DeviceManager();
    }

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return DeviceManagerHolder.instance;
    }

    /**
     * Builds a fresh Device carrying only the listed identity and catalog fields; anything else,
     * such as online flags or status JSON, is left at the new object's defaults, which is the
     * state loadLocalDevices starts each device from.
     */
    private Device copyDevice(Device device) {
        Device result = new Device();
        result.setId(device.getId());
        result.setName(device.getName());
        result.setFirm(device.getFirm());
        result.setProduct(device.getProduct());
        result.setModel(device.getModel());
        result.setModelId(device.getModelId());
        result.setFirstShow(device.isFirstShow());
        result.setDefault(device.isDefault());
        result.setPid(device.getPid());
        result.setResVer(device.getResVer());
        result.setMac(device.getMac());
        result.setOrder(device.getOrder());
        result.setLanPin(device.getLanPin());
        return result;
    }

    /**
     * Exact, case-sensitive id match over cachedDevices only; returns null when nothing matches.
     */
    public Device findCachedDevice(String id) {
        for (Device device : cachedDevices) {
            if (device.getId().equals(id)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Upserts one device: an id known to findDevice (case-insensitive) is updated in place and its
     * row rewritten, while an unknown id is appended and inserted into the database. The whole
     * method holds the devices lock, which findDevice re-enters on the same thread.
     */
    public void saveDevice(Device newDev) {
        synchronized (this.devices) {
            Device dev = findDevice(newDev.getId());
            if (dev != null) {
                ContentValues values = new ContentValues();
                // NEW is reset to 0 on every update, whether or not anything else changed.
                values.put("NEW", "0");
                //没有任何变化
                if (dev.getName().equals(newDev.getName())
                        && dev.getResVer().equals(newDev.getResVer())
                        && dev.getOrder() == newDev.getOrder()
                        && (newDev.getMac() == null || newDev.getMac().equals(dev.getMac()))
                        && (dev.getMac() == null || dev.getMac().equals(newDev.getMac()))) {
                    // Reached when name, resource version and order match and the MAC pair counts
                    // as equal, meaning both null or the same string. A null incoming MAC against
                    // a stored one, or the reverse, falls to the else branch and writes MAC.
                    DBUtil.instance().updateDevice(dev.getId(), values, UserSession.loginUser.getUid());
                } else {//其他信息变更了
                    values.put("NAME", newDev.getName());
                    values.put("VERSION", newDev.getResVer());
                    values.put("ORDERNO", newDev.getOrder());
                    values.put("MAC", newDev.getMac());

                    DBUtil.instance().updateDevice(dev.getId(), values, UserSession.loginUser.getUid());
                    // Only a rename sets the name-changed flag; version, order or MAC changes
                    // alone do not.
                    if (!dev.getName().equals(newDev.getName())) {
                        dev.setNameChanged(true);
                    }
                }
                // In-memory fields are overwritten even when the row was not, so LAN pin and pid,
                // which are not compared above, still follow the incoming device; firstShow is
                // cleared for every known device.
                dev.setName(newDev.getName());
                dev.setLanPin(newDev.getLanPin());
                dev.setResVer(newDev.getResVer());
                dev.setMac(newDev.getMac());
                dev.setPid(newDev.getPid());
                dev.setOrder(newDev.getOrder());
                dev.setFirstShow(false);
            } else {
                // Listeners hear about a new device before its database insert, and the method
                // notifies them again at the end.
                this.devices.add(newDev);
                notifyListeners();
                DBUtil.instance().addDevice(newDev, UserSession.loginUser.getUid());
            }

            // A brand-new online device only gets a status request, an existing one goes through
            // setDeviceOnline with the WAN flag, an existing offline one through setDeviceOffline,
            // and a new offline device is left as received.
            if (newDev.isOnline()) {
                if (dev == null) {
                    MessageDispatcher.getInstance().sendDeviceStatus(newDev.getId());
                } else {
                    setDeviceOnline(newDev.getId(), true);
                }
            } else {
                if (dev != null) {
                    setDeviceOffline(newDev.getId(), true);
                }
            }

            // The model is registered with DeviceTypeManager on both the insert and the update
            // path.
            DeviceTypeManager.getInstance().registerDevice(newDev);
            notifyListeners();
        }
    }

    /**
     * 将设备设置为离线
     *
     * @param id 设备id
     */
    public void setDeviceOffline(String id, boolean wan) {
        // Devices for which DeviceUtil.isFdaDevice holds never go offline through here;
        // loadLocalDevices forces them online.
        if (DeviceUtil.isFdaDevice(id)) {
            return;
        }
        Device device = findDevice(id);
        if (device == null) {
            return;
        }

        // wan selects the flag: true clears the WAN online flag, false clears the LAN flag. Each
        // branch acts only on a real transition, so the device's own message 2006 is posted once
        // per flag change, not on repeated calls.
        if (wan) {
            if (device.isOnline()) {
                device.setOnline(false);
                BaseHandler.sendMsg(2006, id);
                Log.i(LOG_TAG, "Device [" + id + "] 在外网下线");
                JSONArray ota_status = device.getOtaStatus();
                if (ota_status != null) {
                    try {
                        Log.i(LOG_TAG, "set Device otaStatus status TYPE_NOT_IN_UPGRADE");
                        // Overwrites index 1 of the OTA status array with 0, the state the log
                        // line above names; JSONArray.put(int, ...) replaces that slot and pads
                        // with nulls if the array is shorter.
                        ota_status.put(1, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (device.isLanOnline()) {
                device.setLanOnline(false);
                BaseHandler.sendMsg(2006, id);
                ActionUtil.deviceLanChange(id, false);
                Log.i(LOG_TAG, "Device [" + id + "] 在局域网下线");
            }
        }

        //如果是网关设备，其下的子设备也都已离线
        if (device.getPid().equals("1")) {
            // A device whose pid is "1" is treated as a parent: each device whose pid equals its
            // id loses whichever flag the parent no longer has, but never gains one. Every such
            // child is re-announced and listeners notified even when its flags were already false.
            synchronized (this.devices) {
                for (Device e : this.devices) {
                    if (e.getPid().equals(id)) {
                        if (!device.isOnline())
                            e.setOnline(false);
                        if (!device.isLanOnline())
                            e.setLanOnline(false);

                        BaseHandler.sendMsg(2006, e.getId());
                        ActionUtil.deviceOnlineChange(e);
                        notifyListeners();
                    }
                }
            }
        }
        // Views are refreshed only once neither WAN nor LAN presence remains; the online-change
        // action below runs on every call that passed the early returns, even if no flag changed.
        if (!device.isOnline() && !device.isLanOnline()) {
            DeviceViewManager.refreshDeviceViews(device);
        }
        ActionUtil.deviceOnlineChange(device);
    }

    /**
     * Drops local devices whose ids are absent from the server list and deletes their rows. The
     * removal pass runs only when the two sizes differ, ids present only in the incoming list are
     * not added here, and DeviceTypeManager status is refreshed in every case.
     */
    public void syncDevices(List<Device> devices) {
        // 删除已经被解绑的设备
        if (devices.size() != this.devices.size()) {
            boolean has;
            // Matches are collected first and removed after the loop, because removing from
            // this.devices while iterating it would throw ConcurrentModificationException.
            List<Device> removeTmp = new ArrayList<Device>();
            synchronized (this.devices) {
                for (Device old : this.devices) {
                    has = false;

                    for (Device curr : devices) {
                        if (curr.getId().equals(old.getId())) {
                            has = true;
                            break;
                        }
                    }

                    if (!has) {
                        removeTmp.add(old);
                        DBUtil.instance().delDevice(old.getId(), UserSession.loginUser.getUid());
                    }
                }
                this.devices.removeAll(removeTmp);
                notifyListeners();
            }
        }

        DeviceTypeManager.getInstance().refreshStatus();
    }

    /**
     * 初始化本地设备
     */
    public void loadLocalDevices() {
        Log.i(LOG_TAG, "初始化本地设备列表");

        // 设备列表
        DBUtil.instance().getLocalGroupList(UserSession.loginUser.getUid());
        // Rebuilds the main list from the logged-in user's database rows; the list is emptied
        // under the lock first, so a second call replaces entries rather than duplicating them.
        List<Device> list = DBUtil.instance().getDevice(UserSession.loginUser.getUid());
        synchronized (devices) {
            devices.clear();
            notifyListeners();
            for (Device device : list) {
                // Works on a copy so the adjustments below leave the objects DBUtil returned
                // untouched; online state and status start from copyDevice's defaults.
                device = copyDevice(device);
                // Devices matching isFdaDevice are marked online at once and given a built status
                // object holding "as" with keys 101 and 102, "from" set to the device id, and
                // "cmd" set to "post".
                if (DeviceUtil.isFdaDevice(device.getId())) {
                    device.setOnline(true);
                    JSONObject jo = new JSONObject();
                    JSONObject jo_as = new JSONObject();
                    try {
                        jo_as.put("101", 0);
                        jo_as.put("102", -1);
                        jo.put("as", jo_as);
                        jo.put("from", device.getId());
                        jo.put("cmd", "post");
                        device.setStatus(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // 刷新设备的产品基本信息
                TreeNode node = ProductCatalog.getInstance().getModel(device.getModelId());
                // When the catalog knows the model id, firm, product and model are replaced by the
                // node's path, URL and icon; otherwise the stored values stay.
                if (node != null) {
                    device.setFirm(node.getPath());
                    device.setProduct(node.getUrl());
                    device.setModel(node.getIcon());
                }

                //检查模板
                if (DeviceTypeManager.getInstance().findByModelId(device.getModelId()) == null) {
                    // For a model with no registered type, the device is kept only if
                    // DeviceLoadUtil.localCheck accepts its zip and folder; a rejected device
                    // stays in the database but not in memory. Registering the type here sends
                    // later devices of the same model to the else branch without a second check.
                    if (DeviceLoadUtil.localCheck(device.getZipFileName(), device.getFolderName(), device.getModelId())) {
                        devices.add(device);
                        DeviceType dt = new DeviceType(device.getModelId(), device.getResVer(),
                                device.getFolderName(), DeviceType.Status.Normal, false);
                        dt.setFolder(device.getFolderName());
                        DeviceTypeManager.getInstance().addType(dt);
                    }

                } else {
                    devices.add(device);
                }
                notifyListeners();
            }
        }

        // The IR library is loaded for the freshly built list after the lock is released.
        IRDeviceGlobal.loadDeviceIRLibrary(devices);
    }

    public void addCachedDevice(Device device) {
        cachedDevices.add(device);
    }

    /**
     * Deletes the device with this exact id from memory and the database; if it reports isGateway,
     * every sub-device whose pid equals the id is deleted too. An unknown id does nothing.
     */
    public void removeDevice(String deviceId) {
        if (deviceId == null) {
            return;
        }

        synchronized (this.devices) {
            List<Device> tmps = new ArrayList<Device>();
            boolean isRemoveSub = false;
            for (Device e : this.devices) {
                if (e.getId().equals(deviceId)) {
                    isRemoveSub = e.isGateway();
                    DBUtil.instance().delDevice(e.getId(), UserSession.loginUser.getUid());
                    // The break right after this remove is required: continuing a for-each over a
                    // list it just modified would throw ConcurrentModificationException.
                    this.devices.remove(e);
                    notifyListeners();
                    break;
                }
            }

            // Sub-devices are gathered into tmps and removed in one removeAll after the scan, for
            // the same iteration reason; listeners fire once per matched child and once more after
            // removal.
            if (isRemoveSub) {
                for (Device e : this.devices) {
                    if (e.isSubDevice() && e.getPid().equals(deviceId)) {
                        tmps.add(e);
                        DBUtil.instance().delDevice(e.getId(), UserSession.loginUser.getUid());
                        notifyListeners();
                    }
                }
                this.devices.removeAll(tmps);
                notifyListeners();
            }
        }
    }

    /**
     * Counterpart of setDeviceOffline without the isFdaDevice guard or child propagation: wan
     * picks the WAN or LAN flag, and a real transition posts message 2005 and requests fresh
     * status. The online-change action and LAN status refresh run on every call with a known id,
     * even when the device was already online.
     */
    public void setDeviceOnline(String deviceId, boolean wan) {
        Device device = findDevice(deviceId);
        if (device == null) {
            return;
        }

        if (wan) {
            if (!device.isOnline()) {
                device.setOnline(true);
                BaseHandler.sendMsg(2005, deviceId);
                MessageDispatcher.getInstance().sendDeviceStatus(device.getId());
                Log.i(LOG_TAG, "Device [" + deviceId + "] 在外网上线", true);
            }
        } else {
            if (!device.isLanOnline()) {
                device.setLanOnline(true);
                BaseHandler.sendMsg(2005, deviceId);
                MessageDispatcher.getInstance().sendDeviceStatus(device.getId());
                ActionUtil.deviceLanChange(deviceId, true);
                Log.i(LOG_TAG, "Device [" + deviceId + "] 在局域网上线", true);
            }
        }
        ActionUtil.deviceOnlineChange(device);

        LoginSessionUtil.refreshDeviceLanStatus(device.getId());
    }

    /**
     * Searches the main list ignoring case, then cachedDevices with an exact, case-sensitive
     * match; a null id or no match gives null. For example, "AB12" finds a listed device "ab12"
     * but not a cached one.
     */
    public Device findDevice(String deviceId) {
        if (deviceId == null) {
            return null;
        }

        Device ret = null;
        synchronized (devices) {
            for (Device dev : this.devices) {
                if (dev.getId().equalsIgnoreCase(deviceId)) {
                    ret = dev;
                    break;
                }
            }
        }

        //设备列表中没有时，再从缓存设备中查找
        if (null == ret) {
            for (Device dev : cachedDevices) {
                if (dev.getId().equals(deviceId)) {
                    ret = dev;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Calls each listener on the current thread, often while the caller holds the devices lock; a
     * listener that throws stops the remaining ones.
     */
    public void notifyListeners() {
        for (DeviceChangeListener l : this.listeners) {
            l.onDeviceChanged();
        }
    }

    /**
     * Clears only WAN flags, leaving LAN flags as they are. setDeviceOffline re-enters the devices
     * lock on this thread, which Java's reentrant monitors allow, and adds or removes no entries,
     * so this iteration stays valid. The LAN status refresh gets null rather than a single id.
     */
    public void setAllDevicesOffline() {
        synchronized (this.devices) {
            for (Device e : devices) {
                setDeviceOffline(e.getId(), true);
            }
        }

        LoginSessionUtil.refreshDeviceLanStatus(null);
    }

    public void clearCachedDevices() {
        // Each cached device's views are cleared before the pool itself is emptied.
        for (Device device: cachedDevices){
            DeviceViewManager.clearDeviceViews(device);
        }
        cachedDevices.clear();
    }

    /**
     * 已存在同名设备
     *
     * @param name
     * @return 是否重名
     */
    public boolean hasDeviceNamed(String name) {
        if (name == null) {
            return false;
        }

        // Exact, case-sensitive comparison over the main list only; cachedDevices is not
        // consulted, and a device with a null name never matches.
        for (Device loopdev : devices) {
            if (name.equals(loopdev.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears each device's views, then empties the list and every type in DeviceTypeManager.
     * Database rows are untouched, so loadLocalDevices can rebuild the list later.
     */
    public void clearDevices() {
        synchronized (devices) {
            for (Device dev : this.devices) {
                DeviceViewManager.clearDeviceViews(dev);
                notifyListeners();
            }

            devices.clear();
            notifyListeners();
            DeviceTypeManager.getInstance().clear();
        }
    }

    /**
     * 释放资源
     */
    public void releaseDevices() {
        synchronized (devices) {
            //释放资源
            for (Device dev : this.devices) {
                // Views are removed but the list itself is kept, unlike clearDevices, which also
                // empties the list and the types.
                DeviceViewManager.removeDeviceViews(dev);
            }
        }

        clearCachedDevices();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Device> getDevices() {
        ArrayList<Device> result;
        synchronized (devices) {
            // clone gives the caller a separate ArrayList that it can iterate or sort without the
            // lock, but the Device objects inside are shared with this manager.
            result = (ArrayList<Device>) devices.clone();
        }
        return result;
    }

    public boolean isEmpty() {
        synchronized (devices) {
            if (devices.size() == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 请求当前在线设备的状态
     */
    public void requestOnlineDevicesStatus() {
        synchronized (devices) {
            for (Device device : this.devices) {
                // Only the WAN online flag is checked; devices online only on the LAN get no
                // request.
                if (device.isOnline()) {
                    MessageDispatcher.getInstance().sendDeviceStatus(device.getId());
                }
            }
        }
    }

    /**
     * 为设备排序
     */
    public void sortDevices() {
        Device[] devs = getDevices().toArray(new Device[0]); // 加锁取快照: 列表可能正被其他线程修改
        // Sorts the snapshot by order, highest first; Arrays.sort on objects is stable, so equal
        // orders keep their previous relative position. Example: orders 5, 1, 3 become 5, 3, 1.
        Arrays.sort(devs, new Comparator() {
            public int compareByOrder(Device lhs, Device rhs) {
                if (lhs.getOrder() > rhs.getOrder())
                    return -1;
                else if (lhs.getOrder() < rhs.getOrder())
                    return 1;
                return 0;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByOrder((Device) lhs, (Device) rhs);
            }
        });

        // The sorted array replaces the list contents under the lock; listeners are notified once
        // while the list is empty and again after it is refilled.
        synchronized (devices) {
            this.devices.clear();
            notifyListeners();
            Collections.addAll(devices, devs);
            notifyListeners();
        }
    }
}

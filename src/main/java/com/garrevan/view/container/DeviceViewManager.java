/*
 * Keeps one DeviceView per device id in a static map and builds each view's main and preview
 * XmlContainer by parsing design.xml and config.xml, read from app assets for virtual devices or
 * from the device's sdcard folder otherwise. The load methods cache the parsed DOM node on the
 * DeviceView, so a later load rebuilds the container from memory without reading the file again.
 * Incoming attribute values, status JSON, failed-control rollbacks and action clearing are each
 * applied to both containers, main first and then preview. Screen width, height and status bar
 * height are cached in static fields, filled by initScreenParams or lazily by the getters, with
 * 720x1280 fallbacks.
 */
package com.garrevan.view.container;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 设备在视图层的对象管理类
 *
 */
public class DeviceViewManager {
    public static final String TAG = "e";

    /**
     * 状态栏高度
     **/
    private static int statusBarHeight = 0;

    /**
     * Screen size in pixels; zero means not yet read, and the getters use that to trigger
     * initialization.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    /**
     * Keyed by device id. Entries are only added, through putDeviceView; the clearing methods
     * below null the fields of a stored DeviceView but leave its map entry in place.
     */
    private static Map<String, DeviceView> deviceViews = new HashMap<String, DeviceView>();

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    /**
     * Returns null when no view is registered for the id; a registered view can still return a
     * null container if loading failed or the container was cleared.
     */
    public static XmlContainer getContainer(String deviceId, boolean isMain) {
        DeviceView view = DeviceViewManager.getDeviceView(deviceId);
        if (view != null) {
            if (isMain) {
                return view.getMainContainer();
            } else {
                return view.getPreviewContainer();
            }
        } else {
            return null;
        }
    }

    /**
     * Fast path: if the id already has a view with a cached main root, only a new XmlContainer is
     * built from that root. Otherwise design.xml is read and parsed, even for an existing view
     * whose root is null. The view is returned even when parsing fails; caught parser exceptions
     * are only printed, so the main container keeps whatever value it had before.
     */
    public static DeviceView loadDesignView(Device device) {
        if (device == null) {
            return null;
        }

        InputStream inputStream = null;
        DeviceView view = DeviceViewManager.getDeviceView(device.getId());
        if (view != null) {
            if (view.getMainRoot() != null) {
                long loadTime = System.currentTimeMillis();
                //解析控制页面，为控制页面动态生成页面
                view.setMainContainer(new XmlContainer(device, view.getMainRoot(), true));
                Log.i(TAG, "解析xml用时：" + (System.currentTimeMillis() - loadTime));
                return view;
            }
        } else {
            view = new DeviceView();
            // putDeviceView ignores an id that is already present, which cannot happen here
            // because getDeviceView just returned null.
            DeviceViewManager.putDeviceView(device.getId(), view);
        }

        long start = System.currentTimeMillis();
        //解析控制页面，为控制页面动态生成页面
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Virtual devices read "<id>/design.xml" from assets; real devices read design.xml
            // from the sdcard folder named by getFolderName().
            if (device.isVirtual()) {
                inputStream = Global.context.getResources().getAssets()
                        .open(device.getId() + "/design.xml");
            } else {
                // 路径
                inputStream = FileUtil.readSdcardFile(device.getFolderName(), "design.xml");
            }
            // A null stream sets the main container to null and returns early; the finally block
            // still runs but has nothing to close.
            if (inputStream != null) {
                // 根元素
                Document document = builder.parse(inputStream);
                Element root = document.getDocumentElement();
                // The root is stored before the container is built so the fast path above can
                // reuse it on the next call.
                view.setMainRoot(root);
                view.setMainContainer(new XmlContainer(device, view.getMainRoot(), true));
            } else {
                view.setMainContainer(null);
                Log.e(TAG, "Device design xml load fail." + device);
                return view;
            }
        } catch (ParserConfigurationException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (SAXException exception) {
            exception.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }

        // Reached after a successful parse or after a caught exception, so the logged time covers
        // both cases.
        long end = System.currentTimeMillis();
        Log.i(TAG, "读取并解析xml文件用时：" + (end - start));

        return view;
    }

    /**
     * Returns null for any id not in the map, including a null id that was never stored.
     */
    public static DeviceView getDeviceView(
            String deviceId) {
        if (!deviceViews.containsKey(deviceId)) {
            return null;
        }
        return deviceViews.get(deviceId);
    }

    /**
     * Must be given a live Activity; width and height come from its default display metrics in
     * pixels.
     */
    public static void initScreenParams(Activity activity) {
        WindowManager vm = activity.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        vm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // readStatusBarHeight returns 0 when its reflection fails, and that 0 is kept unless the
        // width fallback below also applies.
        statusBarHeight = readStatusBarHeight();
        Log.i(TAG, "init screen params");

        // Width 0 means the metrics were unusable, so all three values are replaced together, e.g.
        // 720x1280 with a 46-pixel status bar.
        if (screenWidth == 0) {
            screenWidth = 720;
            screenHeight = 1280;
            statusBarHeight = 46;
        }
    }

    /**
     * Acts only when isSmartBarPresent returns true. It calls setSystemUiVisibility by reflection
     * with the value of the static SYSTEM_UI_FLAG_HIDE_NAVIGATION field; because the field is
     * static, the argument passed to get is ignored. Any failure is printed, not thrown.
     */
    public static void hideNavigationBar(View view) {
        if (!isSmartBarPresent()) {
            return;
        }
        try {
            Method setSystemUiVisibility = View.class.getMethod(
                    "setSystemUiVisibility", int.class);
            Field field1 = View.class.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
            setSystemUiVisibility.invoke(view, new Object[]{field1.get(0)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置指定容器下dvid值
     *
     * @param container 容器节点
     * @param dvid
     * @param value
     * @throws JSONException
     */
    private static void applyDvidValue(XmlContainer container, String dvid, String value, boolean notCloseDialog) throws JSONException {
        // A null container, dvid or value returns silently, and so does a dvid that is not found
        // in this container.
        if (container == null || dvid == null) return;
        if (value == null) return;
        DvidInfo dvidInfo = ViewUtil.getDvid(container, dvid);
        if (dvidInfo == null) {
            return;
        }

        // The level is reset to "0" before the value is pushed through updateValue.
        dvidInfo.setLevel("0");
        dvidInfo.updateValue(value);
        // Reached only when the dvid was found in this container, so for one key it can run once
        // for the main container and once for the preview container.
        ActionUtil.closeDialog();
    }

    /**
     * 更新界面中的属性值
     *
     * @param deviceView
     * @param values
     * @throws JSONException
     */
    private static void applyValuesToViews(DeviceView deviceView, JSONObject values) throws JSONException {
        // Calls setValue on the preview container first, then the main one, for every key. A key
        // missing from either container is skipped. A JSONException from getString propagates to
        // setDeviceValues' caller.
        Iterator<String> dvids = values.keys();
        while (dvids.hasNext()) {
            String dvid = dvids.next();
            String value = values.getString(dvid);

            DvidInfo dvidInfo = ViewUtil.getDvid(deviceView.getPreviewContainer(), dvid);
            if (dvidInfo != null) {
                dvidInfo.setValue(value);
            }

            dvidInfo = ViewUtil.getDvid(deviceView.getMainContainer(), dvid);
            if (dvidInfo != null) {
                dvidInfo.setValue(value);
            }
        }
    }

    /**
     * The first view registered for an id wins. Callers should therefore read the stored instance
     * back with getDeviceView rather than keep their own.
     */
    public static void putDeviceView(String deviceId, DeviceView view) {
        if (!deviceViews.containsKey(deviceId)) {
            deviceViews.put(deviceId, view);
        }
    }

    /**
     * 刷新控制失败的dvid值。
     *
     * @param deviceId
     * @param failedDvids
     */
    public static void refreshFailedDvids(String deviceId, String[] failedDvids) {
        // Each failed dvid is refreshed in the main container and then in the preview container. A
        // null array, or a container that is not loaded, is skipped.
        DeviceView deviceView = getDeviceView(deviceId);
        if (deviceView == null) return;

        XmlContainer container = deviceView.getMainContainer();
        if (container != null && failedDvids != null) {
            for (String failedDvid : failedDvids) {
                DvidInfo dvidInfo = ViewUtil.getDvid(container, failedDvid);
                if (dvidInfo != null) {
                    Log.e(TAG, "由于操作失败，设备的状态值还原.");
                    dvidInfo.refresh();
                }

            }
        }

        container = deviceView.getPreviewContainer();
        if (container != null && failedDvids != null) {
            for (String failedDvid : failedDvids) {
                DvidInfo dvidInfo = ViewUtil.getDvid(container, failedDvid);
                if (dvidInfo != null) {
                    Log.e(TAG, "由于操作失败，设备的状态值还原.");
                    dvidInfo.refresh();
                }

            }
        }
    }

    /**
     * 设置设备的属性值
     *
     * @param values
     * @return
     * @throws JSONException
     */
    public static boolean setDeviceValues(Device device, JSONObject values) throws JSONException {
        // values must be non-null. It is copied through toString and narrowed to its "as" object;
        // getJSONObject throws JSONException if "as" is missing or is not an object. For example,
        // {"as":{"1":"on"}} leaves {"1":"on"}.
        if (device == null) return false;
        values = new JSONObject(values.toString()).getJSONObject("as");

        // IR messages are posted before the view lookup, so they are sent even when no view is
        // registered; in that case the method then returns false.
        sendIrAidMessages(device, values);
        DeviceView deviceView = getDeviceView(device.getId());
        if (deviceView == null) return false;

        applyValuesToViews(deviceView, values);

        int i = 0;
        boolean notCloseDialog = false;
        Iterator<String> dvids = values.keys();
        while (dvids.hasNext()) {
            // The first key sees i == 0, so notCloseDialog stays false; i becomes 1, and every
            // later key passes true.
            if (i++ > 0) {
                notCloseDialog = true;
            }
            String dvid = dvids.next();
            String value = values.getString(dvid);

            applyDvidValue(deviceView.getMainContainer(), dvid, value, notCloseDialog);
            applyDvidValue(deviceView.getPreviewContainer(), dvid, value, notCloseDialog);
        }

        return true;
    }

    /**
     * Lazy read: when the width is still 0, a full initScreenParams runs if Global.context is an
     * Activity. Otherwise only the width is set to 720 and the height is left untouched.
     */
    public static int getScreenWidth() {
        if (screenWidth == 0) {
            if (Global.context instanceof Activity) {
                initScreenParams((Activity) Global.context);
            } else {
                screenWidth = 720;
            }

        }
        return screenWidth;
    }

    /**
     * Mirrors loadDesignView but works on config.xml and the preview container, and catches every
     * Exception. On a cache miss the view is returned unchanged in its preview parts if the
     * document element is not "config" or has no "root" child.
     */
    public static DeviceView loadPreviewView(Device device) {
        if (device == null) {
            return null;
        }
        DeviceView view = DeviceViewManager.getDeviceView(device.getId());
        if (view != null) {
            if (view.getPreviewRoot() != null) {
                // 解析摘要页面，为摘要页面动态生成页面
                view.setPreviewContainer(new XmlContainer(device,
                        view.getPreviewRoot(), false));
                return view;
            }
        } else {
            view = new DeviceView();
            DeviceViewManager.putDeviceView(device.getId(), view);
        }

        InputStream inputStream = null;
        //解析摘要页面，为摘要页面动态生成页面
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            if (device.isVirtual()) {
                inputStream = Global.context.getResources().getAssets()
                        .open(device.getId() + "/config.xml");
            } else {
                // 路径
                inputStream = FileUtil.readSdcardFile(device.getFolderName(), "config.xml");
            }
            if (inputStream != null) {
                // The HTML5 flag is set before parsing, so it is recorded even if parsing fails. A
                // virtual device takes it from isH5(); a real device is HTML5 exactly when its
                // folder has no design.xml.
                if (device.isVirtual()) {
                    view.setIsHTML5(device.isH5());
                } else {
                    if (FileUtil.sdcardFileExist(device.getFolderName(), "design.xml")) {
                        view.setIsHTML5(false);
                    } else {
                        view.setIsHTML5(true);
                    }
                }

                // 根元素
                Document document = builder.parse(inputStream);
                Element root = document.getDocumentElement();

                // Only a document shaped like <config><root>…</root></config> yields a preview.
                if (root.getNodeName().equals("config")) {
                    NodeList children = root.getChildNodes();
                    Node node;
                    // Only direct element children are examined, so whitespace and text nodes are
                    // skipped and the first element named "root" wins.
                    for (int i = 0; i < children.getLength(); i++) {
                        node = children.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            if (node.getNodeName().equals("root")) {
                                view.setPreviewRoot(node);
                                view.setPreviewContainer(new XmlContainer(device,
                                        node, false));
                                // Returning inside try still runs the finally block, so the stream
                                // is closed.
                                return view;

                            }
                        }
                    }
                    Log.e(TAG, "config 没有找到视图根标签");
                }
            } else {
                view.setPreviewContainer(null);
                Log.e(TAG, "Device config xml load fail." + device);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return view;
    }

    /**
     * 更新容器中设备的状态
     *
     * @param device
     * @param data
     */
    public static void updateDeviceStatus(Device device, JSONObject data) {
        // The data is applied through updateStatus to the Device held by each container, main
        // first. A JSONException from the main container is logged and the preview container is
        // still updated; the preview's error return simply ends the method.
        XmlContainer container;
        if (device == null) return;

        DeviceView view = getDeviceView(device.getId());
        if (view == null) return;

        XmlContainer mainContainer = view.getMainContainer();
        XmlContainer previewContainer = view.getPreviewContainer();
        if (mainContainer != null) {
            container = mainContainer;
            Device containerDevice = container.getDevice();
            if (containerDevice != null) {
                try {
                    containerDevice.updateStatus(data);
                } catch (JSONException e) {
                    Log.e(TAG, "updateContainerDeviceStatus main error:" + e.getMessage());
                }
            }
        }

        if (previewContainer != null) {
            container = previewContainer;
            Device containerDevice = container.getDevice();
            if (containerDevice != null) {
                try {
                    containerDevice.updateStatus(data);
                } catch (JSONException e) {
                    Log.e(TAG, "updateContainerDeviceStatus preview error:" + e.getMessage());
                    return;
                }
            }
        }
    }

    public static int getScreenHeight() {
        if (screenHeight == 0) {
            if (Global.context instanceof Activity) {
                initScreenParams((Activity) (Global.context));
            } else
                screenHeight = 1280;
        }
        return screenHeight;
    }

    /**
     * 清除容器中已生成的动作设置
     *
     * @param device
     */
    public static void refreshDeviceViews(Device device) {
        // Only the generated actions are cleared; both containers and their cached roots stay in
        // place.
        if (device == null) return;

        DeviceView view = getDeviceView(device.getId());
        if (view == null) return;

        if (view.getPreviewContainer() != null)
            view.getPreviewContainer().clearActions();

        if (view.getMainContainer() != null)
            view.getMainContainer().clearActions();
    }

    /**
     * 设置容器中设备的状态值。
     *
     * @param device
     * @param datas  format:<aid,value>
     */
    public static void setDeviceStatus(Device device, JSONObject datas) {
        // Same flow as updateDeviceStatus, but it calls setStatus with aid-to-value pairs.
        XmlContainer container;
        if (device == null) return;

        DeviceView view = getDeviceView(device.getId());
        if (view == null) return;
        XmlContainer mainContainer = view.getMainContainer();
        XmlContainer previewContainer = view.getPreviewContainer();
        if (mainContainer != null) {
            container = mainContainer;
            Device containerDevice = container.getDevice();
            if (containerDevice != null) {
                try {
                    containerDevice.setStatus(datas);
                } catch (JSONException e) {
                    Log.e(TAG, "setContainerDeviceStatus main error:" + e.getMessage());
                }
            }
        }

        if (previewContainer != null) {
            container = previewContainer;
            Device containerDevice = container.getDevice();
            if (containerDevice != null) {
                try {
                    containerDevice.setStatus(datas);
                } catch (JSONException e) {
                    Log.e(TAG, "setContainerDeviceStatus preview error:" + e.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Map entries are kept, but every container and root is dropped, so the next load of any
     * device re-reads its XML from assets or the sdcard.
     */
    public static void clearAllViews() {
        Iterator<String> deviceIds = deviceViews.keySet().iterator();
        while (deviceIds.hasNext()) {
            DeviceView deviceView = deviceViews.get(deviceIds.next());
            if (deviceView != null) {
                deviceView.setMainContainer(null);
                deviceView.setPreviewContainer(null);
                deviceView.setMainRoot(null);
                deviceView.setPreviewRoot(null);
            }
        }
    }

    /**
     * 清除设备的视图容器
     *
     * @param device
     */
    public static void clearDeviceViews(Device device) {
        // Unlike removeDeviceViews, this keeps the cached roots, so the next load rebuilds both
        // containers without parsing again.
        if (device == null) return;

        DeviceView view = getDeviceView(device.getId());
        if (view == null) return;
        view.setPreviewContainer(null);
        view.setMainContainer(null);

    }

    /**
     * 16A插座类型设备时，把红外匹配相关的属性值发消息给界面处理
     *
     * @param device
     * @param as     属性值键值对
     * @throws JSONException
     */
    private static void sendIrAidMessages(Device device, JSONObject as) throws JSONException {
        // Applies only to devices that ViewUtil.is16ASocketType accepts. Each key equal to one of
        // the five IR aid constants is posted as {"aid":…, "value":…} with message code 2063; all
        // other keys are ignored.
        if (device == null || as == null) {
            return;
        }

        if (!ViewUtil.is16ASocketType(device)) {
            return;
        }
        Iterator<String> aids = as.keys();
        while (aids.hasNext()) {
            String aid = aids.next();
            String aidValue = as.optString(aid);

            if (aid == null || aidValue == null) {
                continue;
            }

            if (Constant.IR_KTB_AID.MATCH_STATUS.getAid().equals(aid)
                    || Constant.IR_KTB_AID.CODE_LIST.getAid().equals(aid)
                    || Constant.IR_KTB_AID.CODEID_REPORT.getAid().equals(aid)
                    || Constant.IR_KTB_AID.SEND_THIRD_MATCH_CODE.getAid().equals(aid)
                    || Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid().equals(aid)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("aid", aid);
                jsonObject.put("value", aidValue);
                BaseHandler.sendMsg(2063, jsonObject);
            }
        }
    }

    /**
     * Drops the containers and the cached roots, so the next load reads and parses the XML files
     * again.
     */
    public static void removeDeviceViews(Device device) {
        if (device == null) return;

        DeviceView view = getDeviceView(device.getId());
        if (view == null) return;
        view.setPreviewContainer(null);
        view.setMainContainer(null);
        view.setPreviewRoot(null);
        view.setMainRoot(null);
    }

    /**
     * 通过反射判断是否有虚拟按键
     *
     * @return
     */
    public static boolean isSmartBarPresent() {
        // Reflection looks for a static Build.hasSmartBar(). When that fails, Build.DEVICE
        // decides: "mx2" gives true, while "mx", "m9" and every other device keep the default
        // false.
        boolean result = false;
        try {
            Class<?> c = Class.forName("android.os.Build");
            Method get = c.getMethod("hasSmartBar");
            Log.i(TAG, "Build.hasSmartBar() 反射成功");
            result = (Boolean) get.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (Build.DEVICE.equals("mx2")) {
                result = true;
            } else if (Build.DEVICE.equals("mx") ||
                    Build.DEVICE.equals("m9")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Loads the internal R$dimen class and reads its status_bar_height field as a resource id,
     * which getDimensionPixelSize turns into pixels. Any failure along the way returns 0; the
     * local variable shadows the static field of the same name.
     */
    private static int readStatusBarHeight() {
        int statusBarHeight = 0;
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = Global.context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }
}

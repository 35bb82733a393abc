/*
 * Demo-device screen. It scans the top-level asset folders and lists each folder that holds a
 * design.xml, named from its config.xml or by the folder name. A tap adds a virtual Device to
 * DeviceManager's cache if it is absent and opens DeviceActivity for it. Leaving the screen clears
 * that cache.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Log;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.view.container.ConfigLoader;
import com.garrevan.view.domain.Config;
import com.garrevan.zhongkongranbao.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 虚拟体验: 列出随应用发布的演示设备(assets/&lt;设备id&gt;/design.xml, 名称取自其 config.xml), 打开其控制页面
 */
public class VirtualActivity extends BaseActivity {

    private ListView listView;
    /**
     * Kept parallel to the names list, so a row position indexes both.
     */
    private final List<String> deviceIds = new ArrayList<String>();

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_virtual);
    }

    @Override
    protected void findViewById() {
        listView = (ListView) findViewById(R.id.virtual_list);
    }

    @Override
    protected void processLogic() throws Exception {
        List<String> names = new ArrayList<String>();
        for (String path : getAssets().list("")) {
            // 某些环境下 list("") 返回带子路径的全部文件, 取第一级目录
            String folder = path.split("/")[0];
            // Skips folders already added when list returns several files from one folder.
            if (deviceIds.contains(folder)) {
                continue;
            }
            try {
                // Folders without design.xml are not demo devices and are not listed.
                if (Arrays.asList(getAssets().list(folder)).contains("design.xml")) {
                    ConfigLoader.loadConfig(folder, FileUtil.getAssetFile(folder, "config.xml"));
                    Config config = ConfigLoader.findConfig(folder);
                    deviceIds.add(folder);
                    // Falls back to the folder name when no config was found.
                    names.add(config != null ? config.getName() : folder);
                }
            } catch (IOException e) {
                // A folder whose assets fail to read is skipped; the scan continues with the rest.
                Log.e(TAG, e.getMessage());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is the same display name stored in names at this position.
                openDevice(deviceIds.get(position), (String) parent.getItemAtPosition(position));
            }
        });
    }

    private void openDevice(String deviceId, String name) {
        // A device already cached from an earlier tap is reused, not replaced.
        if (DeviceManager.getInstance().findDevice(deviceId) == null) {
            Device device = new Device();
            device.setId(deviceId);
            device.setName(name);
            device.setIsVirtual(true);
            // The model id is the asset folder name, the same value as the device id.
            device.setModelId(deviceId);
            device.setFirm("");
            // 演示设备在本地运行, 从不离线
            device.setLanOnline(true);
            DeviceManager.getInstance().addCachedDevice(device);
        }
        Intent intent = new Intent(this, DeviceActivity.class);
        intent.putExtra("deviceId", deviceId);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Removes every cached device, including all demo devices added on this screen.
        DeviceManager.getInstance().clearCachedDevices();
        super.onDestroy();
    }
}

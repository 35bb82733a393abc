/*
 * Lets the user tick devices from the shared device list and sends the ticked ones as the members
 * of a group. Intent extras give the group id and pick the title, and each row click records its
 * tick state in the adapter's static checkedStates list. The finish button maps each ticked index
 * to the device at the same index in DeviceManager, shows a progress dialog and sends the request.
 * A handler message with code 2043 or 2044 closes that dialog and ends the activity.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.zhongkongranbao.R;

import org.json.JSONArray;

/**
 * 选择列表界面
 */
public class SelectDeviceActivity extends BaseActivity {
    // 选择设备列表
    private ListView deviceList;
    // 选择设备列表adapter
    private SelectDevicesAdapter deviceAdapter;
    // 标题
    private TextView titleText;
    private boolean isAddGroup;
    private int groupId;
    private String groupName;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Both codes are handled the same way: the dialog shown in finish(View) is closed before
        // the activity ends.
        case 2043:
        case 2044:
            closeDialog();
            finish();
            break;
        }
    }

    @Override
    public void back(View v) {
        onBackPressed();
    }

    @Override
    protected void findViewById() {
        titleText = (TextView) findViewById(R.id.title_txt);
        deviceList = (ListView) findViewById(R.id.device_list);
    }

    /**
     * Sends the checked devices of the list as the group's members.
     */
    public void finish(View v) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Util.showToast(R.string.tip_network_unavailable);
            return;
        }
        if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
            Util.showToast(R.string.tip_server_unconnect);
            return;
        }
        JSONArray deviceIds = new JSONArray();
        // Index i of checkedStates is read as index i of DeviceManager's device list, so the
        // adapter's rows must keep the same order as that list.
        for (int i = 0; i < SelectDevicesAdapter.checkedStates.size(); i++) {
            if (SelectDevicesAdapter.checkedStates.get(i)) {
                deviceIds.put(DeviceManager.getInstance().getDevices().get(i).getId());
            }
        }
        showDialog(getString(R.string.operating), 15, false);
        RequestSender.requestGroupMembers(groupId, deviceIds);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.select_devices_layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = getIntent();
        if (null != intent) {
            isAddGroup = intent.getBooleanExtra("isAddGroup", false);
            titleText.setText(isAddGroup ? getString(R.string.select_devices) : getString(R.string.edit_group));
            // When the extra is missing, groupId falls back to 0 and that value is still passed to
            // the adapter and to the request.
            groupId = intent.getIntExtra("groupId", 0);
            groupName = intent.getStringExtra("groupName");
        }
        // The adapter is built only after the extras are read, so it receives the final groupId.
        deviceAdapter = new SelectDevicesAdapter(this, groupId);
        deviceList.setAdapter(deviceAdapter);
    }

    @Override
    protected void setListener() {
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag must be the DeviceViewHolder set by the adapter. The tick is
                // toggled first, and its new state is then stored so that finish(View) can read
                // it.
                SelectDevicesAdapter.DeviceViewHolder holder = (SelectDevicesAdapter.DeviceViewHolder) view.getTag();
                holder.checkBox.toggle();
                deviceAdapter.setChecked(position, holder.checkBox.isChecked());
            }
        });
    }
}

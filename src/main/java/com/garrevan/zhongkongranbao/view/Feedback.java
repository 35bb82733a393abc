/*
 * Collects a feedback text and an optional contact, lets the user say whether it concerns the app
 * or one of their devices, and sends it through RequestSender, whose result comes back to
 * handleMessage as a message. The fields useApp and selectedModelId decide which request is sent;
 * readIntentExtras and loadDevices set them from the intent extras, and a choice in the device
 * dialog changes them later. The device lists are built only for a logged-in user, and the dialog
 * lists "APP" first and then the device names, so dialog positions are one ahead of the list
 * indexes.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.TextWatcherHelp;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.zhongkongranbao.R;

import java.util.ArrayList;
import java.util.List;

public class Feedback extends BaseActivity implements View.OnClickListener { 
    private View backImg;
    private EditText contactEdit; // 联系人
    private EditText feedbackEdit; // 反馈内容
    private View finishBtn; // 完成
    /**
     * Taken from the intent and compared with incoming device messages in handleMessage, so the
     * page closes when that device is unbound or reset.
     */
    private String deviceId;
    private EditText modelEdit;   //模块
    private List<Device> devices; //设备
    /**
     * These three lists are filled together in loadDevices, so index i in each belongs to the same
     * device; showModelDialog relies on that alignment.
     */
    private List<String> deviceModels; //设备型号
    private List<String> deviceNames; //设备昵称
    private List<String> deviceIds;//设备Id
    
    private DeviceDialog deviceDialog;
    /**
     * Intent extra shown in modelEdit; loadDevices compares it with device names, not model ids,
     * to find the preselected device.
     */
    private String deviceModel;
    /**
     * Model id sent with a device request; loadDevices or a dialog choice sets it.
     */
    private String selectedModelId;
    /**
     * Starts true, so a missing or empty extra and the extra "APP" both lead to an app request.
     */
    private boolean useApp = true;
    @Override
    protected void findViewById() {
        backImg = findViewById(R.id.back_img);
        finishBtn = findViewById(R.id.feedback_finish_btn);
        contactEdit = (EditText) findViewById(R.id.contact_edit);
        feedbackEdit = (EditText) findViewById(R.id.feedback_edit);
        modelEdit = (EditText)findViewById(R.id.model_edit);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.feedback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_img:
            finish();
            break;
        case R.id.feedback_finish_btn:
            submitFeedback();
            break;
        case R.id.model_edit:
            showModelDialog();
            break;
        default:
            break;
        }
    }

    @Override
    protected void processLogic() throws Exception {
        readIntentExtras();
    }

    @Override
    protected void setListener() {
        backImg.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        // The model field opens the chooser on click rather than taking typed input.
        modelEdit.setOnClickListener(this);
        feedbackEdit.addTextChangedListener(new TextWatcherHelp() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The finish button is enabled only while the feedback text is non-empty;
                // submitFeedback checks again for the state before the first edit.
                if (!TextUtils.isEmpty(feedbackEdit.getText())) {
                    finishBtn.setEnabled(true);
                } else {
                    finishBtn.setEnabled(false);
                }
            }

        });
    }
    
    /**
     * 发送反馈
     */
    private void submitFeedback() {
        // Without a network, only a toast is shown: no dialog opens and nothing is sent.
        if (!NetworkUtil.isNetworkAvailable(Feedback.this)) {
            Util.showToast(R.string.tip_network_unavailable);
            return;
        }

        String contactStr = contactEdit.getText().toString();
        String feedbackStr = feedbackEdit.getText().toString();
        if (!TextUtils.isEmpty(feedbackStr)) {
            // The progress dialog stays open until handleMessage receives 1023 or 1024 and closes
            // it.
            showDialog(getString(R.string.operating), 50, false);
            if (useApp) {
                RequestSender.requestFeedback("317", feedbackStr, contactStr);
            } else {
                RequestSender.requestDeviceFeedback("317", selectedModelId, feedbackStr, contactStr);
            }
        } else {
            Util.showToast(R.string.toast_feedback_null);
        }
    }
    
    /**
     * 读取选中的设备信息和登录成功之后的设备信息，并显示
     */
    private void readIntentExtras() {
        // When the user is not logged in, the extras are ignored and the lists stay null, so
        // showModelDialog returns at once and only an app request can be sent.
        if (UserSession.isLoggedIn() == false) {
            return;
        }
        deviceModel = getIntent().getStringExtra("deviceModel");
        deviceId = getIntent().getStringExtra("deviceId");
        if (!TextUtils.isEmpty(deviceModel)) {//选中model不空
            modelEdit.setText(deviceModel);
            // Any non-empty model other than "APP" switches to device feedback; this has to happen
            // before initLists, because loadDevices reads useApp.
            if (!deviceModel.equals("APP")) {//不是APP问题反馈
                useApp = false;
            }
        }
        initLists();
    }
    
    private void initLists() {
        // The lists must exist before loadDevices adds to them.
        deviceModels = new ArrayList<String>();
        deviceNames = new ArrayList<String>();
        deviceIds = new ArrayList<String>();
        loadDevices();
    }
    
    /**
     * 加载所有设备
     */
    private void loadDevices() {
        devices = DeviceManager.getInstance().getDevices();
        if (devices != null) {
            // 获取设备列表
            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);
                String name = device.getName();
                String modelKey = device.getModelId();
                String id = device.getId();

                // A device missing its model id, name or id is skipped entirely, which keeps the
                // three lists the same length.
                if (!TextUtils.isEmpty(modelKey) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(id)) {
                    deviceModels.add(modelKey);
                    deviceNames.add(name);
                    deviceIds.add(id);
                    // The device name is matched against the deviceModel extra. For example, an
                    // extra "Kitchen" and a device named "Kitchen" with model id "M1" give
                    // selectedModelId "M1"; there is no break, so the last match wins.
                    if (useApp == false && name.equals(deviceModel)) {//选中项的modelId
                        selectedModelId = modelKey;
                    }

                }
            }
        }
    }
    /**
     * 显示设备model dialog
     */
    private void showModelDialog() {  
        String curModel = modelEdit.getText().toString();
        // Returns without a dialog when the lists are missing, empty or of unequal length.
        if ((deviceModels == null || deviceNames == null) || (deviceModels.size() != deviceNames.size()) || (deviceModels.size() == 0)) {
            return;
        }
        // One extra slot puts "APP" at index 0 and each device at its list index plus one; devices
        // A and B give ["APP", "A", "B"].
        final String[] names = new String[deviceNames.size() + 1];
        for (int i = 0; i < deviceNames.size(); i++) {
            names[i + 1] = deviceNames.get(i);
        }
        names[0] = "APP";
        
        deviceDialog = new DeviceDialog(this);
        deviceDialog.setTitle(getResources().getString(R.string.dialog_feedback_title));
        deviceDialog.show();
        deviceDialog.setListviewAdapter(names);
        // The mark defaults to "APP"; for device feedback, the first name equal to the field text
        // moves it, and if no name matches it stays at 0.
        int seletedPos = 0;     //默认应用问题反馈
        if (useApp == false) {
            for (int i = 1; i < names.length; i++) {
                if (names[i].equals(curModel)) {
                    seletedPos = i;
                    break;
                }
            }
        }
        
        deviceDialog.getAdapter().setSelectedPosition(seletedPos);  //设置当前选中
        deviceDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                modelEdit.setText(names[position]);
                // Position 0 switches back to app feedback but leaves selectedModelId as it was;
                // the submit path ignores it while useApp is true.
                if (position == 0) {//app
                    useApp = true;
                } else {//选择了某个设备作为反馈项
                    useApp = false;
                    // Subtracting one undoes the "APP" offset: position 2 maps to deviceModels
                    // index 1.
                    String modelId = deviceModels.get(position - 1);
                    selectedModelId = modelId;
                }
                deviceDialog.getAdapter().setSelectedPosition(position);
                deviceDialog.getAdapter().notifyDataSetChanged();
                deviceDialog.dismiss();
            }
        });
    }
    
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case 1023:
            Log.i(TAG, "Feedback send success!");
            closeDialog();
            Util.showToast(R.string.toast_feedback_sended);
            finish();
            break;
        case 1024:
            Log.i(TAG, "Feedback send fail!");
            closeDialog();
            showErrorMsg(msg.obj);
            return;
        case 9017:
            // A device message closes the page only when its payload is a String, it resolves to a
            // Msg for this page's deviceId, and its official id is "unbind" or "reset"; anything
            // else is ignored.
            if (!(msg.obj instanceof String)) {
                return;
            }
            Msg msg_ = DataUtil.getMsgWithId((String) msg.obj);
            if (deviceId == null || msg_ == null || !deviceId.equals(msg_.getDeviceId())) {
                return;
            }
            // 设备被解绑或重置时关闭页面
            if ("unbind".equals(msg_.getOfficialId()) || "reset".equals(msg_.getOfficialId())) {
                Log.i(TAG, "device has been deleted,finish");
            } else {
                return;
            }
            finish();
            break;
        case 2018:
            // A null or empty text shows nothing.
            String successmsg = (String) msg.obj;
            if (!TextUtils.isEmpty(successmsg)) {
                Util.showToast(successmsg);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * A list dialog built on CloudDialog's dialog, title and listview fields with its own layout;
     * touching outside it closes it.
     */
    class DeviceDialog extends CloudDialog {
        private DeviceListAdapter adapter;


        public DeviceDialog(Context context) {
            super(context);
            this.isTimer = false;
            this.dialog.setContentView(R.layout.feedback_dialog);
            this.title = (TextView) this.dialog.findViewById(R.id.title);
            this.listview = (ListView) this.dialog.findViewById(R.id.dialog_listview);
            this.dialog.setCanceledOnTouchOutside(true);
            // The adapter starts without items and gets its real names when setListviewAdapter is
            // called.
            this.adapter = new DeviceListAdapter(context, null);
        }

        public DeviceListAdapter getAdapter() {
            return this.adapter;
        }

        @Override
        public void setListviewAdapter(String[] items) {
            this.listview.setAdapter(this.adapter);
            this.adapter.setItems(items);
        }

        /**
         * Shows one row per string and makes the icon visible only on the row at selectedPosition.
         */
        public class DeviceListAdapter extends BaseAdapter {
            private Context context;
            private String[] items;
            private int selectedPosition;


            public DeviceListAdapter(Context context, String[] items) {
                super();
                this.context = context;
                if (items != null) {
                    this.items = items;
                } else {
                    // A null array becomes one empty row, so getCount and getView still have an
                    // item to work with.
                    this.items = new String[] { "" };
                }
            }

            /**
             * Only stores the index; the caller must call notifyDataSetChanged for rows already
             * drawn to update, as the item click does.
             */
            public void setSelectedPosition(int index) {
                this.selectedPosition = index;
            }

            public void setItems(String[] items) {
                this.items = items;
                // Invalidating makes the list rebuild from the new array.
                this.notifyDataSetInvalidated();
            }

            public String getItemText(int position) {
                return this.items[position];
            }

            @Override
            public int getCount() {
                return this.items.length;
            }

            @Override
            public Object getItem(int position) {
                return this.getItemText(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder view = null;
                // Rows are recycled: a new row is inflated only when none is passed in, and its
                // views are kept in the tag to skip lookups later.
                if (convertView == null) {
                    convertView = View.inflate(this.context, R.layout.feedback_item, null);
                    view = new ViewHolder();
                    view.nameText = (TextView) convertView.findViewById(R.id.listview_item_name);
                    view.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    convertView.setTag(view);
                } else {
                    view = (ViewHolder) convertView.getTag();
                }
                if (this.getItemText(position) != null) {
                    view.nameText.setText(this.getItemText(position));
                }

                // Visibility is set in both branches because a recycled row may still show the
                // icon from an earlier position; INVISIBLE keeps the icon's space, so row text
                // stays aligned.
                if (position == this.selectedPosition) {
                    view.iconView.setVisibility(View.VISIBLE);
                } else {
                    view.iconView.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }

            class ViewHolder {
                public TextView nameText;
                public ImageView iconView;
            }
        }
    }
}

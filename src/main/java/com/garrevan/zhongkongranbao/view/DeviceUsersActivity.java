/*
 * Shows the users bound to one device, whose id arrives in the "did" intent extra, with the host
 * in a header and every other user in a list. processLogic sends the user-list request and shows
 * the loading state. Replies and server notifications come back to handleMsg as Message codes: it
 * fills userArray, moves the host entry into hostObject and the header, and hands the rest to
 * UserListAdapter. Each row's operation icon records selectedPosition and opens a popup menu that
 * leads to an unbind or transfer dialog. The later success messages edit userArray at
 * selectedPosition, so that index must still point at the chosen row when the reply arrives.
 * refreshView picks the loading, retry or normal layout from userArray and the loading flag.
 */
package com.garrevan.zhongkongranbao.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.request.device.UnbindRequest;
import com.garrevan.lib.request.user.GetAvatar;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.lib.util.LoadingAnimator;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.zhongkongranbao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备用户列表界面
 */
public class DeviceUsersActivity extends BaseContainer implements View.OnClickListener {
    /** log标记 */
    private static final String TAG = "DeviceUsersActivity";

    /** 是否正在加载用户列表*/
    private boolean loading = false;

    /** 用户列表 */
    private JSONArray userArray;

    /** 主人信息 */
    private JSONObject hostObject;

    /** 当前设备id */
    private String deviceId;

    /** 是否已经重试过，如果已经重试过就显示提示，没重试过不显示 */
    private boolean retrying = false;

    /** 用户列表 */
    private ListView userList;

    /** 返回 */
    private View backImg;

    /** 主人介绍 */
    private View hostFlag;

    /** 加载失败 */
    private View loadingFail;

    /** 加载进度提示 */
    private View loadingProgress;

    /** 异常布局 */
    private View exceptionLayout;

    /** 正常布局 */
    private View normalLayout;

    /** 非主人查看其它用户布局 */
    private View cannotVisitOthersText;

    /** 主人头像*/
    private View headPhoto;

    /** 主人昵称*/
    private TextView hostName;

    /** 适配器 */
    private UserListAdapter adapter;

    /** 被点击的条目位置 */
    private int selectedPosition;

    /**
     * 显示删除用户对话框
     * @param userName 用户名称
     */
    private void showUnbindDialog(final String userId, final String userName) {

        // The dialog goes into the shared dialog field, which showTransferDialog also uses, so
        // only the latest dialog is reachable from it.
        dialog = DialogUtil.createDialog(this, 1);
        dialog.setTitle(R.string.cmd_unbind_user);
        dialog.setContent(getString(R.string.tip_delete_client, userName));
        dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {

            public void perform() {
                // Confirming only sends the request. The row disappears later, in handleMsg on
                // code 3030, which removes the entry at selectedPosition.
                RequestSender.unbindDeviceWithType(deviceId, UnbindRequest.UnbindType.HOST_UNBIND_CLIENT, userId);
            }
        });
        dialog.show();
    }

    /**
     * 显示用户操作选项
     * @param userName 用户名
     * @param v 当前点击view
     */
    @SuppressLint("NewApi")
    private void showOperMenu(final String userId, final String userName, View v) {
        // 如果网络不可用，弹出提示
        if (!NetworkUtil.isNetworkAvailable(context)) {
            // Network availability is checked before the server session. Either failure shows a
            // toast and returns without opening the menu.
            Util.showToast(R.string.tip_network_unavailable);
            return;
        }

        // 如果长连接没有建立，弹出提示
        if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
            Util.showToast(R.string.tip_server_unconnect);
            return;
        }

        PopupMenu popupMenu = null;
        // The PopupMenu constructor that takes a gravity exists only from API level 19, so older
        // systems use the two-argument form anchored to the view.
        if (Build.VERSION.SDK_INT < 19) {
            popupMenu = new PopupMenu(this, v);
        }
        else {
            popupMenu = new PopupMenu(this, v, Gravity.BOTTOM);
        }
        popupMenu.inflate(R.menu.host_oper_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                // 点击了转让主人菜单项
                case R.id.cmd_transfer_host:
                    showTransferDialog(userId, userName);
                    break;

                case R.id.cmd_unbind_user:
                    showUnbindDialog(userId, userName);
                    break;

                default:
                }
                // Returning true marks the click as handled for every item, including ids that
                // match no case.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * 更新主人信息
     */
    private void updateHostInfo(JSONObject userObject) {
        hostName.setText(userObject.optString("nickname"));
        String avatarPath = userObject.optString("avatar");
        if (!TextUtils.isEmpty(avatarPath)) {
            // Keeps the text after the last slash, extension included, and loads it with a null
            // folder. For "img/abc.jpg" the name is "abc.jpg". The 2056 handler instead strips the
            // extension and reads from the "Avatar" folder.
            String avatarFileName = avatarPath.substring(avatarPath.lastIndexOf("/") + 1);
            Util.setBackgroundCompatible(headPhoto, FileUtil.loadImg(null, avatarFileName));
        }
        else {
            //如果用户没有设置头像，则采用默认头像
            Util.setBackgroundCompatible(headPhoto, getResources().getDrawable(R.drawable.me_ic_login));
        }
    }

    /**
     * 刷新界面
     */
    private void refreshView() {
        // The animation is stopped first, so the loading branch restarts it from a stopped state
        // and the other branches leave it stopped.
        LoadingAnimator.stopLoading(loadingProgress);
        // There are three states. With no data and loading set, the spinner shows. With no data
        // and loading cleared, the retry view shows. Once userArray exists, the normal layout
        // shows whatever the loading flag says.
        if (userArray == null) {
            // 加载中且数据还没加载出来先不显示
            if (loading) {
                LoadingAnimator.startLoadingWithImage(loadingProgress, R.drawable.wjl_loading);
                loadingProgress.setVisibility(View.VISIBLE);
                loadingFail.setVisibility(View.GONE);
            }
            // 加载失败重试
            else {
                loadingProgress.setVisibility(View.GONE);
                loadingFail.setVisibility(View.VISIBLE);
            }
            exceptionLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
        }
        // 加载成功，显示用户列表界面
        else {
            exceptionLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示转让主人对话框
     * @param userName 用户名称
     */
    private void showTransferDialog(final String userId, String userName) {
        dialog = DialogUtil.createDialog(this, 1);
        dialog.setTitle(R.string.cmd_transfer_host);
        dialog.setContent(getString(R.string.tip_transfer_host, userName));
        dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {

            public void perform() {
                RequestSender.requestDeviceTransfer(deviceId, userId);
                // After the request is sent, the dialog field is replaced by a progress dialog,
                // and the 2058 and 2059 handlers close it with closeDialog.
                dialog = DialogUtil.getpProcessDialog(DeviceUsersActivity.this);
                dialog.setContent(getString(R.string.transfering));
                dialog.show();
            }
        });
        dialog.show();
    }

    @Override
    protected void findViewById() {
        // Each view field used later by setListener, refreshView and handleMsg is assigned here
        // from activity_device_users.
        backImg = findViewById(R.id.back_img);
        hostFlag = findViewById(R.id.host_flag);
        headPhoto = findViewById(R.id.head_photo);
        hostName = (TextView)findViewById(R.id.host_name);
        userList = (ListView)findViewById(R.id.user_list);
        cannotVisitOthersText = findViewById(R.id.txt_cannot_visit_others);
        normalLayout = findViewById(R.id.normal_layout);
        loadingFail = findViewById(R.id.loading_fail);
        loadingProgress = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
    }

    @Override
    protected void handleMsg(Message msg) {
        // The codes come in pairs. 2056 and 2057 are the list result, 3030 and 3031 the unbind
        // result, and 2058 and 2059 the transfer result. 1031 delivers an avatar file name, and
        // 9018 is a change notification.
        switch (msg.what) {
        // 取消绑定用户成功
        case 3030:
            closeDialog();
            Util.showToast(this, R.string.tip_unbind_client_success);
            // 更新用户列表界面
            if (userArray != null) {
                try {
                    // removeJsonArrayItem returns an array that replaces userArray, so the adapter
                    // receives that result.
                    userArray = Util.removeJsonArrayItem(userArray, selectedPosition);
                    adapter.updateData(userArray, true);
                }
                catch (JSONException e) {
                    Log.e(TAG, "删除用户后，更新用户列表出错");
                    e.printStackTrace();
                }
            }
            break;

        // 取消绑定用户失败
        case 3031:
            closeDialog();
            showErrorMsg(msg.obj);
            break;

        // 转让主人成功
        case 2058:
            closeDialog();
            Util.showToast(R.string.tip_transfer_success);
            Device device = DeviceManager.getInstance().findDevice(deviceId);
            if (device != null) {
                device.setHost(false);
                // 更新用户列表，将主人设置为当前选中列表项
                try {
                    // If selectedPosition is out of range, getJSONObject throws JSONException,
                    // which the catch below logs, and the list stays as it was.
                    JSONObject newHost = userArray.getJSONObject(selectedPosition);

                    // 更新用户信息
                    if (newHost != null) {
                        updateHostInfo(newHost);

                        // 将原主人显示在用户列表中
                        userArray.put(selectedPosition, hostObject);
                        // Passing false hides the operation icons, because after the transfer the
                        // current user has no host rights over the others.
                        adapter.updateData(userArray, false);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

        // 转让主人失败
        case 2059:
            closeDialog();
            showErrorMsg(msg.obj);
            break;

        // 获取用户列表失败
        case 2057:
            closeDialog();
            Log.i(TAG, "get user list error:" + msg.obj);
            loading = false;
            refreshView();
            // 如果已经重试过，显示提示信息，否则不显示提示
            if (retrying) {
                Util.showToast((String)msg.obj);
            }
            break;

        // On success, msg.obj holds every user of the device, the host included.
        case 2056:
            closeDialog();
            if (msg.obj != null) {
                userArray = (JSONArray)msg.obj;
                //除了主人其他人都看不到其他用户
                if(DeviceUtil.isCurrentUserHost(userArray)) {
                    userList.setVisibility(View.VISIBLE);
                    cannotVisitOthersText.setVisibility(View.GONE);
                }
                else {
                    userList.setVisibility(View.GONE);
                    cannotVisitOthersText.setVisibility(View.VISIBLE);
                }
                // 更新主人头像、昵称
                JSONObject userObject = null;
                // Looks for the first entry whose "host" is 1. getInt throws JSONException when
                // the key is missing or not numeric, and the catch skips that entry and goes on
                // with the next index.
                for (int i = 0; i < userArray.length(); i++) {
                    try {
                        userObject = userArray.getJSONObject(i);
                        if (userObject.getInt("host") == 1) {
                            hostObject = userObject;

                            // 更新头像
                            String avatarImgName = userObject.optString("avatar");
                            if (!TextUtils.isEmpty(avatarImgName)) {

                                // 取出头像url中不含扩展名的文件名
                                int begin = avatarImgName.lastIndexOf("/") + 1;
                                int end = avatarImgName.lastIndexOf(".");
                                if (begin >= end) {
                                    Util.setBackgroundCompatible(headPhoto, this.getResources().getDrawable(R.drawable.me_ic_login));
                                }
                                else {
                                    String avatarFileName = avatarImgName.substring(begin, end);
                                    boolean exist = FileUtil.sdcardFileExist("Avatar", avatarFileName);
                                    if (!exist) {
                                        // 如果文件在本地不存在，通过url获取头像
                                        RequestSender.requestAvatar(avatarImgName);
                                    }
                                    else {
                                        Util.setBackgroundCompatible(headPhoto, FileUtil.loadImg("Avatar", avatarFileName));
                                    }
                                }
                            }
                            else {
                                Util.setBackgroundCompatible(headPhoto, this.getResources().getDrawable(R.drawable.me_ic_login));
                            }

                            // 更新主人昵称信息
                            String nickName = userObject.optString("nickname");
                            // When there is no nickname, the telephone number is shown in its
                            // place.
                            if (TextUtils.isEmpty(nickName)) {
                                nickName = userObject.optString("telephone");
                            }
                            hostName.setText(nickName);

                            // 从用户列表中移除主人信息
                            userArray = Util.removeJsonArrayItem(userArray, i);
                            break;
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The first result creates the adapter. Later results, such as those requested
                // after a bind or transfer notification, reuse it with the operation icons
                // visible.
                if (adapter == null) {
                    adapter = new UserListAdapter(userArray);
                    userList.setAdapter(adapter);
                }
                else {
                    adapter.updateData(userArray, true);
                }

                // loading is cleared only when a list actually arrived. A null msg.obj leaves the
                // loading state in place.
                loading = false;
                refreshView();
            }
            break;

        case 1031:
            closeDialog();
            String img = (String)msg.obj;
            Util.setBackgroundCompatible(headPhoto, FileUtil.loadImg("Avatar", img));
            break;

        case 9018:
            closeDialog();
            if (!(msg.obj instanceof String)) {
                break;
            }

            // msg.obj is a message id, and the stored Msg it names gives the change type and the
            // device it concerns.
            Msg changeMsg = DataUtil.getMsgWithId((String)msg.obj);
            if (changeMsg == null) {
                break;
            }

            if (deviceId == null) {
                break;
            }

            String officialId = changeMsg.getOfficialId();
            // 如果设备被绑定、被转让了，重新请求用户列表
            if (("bind".equals(officialId) || "transfer".equals(officialId))) {
                Log.i(TAG, "device users changed, request device list again");
                RequestSender.requestDeviceUsers(deviceId);
            }
            // 设备被主人删除了，主动返回
            else if ("reset".equals(officialId) || "unbind".equals(officialId)) {
                // A reset or unbind closes the screen only when the notification names this
                // screen's device.
                if (deviceId.equals(changeMsg.getDeviceId())) {
                    Log.i(TAG, "device has been deleted by host, finish");
                    finish();
                }
            }
            break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_device_users);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 点击返回
        case R.id.back_img:
            finish();
            break;

        // 点击主人介绍
        case R.id.host_flag:
            startActivity(new Intent(this, HostHelpActivity.class));
            break;

        // 点击重新加载
        case R.id.loading_fail:
            // A retry marks retrying and loading only when a device id exists. Without one,
            // refreshView shows the retry view again.
            if (deviceId != null) {
                retrying = true;
                loading = true;
                RequestSender.requestDeviceUsers(deviceId);
            }
            refreshView();
            break;

        default:
        }
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "主容器正常销毁");
        // The global dialogs are closed before super.onDestroy, and the loading animation is
        // stopped afterwards.
        ViewGlobal.instance().closeDialog();
        ViewGlobal.instance().closeAppDialog();
        super.onDestroy();
        LoadingAnimator.stopLoading(loadingProgress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startSession runs on every resume. The online-status query runs only while
        // CloudWindowApp.statusQueryPending is set.
        CloudWindowApp.cloudServiceClient.startSession();
        // 设备在线状态同步操作
        if (CloudWindowApp.statusQueryPending) {
            DeviceManager.getInstance().requestOnlineDevicesStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The foreground flag is cleared and resumeRemote called only when the whole app has left
        // the foreground, not when another activity of this app covers this one.
        if (!Util.isRunningForeground(this)) {
            CloudWindowApp.appInForeground = false;
            CloudWindowApp.cloudServiceClient.resumeRemote();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // The device id comes from the "did" extra. retrying starts as false, so a failure of this
        // first request shows no toast.
        deviceId = getIntent().getStringExtra("did");
        if (deviceId != null) {
            retrying = false;
            RequestSender.requestDeviceUsers(deviceId);
        }

        // loading is set before refreshView so the spinner shows while the first reply is pending.
        loading = true;
        refreshView();
    }

    @Override
    protected void setListener() {
        backImg.setOnClickListener(this);
        hostFlag.setOnClickListener(this);
        loadingFail.setOnClickListener(this);
    }

    /** 用户列表适配器 */
    private class UserListAdapter extends BaseAdapter {

        /** 用户列表 */
        private JSONArray users;

        /** 是否显示用户操作按钮 */
        private boolean notifyOnUpdate = true;

        /** handler */
        private Handler handler = new Handler();

        /**
         * 构造方法
         * 
         * @param users 用户列表
         */
        public UserListAdapter(JSONArray users) {
            this.users = users;
        }

        /**
         * Posts the background change to the handler's thread instead of changing the view
         * directly inside the avatar callback.
         */
        private void setBackgroundLater(final View view, final Drawable drawable) {
            Runnable runnable = new Runnable() {
                public void run() {
                    Util.setBackgroundCompatible(view, drawable);
                }
            };
            handler.post(runnable);
        }

        /**
         * 更新数据
         * 
         * @param users 用户列表
         */
        public void updateData(JSONArray users, boolean notifyOnUpdate) {
            // Both fields are replaced before notifyDataSetChanged, so the ListView rebinds its
            // rows with the new icon state.
            this.users = users;
            this.notifyOnUpdate = notifyOnUpdate;
            notifyDataSetChanged();
        }

        public int getCount() {
            return users.length();
        }

        public Object getItem(int position) {
            try {
                return users.get(position);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        public long getItemId(int position) {
            // Row ids are just positions. They change whenever a row is removed or replaced.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, which avoids repeating the
            // findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(DeviceUsersActivity.context, R.layout.user_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.user_name);
                holder.operFlag = (ImageView)convertView.findViewById(R.id.oper_flag);
                holder.headPhoto = convertView.findViewById(R.id.head_photo);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            JSONObject item;
            try {
                item = users.getJSONObject(position);
                // The name shown is the telephone number unless a non-empty nickname exists.
                String userNickName = item.optString("telephone");
                final String uid = item.optString("uid");
                String nickname = item.optString("nickname");
                if (!TextUtils.isEmpty(nickname)) {
                    userNickName = nickname;
                }
                final String displayName = userNickName;
                holder.name.setText(userNickName);

                // The click listener is set again on every bind, so a recycled row opens the menu
                // for its current position and user.
                final ViewHolder currentHolder = holder;
                holder.operFlag.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        selectedPosition = position;
                        showOperMenu(uid, displayName, currentHolder.operFlag);
                    }
                });
                if (notifyOnUpdate) {
                    holder.operFlag.setVisibility(View.VISIBLE);
                }
                else {
                    holder.operFlag.setVisibility(View.INVISIBLE);
                }

                // 根据头像链接加载显示头像
                String avatarImgName = item.optString("avatar");
                if (!TextUtils.isEmpty(avatarImgName)) {

                    // 取出头像url中不含扩展名的文件名
                    int begin = avatarImgName.lastIndexOf("/") + 1;
                    int end = avatarImgName.lastIndexOf(".");
                    if (begin >= end) {
                        Util.setBackgroundCompatible(holder.headPhoto, DeviceUsersActivity.this.getResources().getDrawable(R.drawable.me_ic_login));
                    }
                    else {
                        String avatarFileName = avatarImgName.substring(begin, end);
                        boolean exist = FileUtil.sdcardFileExist("Avatar", avatarFileName);
                        if (!exist) {
                            // 如果文件在本地不存在，通过url获取头像
                            HttpHelper.send(new GetAvatar(avatarImgName) {

                                @Override
                                protected void onFail() {
                                    setBackgroundLater(currentHolder.headPhoto, DeviceUsersActivity.this.getResources().getDrawable(R.drawable.me_ic_login));
                                }

                                @Override
                                protected void onSuccess(JSONObject obj) throws JSONException {
                                    String avatarImg = obj.getString("fileName");
                                    setBackgroundLater(currentHolder.headPhoto, FileUtil.loadImg("Avatar", avatarImg));
                                }

                                @Override
                                protected void onTimeout() {
                                    setBackgroundLater(currentHolder.headPhoto, DeviceUsersActivity.this.getResources().getDrawable(R.drawable.me_ic_login));
                                }
                            });
                        }
                        else {
                            Util.setBackgroundCompatible(holder.headPhoto, FileUtil.loadImg("Avatar", avatarFileName));
                        }
                    }
                }
                else {
                    //如果用户没有设置头像，则采用默认头像资源
                    Util.setBackgroundCompatible(holder.headPhoto, DeviceUsersActivity.this.getResources().getDrawable(R.drawable.me_ic_login));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /** 用户ViewHolder */
        class ViewHolder {

            /** 用户名称 */
            public TextView name;

            /** 操作标识 */
            public ImageView operFlag;

            /** 头像 */
            public View headPhoto;
        }
    }
}

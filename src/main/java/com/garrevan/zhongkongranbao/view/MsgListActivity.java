/*
 * Shows a paged list of messages of one type, and optionally one device, taken from the launching
 * intent, and lets the user multi-select and delete them. processLogic reads the extras, builds
 * MsgListAdapter over the activity's msgs and selectedIds lists and requests the first page. The
 * activity keeps changing both lists and then calls notifyDataSetChanged. A long press enters
 * selection mode, which swaps the title bar for the top and bottom menus and stops scroll loading;
 * exitSelectionMode undoes this. Message codes 9017 and 9018 and onNewIntent reload from page 0.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.widget.page.InfiniteScrollListView;
import com.garrevan.zhongkongranbao.R;
import com.garrevan.zhongkongranbao.view.adapter.MsgListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filename:MsgListActivity.java
 * <p>
 * Description: 消息列表界面的控制类
 */
public class MsgListActivity extends BaseActivity {

    /** log标签 */
    private static final String TAG = "MsgListActivity";

    /** 全选/取消全选按钮 */
    private TextView selectDeselectButton;

    /** 标题显示的视图 */
    private TextView titleText;

    /** 删除消息的按钮 */
    private TextView deleteButton;

    /** 没有消息的文字提示 */
    private TextView noMsgText;

    /** 没有消息的布局 */
    private View noMsgLayout;

    /** 删除消息选择面板顶部按钮控制菜单 */
    private View topMenuContainer;

    /** 删除消息选择面板底部按钮控制菜单 */
    private View bottomMenuContainer;

    /** 标题栏容器 */
    private View titleContainer;

    /** 消息列表视图 */
    private InfiniteScrollListView msgListView;

    /** 所有消息列表 */
    private List<Msg> msgs = new ArrayList<Msg>();

    /** 消息列表Adapter */
    private MsgListAdapter adapter;

    /** 列表加载模式 */
    private InfiniteScrollListView.LoadingMode loadingMode = InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM;

    /** 列表停止位置 */
    private InfiniteScrollListView.StopPosition stopPosition = InfiniteScrollListView.StopPosition.REMAIN_UNCHANGED;

    /** 所有被选择的消息ID */
    private List<String> selectedIds = new ArrayList<String>();

    /** 列表显示类型 */
    private String msgType = null;

    /** 消息所属设备 */
    private String deviceId;

    /**
     * The delete label is formatted with the current selection count. The toggle reads "deselect
     * all" only when every loaded message is selected and at least one is, so with 0 of 0 it still
     * reads "select all". processClick compares against this label to choose a direction, so it
     * must be refreshed after every selection change.
     */
    private void updateButtonTexts() {
        String deleteStr = getString(R.string.txt_btn_delete,
                selectedIds.size());
        deleteButton.setText(deleteStr);
        if ((selectedIds.size() == msgs.size()) && (selectedIds.size() > 0)) {
            selectDeselectButton.setText(getString(R.string.txt_deselect_all));
        } else {
            selectDeselectButton.setText(getString(R.string.txt_select_all));
        }
    }

    /**
     * Matches are gathered first and removed after both loops, because removing from msgs while
     * iterating it would throw ConcurrentModificationException. For each id only the first message
     * with that id is taken; ids with no match are ignored. The parameter msgs shadows the field.
     */
    private void removeMsgs(List<Msg> msgs, List<String> ids) {
        List<Msg> temp = new ArrayList<Msg>();
        for (String id : ids) {
            for (Msg msg : msgs) {
                if (id.equals(msg.getId())) {
                    temp.add(msg);
                    break;
                }
            }
        }
        msgs.removeAll(temp);
    }

    /**
     * Selection mode is cleared here but selectedIds is not; entering selection mode clears it
     * instead.
     */
    private void exitSelectionMode() {
        // 退出Adapter的选择状态
        adapter.setSelectMode(false);
        // 设置视图
        topMenuContainer.setVisibility(View.GONE);
        bottomMenuContainer.setVisibility(View.GONE);
        titleContainer.setVisibility(View.VISIBLE);

        // If deletion emptied the loaded list, paging restarts at page 0 so the next batch of
        // messages fills the view instead of leaving it blank.
        if (msgs.size() > 0) {
            // 如果所有消息没有删除完
            adapter.notifyDataSetChanged();
        } else {
            // 重新加载所有数据
            adapter.setCurPage(0);
            adapter.onScrollNext();

        }

        msgListView.endOfList();
        adapter.notifyDataSetChanged();
        // 恢复滚动到底部时加载
        adapter.setLoadingMode(InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Both codes trigger the same full reload: the page index goes back to 0 and msgs is
        // emptied before the first page is requested, so no stale entries remain beside it.
        switch (msg.what) {
            // 消息发生变化时重新加载
            case 9017:
            case 9018:
                adapter.setCurPage(0);// 重置页面指标
                msgs.clear();
                adapter.onScrollNext();
                break;
        }
    }

    @Override
    protected void findViewById() {
        selectDeselectButton = (TextView) this
                .findViewById(R.id.btn_select_deselect);
        titleText = (TextView) this.findViewById(R.id.title_txt);
        deleteButton = (TextView) this.findViewById(R.id.btn_msg_delete);
        noMsgText = (TextView) findViewById(R.id.no_msg_txt);
        noMsgLayout = findViewById(R.id.no_msg_layout);
        topMenuContainer = this.findViewById(R.id.top_menu_container);
        bottomMenuContainer = this.findViewById(R.id.bottom_menu_container);
        titleContainer = this.findViewById(R.id.title_container);
        msgListView = (InfiniteScrollListView) this.findViewById(R.id.msg_list);
        // The list view's stop position, loading mode and loading row are set here, before
        // processLogic attaches the adapter.
        msgListView.setStopPosition(stopPosition);
        msgListView.setLoadingMode(loadingMode);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        msgListView.setLoadingView(inflater.inflate(
                R.layout.loading_data_progress, null));
    }

    @Override
    protected void loadViewLayout() {
        this.setContentView(R.layout.layout_msg_list);
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored; the list is only redrawn so changes made before
        // opening the detail screen, such as the read flag, show up.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "OnNewIntent");
        adapter.setCurPage(0);// 重置页面指标
        msgs.clear();
        adapter.onScrollNext();
    }

    /**
     * Handles the back, quit, select-all toggle and delete controls by view id.
     */
    public void processClick(View v) {
        switch (v.getId()) {
            case R.id.back_img:
                // 后退
                this.finish();
                break;
            case R.id.btn_quit:
                // 退出选择状态
                exitSelectionMode();
                break;
            case R.id.btn_select_deselect:
                // 选择或取消选择所有消息
                if (selectDeselectButton.getText().equals(
                        getString(R.string.txt_select_all))) {
                    // 选择所有消息
                    for (Msg msg : msgs) {
                        // Ids already selected by tapping are skipped, so selecting all never adds
                        // duplicates.
                        if (!selectedIds.contains(msg.getId())) {
                            selectedIds.add(msg.getId());
                        }
                    }
                } else {
                    // 取消选择所有信息
                    selectedIds.clear();
                }
                // 更改按钮文字
                updateButtonTexts();
                // 刷新ListView
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_msg_delete:
                // 删除消息
                if (selectedIds.isEmpty()) {
                    Util.showToast(getString(R.string.tip_select));
                    break;
                }
                for (String id : selectedIds) {
                    // Empty ids are not sent to DataUtil.deleteMsg but are still passed to
                    // removeMsgs, where they match no message unless one has an empty id.
                    if (!TextUtils.isEmpty(id)) {
                        DataUtil.deleteMsg(id);
                    }
                }
                // 从列表中删除消息
                removeMsgs(msgs, selectedIds);
                // Cleared before updateButtonTexts so the delete label shows a count of 0.
                selectedIds.clear();
                adapter.notifyDataSetChanged();
                // 更改按钮文字
                updateButtonTexts();
                // 退出选择模式
                exitSelectionMode();
                // The device-specific notification only goes out for device messages; code 10042
                // is sent for every type, with deviceId possibly null.
                if ("typeDevice".equals(msgType)) {
                    // 通知设备消息发生变化
                    ActionUtil.deviceMsgChange(deviceId);
                }
                // 发送消息变化通知
                BaseHandler.sendMsg(10042, deviceId);

                break;

        }
    }

    @Override
    protected void processLogic() throws Exception {
        // When msgType is missing the method returns before the adapter and the item listeners are
        // set up.
        Intent intent = getIntent();
        msgType = intent.getStringExtra("msgType");
        deviceId = intent.getStringExtra("deviceId");
        if (null == msgType) {
            Log.i(TAG, "传输类型为空！");
            return;
        }

        // Any msgType other than the two known values keeps the layout's default title.
        if ("typeOfficial".equals(msgType)) {
            titleText.setText(getResources().getString(R.string.title_official_msg));
        } else if ("typeDevice".equals(msgType)) {
            titleText.setText(getResources().getString(R.string.title_device_msg));
        }
        adapter = new MsgListAdapter(msgListView, context, msgs, selectedIds,
                noMsgText, msgType, deviceId);
        // The first page is requested before the adapter is attached to the list view.
        adapter.onScrollNext();
        msgListView.setAdapter(adapter);
        msgListView.setOnItemClickListener(new ItemClickListener());
        msgListView.setOnItemLongClickListener(new ItemLongClickListener());

    }

    /**
     * A long press on a message enters selection mode with that message already selected; a long
     * press while already selecting does nothing. Both cases return true so the press is consumed.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // A position equal to the adapter's count is the loading row after the last message,
            // so it is consumed without effect.
            if (position == adapter.getCount()) { // 加载行不是消息
                return true;
            }

            if (!adapter.isSelectMode()) {
                adapter.setSelectMode(true);
                selectedIds.clear();
                // 显示操作选项面板
                topMenuContainer.setVisibility(View.VISIBLE);
                bottomMenuContainer.setVisibility(View.VISIBLE);
                titleContainer.setVisibility(View.GONE);
                updateButtonTexts();
                // 设置数据禁止加载
                adapter.setLoadingMode(InfiniteScrollListView.LoadingMode.SCROLL_NONE);
                msgListView.endOfList();
                adapter.notifyDataSetChanged();

                // 选择当前的项目
                MsgListAdapter.MsgViewHolder viewHolder = (MsgListAdapter.MsgViewHolder) view.getTag();
                viewHolder.selectFlag.setChecked(true);
                selectedIds.add(msgs.get(position).getId());
                updateButtonTexts();
            }
            return true;
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // In selection mode a tap flips the row's checkbox and adds or removes that message's
            // id, using the checkbox state to decide which. Otherwise it opens the message's
            // detail screen.
            if (adapter.isSelectMode()) {
                // 在选择模式下
                MsgListAdapter.MsgViewHolder viewHolder = (MsgListAdapter.MsgViewHolder) view.getTag();
                if (viewHolder.selectFlag.isChecked()) {
                    // 如果被选择，设为取消选择状态
                    viewHolder.selectFlag.setChecked(false);
                    selectedIds.remove(msgs.get(position).getId());
                } else {
                    // 反之设为选择状态
                    viewHolder.selectFlag.setChecked(true);
                    selectedIds.add(msgs.get(position).getId());
                }
                updateButtonTexts();
            } else {
                if (position == adapter.getCount()) {
                    return;
                }
                // Official messages need a network connection to open; without one a tip is shown
                // and nothing else happens.
                if ("typeOfficial".equals(msgType)
                        && !NetworkUtil.isNetworkAvailable(MsgListActivity.this)) {
                    Util.showToast(MsgListActivity.this,
                            R.string.tip_network_unavailable);
                    return;
                }
                Msg msg = msgs.get(position);
                // The message is marked read ("1") and given this screen's deviceId before being
                // sent to the detail screen, and onActivityResult redraws the list when the user
                // returns.
                msg.setIsRead("1");
                msg.setDeviceId(deviceId);
                Intent intent = new Intent(MsgListActivity.this, MsgDetailActivity.class);
                intent.putExtra("msgInfo", msg);
                startActivityForResult(intent, 0);
                // 发送消息变化通知
                BaseHandler.sendMsg(10042, deviceId);
            }
        }
    }

}

/*
 * Shows a dropdown list of ItemView children in a ListView inside a PopupWindow. showDrop() lays
 * the widget out, builds the popup through initDrop() on the first call only, and anchors it below
 * a view of the given container. A click on an item is handled by the item's type. "define" runs
 * the item's listeners or shows its warning. For a virtual device, every other type only shows a
 * toast. Otherwise the popup is dismissed and either an activity is started or a numbered message
 * is posted to BaseHandler.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.container.ConfigLoader;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ParserUtil;
import com.garrevan.view.util.ViewUtil;
import com.garrevan.view.view.ItemAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下拉框
 */
public class DropView extends BaseView implements AdapterView.OnItemClickListener {
    /**
     * Item type strings that onItemClick matches against ItemView.getType().
     */
    public static final String ABOUT = "about";
    public static final String DEFINE = "define";
    public static final String DELETEDEVICE = "deleteDevice";
    public static final String DEVICEMESSAGE = "deviceMessage";
    public static final String DEVICEUSERS = "deviceUsers";
    public static final String FEEDBACK = "feedback";
    public static final String HELP = "help";
    public static final String HISTORY = "history";
    public static final String MATCHDEVICETYPE = "matchDeviceType";
    public static final String SHAREDEVICE = "shareDevice";
    public static final String SHAREDFRIEND = "shareFriend";
    private static final String TAG = "DropView";
    public static final String UPDATENAME = "updateName";
    public static final String UPDATEWIFI = "updateWifi";
    public static final String UPGRADE = "upgrade";

    /**
     * With no color the list has no dividers; a color without a height gives 1-pixel dividers.
     */
    private String dividerColor = null;
    private String dividerHeight = null;
    private PopupWindow popupWindow = null;
    /**
     * Parsed as integers on every showDrop() call, so they must hold whole numbers.
     */
    private String offX = "0";
    private String offY = "0";
    private LinearLayout layout = null;
    /**
     * Either a single color or image, or a "normal,selected" pair.
     */
    private String itemBkImg = null;
    

    public DropView(Context context) {
        super(context);
        // The wrapping LinearLayout gives the ListView margin-capable layout params, which
        // initDrop() casts and relies on.
        layout = new LinearLayout(context);

        view = new android.widget.ListView(context);
        layout.addView(view);
        view.setId(this.id);
    }

    /**
     * Runs only while popupWindow is null, so the style attributes read here apply only to the
     * first showDrop() call.
     */
    private void initDrop() {

        android.widget.ListView dropListView = (android.widget.ListView) view;
        dropListView.setOnItemClickListener(this);

        if (dividerColor != null) {
            dropListView.setDivider(new ColorDrawable(Color.parseColor(dividerColor)));
            if (dividerHeight != null) {
                dropListView.setDividerHeight(Integer.parseInt(dividerHeight));
            } else {
                dropListView.setDividerHeight(1);
            }
        } else {
            dropListView.setDivider(null);
        }

        // The adapter gets the same children list that onItemClick indexes by position.
        dropListView.setAdapter(new ItemAdapter(context, children, xmlContainer));

        if (itemBkImg != null) {
            // indexOf(",") > 0 treats a leading comma as a single value. For example
            // "#FFFFFF,#DDDDDD" gives white for normal and light gray for selected; any parts
            // after the second are ignored.
            if (itemBkImg.indexOf(",") > 0) {
                String[] result = itemBkImg.split(",");
                String normalBgPic = result[0];
                String selectedBgPic = result[1];
                Drawable normal = null;
                Drawable selected = null;
                StateListDrawable selector = new StateListDrawable();
                if (normalBgPic.startsWith("#")) {
                    normal = new ColorDrawable(Color.parseColor(normalBgPic));
                } else {
                    normal = loadImg(normalBgPic);
                }
                if (selectedBgPic.startsWith("#")) {
                    selected = new ColorDrawable(Color.parseColor(selectedBgPic));
                } else {
                    selected = loadImg(selectedBgPic);
                }
                // StateListDrawable uses the first entry that matches, so unfocused rows get the
                // normal drawable whether selected or not, and focused or pressed rows get the
                // selected one.
                selector.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed }, normal);
                selector.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed }, normal);
                selector.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed }, selected);
                selector.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed }, selected);
                // pressed
                selector.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed }, selected);
                selector.addState(new int[] { android.R.attr.state_pressed }, selected);

                dropListView.setSelector(selector);
            } else {
                if(itemBkImg.startsWith("#")){
                    ColorDrawable dropColorDraw = new ColorDrawable(Color.parseColor(itemBkImg));
                    dropListView.setSelector(dropColorDraw);
                }else{
                    Drawable  draw = loadImg(itemBkImg);
                    dropListView.setSelector(draw);
                }
            }
        }
        // Non-null because the list was added to layout in the constructor.
        ViewGroup.LayoutParams listParams = view.getLayoutParams();
        listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) listParams;
        // The 7 and 13 margins are scaled through the container and rounded to whole pixels.
        mp.leftMargin = mp.topMargin = Util.getRound(xmlContainer.scaleWidth("7"));
        mp.bottomMargin = Util.getRound(xmlContainer.scaleWidth("13"));

        // Width comes from the widget's width w, rounded; height wraps the list.
        popupWindow = new PopupWindow(layout, Util.getRound(w), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Together with the background drawable set below, this lets a touch outside the popup
        // dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();

        Drawable bkDr = null;

        if (bkImg != null) {
            if (bkImg.startsWith("#")) {
                bkDr = new ColorDrawable(Color.parseColor(bkImg));
            } else {
                bkDr = loadImg(bkImg);
            }
        } else {
            // With no bkImg, a built-in dialog drawable is the background.
            bkDr = context.getResources().getDrawable(ResourceIds.DrawableRes.dialog_drawable);
        }
        popupWindow.setBackgroundDrawable(bkDr);
    }

    @Override
    public void close() {
        if (children != null) {
            for (BaseView v : children) {
                v.close();
            }
        }
        super.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes children directly, matching the adapter's order.
        ItemView selectedItem = (ItemView) children.get(position);
        if (selectedItem != null) {
            String type = selectedItem.getType();
            // "define" is handled before the virtual-device check, so it works on virtual devices
            // too.
            if(type.equals(DEFINE)){
                popupWindow.dismiss();
                // Boolean.parseBoolean accepts only "true" (any case), so a null or other enable
                // value shows the warning path.
                if(selectedItem.listeners != null && Boolean.parseBoolean(selectedItem.enable)){
                    for(Listener listener :selectedItem.listeners){
                     ActionUtil.performAction(xmlContainer, listener.getCondition());
                     }
                 }else{
                     String warn = selectedItem.getWarn();
                     if(warn != null){
                         ViewUtil.showToast(ParserUtil.explainVariable(xmlContainer, warn));
                     }
                 }
               return;
            }
            // For a virtual device each remaining type stops here with a toast and the popup stays
            // open.
            if(xmlContainer.getDevice().isVirtual()){
                ViewUtil.showToast(ResourceIds.StringRes.virtual_device_no_opera);
                return;
            }
            
            if (type.equals(HELP)) {
                // Without a config for the model the click does nothing and the popup stays open.
                if (ConfigLoader.findConfig(xmlContainer.getDevice().getModelId()) != null) {
                    popupWindow.dismiss();
                    Intent helpIntent = new Intent(context, HelpView.class);
                    helpIntent.putExtra("deviceId", xmlContainer.getDevice().getId());
                    context.startActivity(helpIntent);
                }
            } else if (type.equals(HISTORY)) {
                popupWindow.dismiss();
                context.startActivity(new Intent(context, HistoryView.class));
            } else if (type.equals(FEEDBACK)) {
                // feedback has no action
            } else if (type.equals(DEVICEMESSAGE)) {
                popupWindow.dismiss();
                BaseHandler.sendMsg(2033, xmlContainer.getDevice().getId());
            } else if (type.equals(SHAREDFRIEND)) {
                popupWindow.dismiss();
                BaseHandler.sendMsg(2034, xmlContainer.getDevice().getId());
            }
            // This chain is separate from the one above, but the type strings differ, so at most
            // one branch runs per click.
            if (type.equals(SHAREDEVICE)) {
                popupWindow.dismiss();
                BaseHandler.sendMsg(2032, xmlContainer.getDevice().getId());
            } else if (type.equals(UPDATENAME)) {
                popupWindow.dismiss();
                BaseHandler.sendMsg(2035);
            } else if (type.equals(DELETEDEVICE)) {
                popupWindow.dismiss();
                BaseHandler.sendMsg(2036);
            } else if (type.equals(UPDATEWIFI)) {
                popupWindow.dismiss();
                BaseHandler.sendMsg(2037);
            } else if (type.equals(DEVICEUSERS)) {
                popupWindow.dismiss();
                BaseHandler.sendMsg(2055);
            } else if (type.equals(UPGRADE)) {
                popupWindow.dismiss();
                BaseHandler.sendMsg(2038);
            } else if (type.equals(ABOUT)) {
                // 节点属性
                String helpUrl = selectedItem.getHelpUrl();// 帮助地址
                String questionUrl = selectedItem.getQuestionUrl();// 问题反馈地址
                String showReset = selectedItem.getShowReset();// 是否显示恢复出厂设置
                String showUpgrade = selectedItem.getShowUpgrade();// 是否显示在线升级
                // Only the non-null attributes are included, for example just helpUrl gives
                // {"helpUrl":...}. After a JSONException the partly filled object is still sent.
                JSONObject attr = null;
                try {
                    attr = new JSONObject();
                    if (helpUrl != null) {
                        attr.put("helpUrl", helpUrl);
                    }
                    if (questionUrl != null) {
                        attr.put("questionUrl", questionUrl);
                    }
                    if (showReset != null) {
                        attr.put("showReset", showReset);
                    }
                    if (showUpgrade != null) {
                        attr.put("showUpgrade", showUpgrade);
                    }
                    Log.i(TAG, "attr =" + attr.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                popupWindow.dismiss();
                BaseHandler.sendMsg(2039, attr);
            } else if (type.equals(MATCHDEVICETYPE)) {
                popupWindow.dismiss();
                BaseHandler.sendMsg(2062);
            }

        }
    }

    public void showDrop(XmlContainer container, String containerId) {
        // layout() runs before the first initDrop(), which reads the width w.
        layout();
        if (popupWindow == null) {
            initDrop();
        }
        int xOffset = Integer.parseInt(offX);
        int yOffset = Integer.parseInt(offY);
        // The anchor is the view found by containerId in the given container, shifted by the pixel
        // offsets.
        popupWindow.showAsDropDown(container.getView(containerId).getView(), xOffset, yOffset);

    }
}

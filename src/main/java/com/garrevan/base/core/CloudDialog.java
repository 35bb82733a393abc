/*
 * Builds popup dialogs on an Android Dialog: the base class holds the Dialog and optional view
 * references, and each nested subclass inflates its own layout, looks up only the views it uses
 * and wires its button clicks. Callers set text, buttons and callbacks through the base setters,
 * then call show(); a button click runs the stored callback and then dismiss(), which hides the
 * keyboard, closes the window and clears the Dialog reference. When isTimer is set, show() starts
 * a Timer that posts a message each second to the handler, which runs the timeout callback and
 * dismisses once the tick count reaches showTime. Setters touch views directly, so each works only
 * on a subclass whose constructor found that view.
 */
package com.garrevan.base.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrevan.base.R;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.TextWatcherHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

//自定义Dialog类
public class CloudDialog {
    /**
     * Set by the Context constructors and cleared by dismiss() after a shown dialog closes; the
     * no-argument constructor leaves it null.
     */
    protected Dialog dialog;

    protected TextView title;
    protected TextView content;
    protected EditText contentEdit;
    protected EditText contentEdit2;
    protected ImageView contentImg;
    protected TextView negative;
    protected TextView positive;
    protected View holderView;
    protected LinearLayout layoutBottom;
    protected GridView gridView;
    protected ListView listview;
    protected Context context;
    /**
     * When false, a confirm click in the subclasses that check it runs the positive callback but
     * leaves the dialog open; the cancel button always closes it.
     */
    protected boolean isDismiss = true;
    /**
     * Count of one-second timer ticks since show(); it is never reset, so a second show() on the
     * same object resumes from the old count.
     */
    protected int current;
    /**
     * Timeout in ticks, so the default 30 means about 30 seconds.
     */
    protected int showTime = 30;
    /**
     * Only ProcessDialog turns this on; every other subclass sets it false, so show() schedules no
     * ticks for them.
     */
    protected boolean isTimer;
    protected DialogCallback callback;
    protected Timer timer;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this object, so
     * handleMessage and the dismiss() it calls run on that thread rather than on the Timer thread;
     * every message counts as a tick and its what value is ignored.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The timer task increments current right after posting, so with showTime 30 this
            // check first passes at about the thirtieth tick, roughly 30 seconds after show(); the
            // timer is cancelled first so no later tick is scheduled.
            if(current >= showTime){
                if(timer != null){
                    timer.cancel();
                }
                if(callback != null){
                    callback.perform();
                }
                if(dialog != null){
                    dismiss();
                }
            }
            return true;
        }
    });

    /**
     * Actions for the confirm and cancel buttons; either may be null, in which case a click just
     * skips the callback.
     */
    protected DialogCallback positiveCallback, negativeCallback;

    public CloudDialog() {

    }

    public CloudDialog(Context context) {
        if(dialog != null){
            dialog.dismiss();
        }
        this.context = context;
        dialog = new Dialog(this.context, R.style.all_dialog);
        // Touches outside do not close the dialog by default; PicDialog, GridViewDialog and
        // ListviewDialog turn this back on.
        dialog.setCanceledOnTouchOutside(false);
    }
    
    public CloudDialog(Context context, int theme) {
    	if(dialog != null){
            dialog.dismiss();
        }
        this.context = context;
        dialog = new Dialog(this.context, theme);
        dialog.setCanceledOnTouchOutside(false);
    }
    
    /**
     * Needs context from a Context constructor; it hides the keyboard only when the dialog has a
     * focused view with a window token, and uses that token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
        if(imm.isActive() && dialog.getCurrentFocus()!= null && dialog.getCurrentFocus().getWindowToken() != null){
            imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 整个dialog消失前的方法
     */
    public void dismiss() {
        // The timer is stopped before any early return, so timeout ticks end even when the window
        // is already closed.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        if (dialog == null) {
            return;
        }
        // A dialog that was never shown, or is already closed, keeps its reference, so it can
        // still be shown later.
        if(!dialog.isShowing()){
        	return;
        }

        hideKeyboard();

        // An IllegalArgumentException from dismissing the window is logged instead of thrown, and
        // the reference is cleared either way.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.e("CloudDialog", "dialog dismiss error:" + e.getMessage());
        }
        // After this, show() displays nothing and setCancelable or setCanceledOnTouchOutside need
        // a non-null dialog, so showing again takes a new instance.
        dialog = null;
    }

    public TextView getContent() {
        return content;
    }

    public EditText getContentEdit() {
        return contentEdit;
    }
    public EditText getContentEdit2() {
        return contentEdit2;
    }
    public ImageView getContentImg() {
        return contentImg;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public GridView getGridView() {
        return gridView;
    }

    public LinearLayout getLayoutBottom() {
        return layoutBottom;
    }

    public ListView getListView() {
        return listview;
    }

    public TextView getPositiveBt() {
        return positive;
    }

    public void hideBottom() {
        if (layoutBottom != null) {
            layoutBottom.setVisibility(View.GONE);
        }
    }

    public void hideNegativeButton() {
        if (negative != null) {
            negative.setVisibility(View.GONE);
        }
        if(holderView != null){
            holderView.setVisibility(View.GONE);
        }
    }

    /**
     * layoutBottom is found only by NormalDialog, so this needs that subclass.
     */
    public void hideNegativeButtonAndSetCenterH() {
        hideNegativeButton();
        layoutBottom.setOrientation(LinearLayout.VERTICAL);
        layoutBottom.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void hideTitle() {
        if (title != null) {
            title.setVisibility(View.GONE);
        }
    }

    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    public void setCancelable(boolean b) {
        dialog.setCancelable(b);
    }

    public void setCanceledOnTouchOutside(boolean b) {
        dialog.setCanceledOnTouchOutside(b);
    }

    public void setClickPositiveButtonDismiss(boolean b) {
        isDismiss = b;
    }

    /**
     * Null or empty text hides the content view instead of leaving a blank line; content is found
     * only by PicDialog, InputDialog, NormalDialog, TipDialog and ProcessDialog.
     */
    public void setContent(Spanned content) {
        if (TextUtils.isEmpty(content)) {
            this.content.setVisibility(View.GONE);
        } else {
            this.content.setVisibility(View.VISIBLE);
            this.content.setText(content);
        }
    }

    public void setContent(String content) {
        if (TextUtils.isEmpty(content)) {
            this.content.setVisibility(View.GONE);
        } else {
            this.content.setVisibility(View.VISIBLE);
            this.content.setText(content);
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        if (this.dialog != null) {
            this.dialog.setOnDismissListener(listener);
        }
    }

    public void setDuration(long duration) {

    }

    /**
     * Positions the dialog window, for example Gravity.BOTTOM; does nothing once dismiss() has
     * cleared the dialog.
     */
    public void setGravity(int gravity) {
        if (this.dialog != null) {
            dialog.getWindow().setGravity(gravity);
        }
    }

    /**
     * listview is found only by ListviewDialog.
     */
    public void setListviewAdapter(BaseAdapter adapter) {
        listview.setAdapter(adapter);
    }

    /**
     * 弹窗展示listview
     *
     * @param names
     */
    public void setListviewAdapter(String[] names) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        // Null or empty names get no row, so row positions can differ from array indexes: {"a",
        // "", "b"} gives two rows with "b" at position 1.
        for (String name : names) {
            map = new HashMap<String, Object>();
            if(!TextUtils.isEmpty(name)) {
                map.put("listview_item_name", name);
                list.add(map);
            }
        } // 创建一个SimpleAdapter
        // Each map's listview_item_name value is bound to the TextView with id listview_item_name
        // in the listview_item layout.
        SimpleAdapter lAdapter = new SimpleAdapter(context, list,
                R.layout.listview_item, new String[] { "listview_item_name" },
                new int[] { R.id.listview_item_name });
        getListView().setAdapter(lAdapter);
    }

    public void setNegativeButton(int id, DialogCallback callback) {
        setNegativeButton(context.getResources().getString(id), callback);
    }

    /**
     * Empty text keeps the label from the layout, but the callback is still replaced, so passing
     * null removes an earlier one; negative exists only in ChangeEnvDialog, InputDialog and
     * NormalDialog.
     */
    public void setNegativeButton(String text, DialogCallback callback) {
        if (!TextUtils.isEmpty(text)) {
            negative.setText(text);
        }
        negativeCallback = callback;
    }

    public void setPositiveButton(int id, DialogCallback listener) {
        setPositiveButton(context.getResources().getString(id), listener);
    }

    /**
     * Same rules as setNegativeButton; positive exists in ChangeEnvDialog, InputDialog,
     * NormalDialog and TipDialog.
     */
    public void setPositiveButton(String text, DialogCallback listener) {
        if (!TextUtils.isEmpty(text)) {
            positive.setText(text);
        }
        positiveCallback = listener;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    /**
     * Takes effect only on a dialog with isTimer set, that is ProcessDialog, and must be called
     * before the count reaches time.
     */
    public void setTimeoutCallback(int time, DialogCallback callback) {
        this.showTime = time;
        this.callback = callback;
    }

    public void setTitle(int id) {
        setTitle(context.getResources().getString(id));
    }

    /**
     * Null or empty text hides the title view.
     */
    public void setTitle(String text) {
        if (TextUtils.isEmpty(text)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(text);
        }
    }

    /**
     * dialog整个显示
     *
     */
    public void show() {
        // 一定要添加，否则会报错
        if(timer == null){
            timer = new Timer();
        }
        // The task posts a tick to handler and then increments current, first at once and then
        // every 1000 ms on the Timer's background thread; calling show() again while the timer
        // exists schedules a second task, doubling the tick rate.
        if(isTimer){
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                    current ++;
                }
            }, 0, 1000);
        }
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Parameterless action run on a button click or on timeout.
     */
    public interface DialogCallback {
        public void perform();
    }

    /**
     * Shows a title, two text fields and cancel/confirm buttons; callers read the fields through
     * getContentEdit() and getContentEdit2().
     */
    public static class ChangeEnvDialog extends CloudDialog implements
            View.OnClickListener {

        public ChangeEnvDialog(Context context) {
            super(context);
            isTimer = false;
            dialog.setContentView(R.layout.change_env_dialog);
            title = (TextView) dialog.findViewById(R.id.title);
            contentEdit = (EditText) dialog.findViewById(R.id.content_edit);
            contentEdit2 = (EditText) dialog.findViewById(R.id.content_edit2);
          
            negative = (TextView) dialog.findViewById(R.id.cancle);
            positive = (TextView) dialog.findViewById(R.id.confirm);
            negative.setOnClickListener(this);
            positive.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the two buttons get this listener, so any other id means cancel, which always
            // closes whatever isDismiss is.
            if (view.getId() == R.id.confirm) {
                if (positiveCallback != null) {
                    positiveCallback.perform();
                }
                if (dialog != null && isDismiss) {
                    dismiss();
                }
                return;
            }
            if (negativeCallback != null) {
                negativeCallback.perform();
            }
            if (dialog != null) {
                dismiss();
            }
        }
    }

    /**
     * Shows a title, text and image with no buttons, and closes on an outside touch or through
     * dismiss().
     */
    public static class PicDialog extends CloudDialog {

        public PicDialog(Context context) {
            super(context);
            isTimer = false;
            dialog.setContentView(R.layout.pic_dialog);
            dialog.setCanceledOnTouchOutside(true);
            title = (TextView) dialog.findViewById(R.id.title);
            content = (TextView) dialog.findViewById(R.id.content);
            contentImg = (ImageView) dialog.findViewById(R.id.content_img);
        }
    }

    /**
     * Title, text, one edit field and cancel/confirm buttons; the positive callback runs before
     * dismiss(), so it can still read the typed text through getContentEdit().
     */
    public static class InputDialog extends CloudDialog implements
            View.OnClickListener {

        public InputDialog(Context context) {
            super(context);
            isTimer = false;
            dialog.setContentView(R.layout.input_dialog);
            title = (TextView) dialog.findViewById(R.id.title);
            content = (TextView) dialog.findViewById(R.id.content);
            contentEdit = (EditText) dialog.findViewById(R.id.content_edit);
            negative = (TextView) dialog.findViewById(R.id.cancle);
            positive = (TextView) dialog.findViewById(R.id.confirm);
            negative.setOnClickListener(this);
            positive.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Confirm runs its callback first and closes only while isDismiss is true; cancel
            // always closes.
            if (view.getId() == R.id.confirm) {
                if (positiveCallback != null) {
                    positiveCallback.perform();
                }
                if (dialog != null && isDismiss) {
                    dismiss();
                }
                return;
            }
            if (negativeCallback != null) {
                negativeCallback.perform();
            }
            if (dialog != null) {
                dismiss();
            }
        }
    }

    /**
     * Leaves gridView without an adapter; callers set one through getGridView().
     */
    public static class GridViewDialog extends CloudDialog {
        public GridViewDialog(Context context) {
            super(context);
            isTimer = false;
            dialog.setContentView(R.layout.grid_view_dialog);
            title = (TextView) dialog.findViewById(R.id.title);
            gridView = (GridView) dialog.findViewById(R.id.dialog_grid_view);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * 展示listview
     *
     *
     */
    public static class ListviewDialog extends CloudDialog {
        /**
         * Pair with setListviewAdapter to fill the list; touching outside closes it.
         */
        public ListviewDialog(Context context) {
            super(context);
            isTimer = false;
            dialog.setContentView(R.layout.listview_dialog);
            title = (TextView) dialog.findViewById(R.id.title);
            listview = (ListView) dialog.findViewById(R.id.dialog_listview);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    public static class NormalDialog extends CloudDialog implements
            View.OnClickListener {
        /**
         * Fixed at construction: true shows the edit field instead of the content text and changes
         * how setContent works.
         */
        private boolean isEdit;
        private EditText edit;
        /**
         * Text last given to setContent in input mode; confirm stays disabled while the field
         * still equals it.
         */
        private String preEdit;

        public NormalDialog(Context context) {
            this(context, false);
        }

        public NormalDialog(Context context, boolean isInput) {
            super(context);
            isEdit = isInput;
            isTimer = false;
            dialog.setContentView(R.layout.dialog);
            layoutBottom = (LinearLayout) dialog
                    .findViewById(R.id.layout_bottom);
            title = (TextView) dialog.findViewById(R.id.title);
            content = (TextView) dialog.findViewById(R.id.content);
            edit = (EditText) dialog.findViewById(R.id.edit);
            negative = (TextView) dialog.findViewById(R.id.cancle);
            positive = (TextView) dialog.findViewById(R.id.confirm);
            holderView = dialog.findViewById(R.id.holder_view);
            negative.setOnClickListener(this);
            positive.setOnClickListener(this);

            if (isInput) {
                content.setVisibility(View.GONE);
                edit.setVisibility(View.VISIBLE);
                // Confirm starts disabled so an empty field cannot be submitted.
                positive.setEnabled(false);
                edit.addTextChangedListener(new TextWatcherHelp() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                    	// Enables confirm only for non-empty text that differs from preEdit: after
                    	// setContent("abc") the field shows abc and confirm stays off, typing abcd
                    	// turns it on, and clearing the field turns it off again.
                    	if(!s.toString().equals(preEdit) && !TextUtils.isEmpty(s.toString())){
                    		positive.setEnabled(true);
                    	}else{
                    		positive.setEnabled(false);
                    	}
                    }
                });
            }else{
            	positive.setEnabled(true);
            }
        }
        
        public EditText getEdit() {
			return edit;
		}

        /**
         * Same click rules as the other two-button dialogs: confirm honors isDismiss, any other
         * view runs the cancel callback and closes.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.confirm) {
                if (positiveCallback != null) {
                    positiveCallback.perform();
                }
                if (dialog != null && isDismiss) {
                    dismiss();
                }
                return;
            }
            if (negativeCallback != null) {
                negativeCallback.perform();
            }
            if (dialog != null) {
                dismiss();
            }
        }

		@Override
		public void setContent(String str) {
			// Unlike the base version, null is ignored and empty text does not hide the view.
			if(str == null){
				return;
			}
			if (isEdit) {
				// preEdit is set before setText so the watcher, which fires during setText,
				// already compares against the new text and keeps confirm disabled.
				preEdit = str;
				edit.setText(str);
				// Puts the cursor after the last character.
				edit.setSelection(str.length());
			} else {
				content.setText(str);
			}
		}
        
        /**
         * Replaces any filters already on the field with a single length limit.
         */
        public void setEditMaxLength(int maxLength){
        	edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }
        
        /**
         * title_layout is looked up on each call, so it must exist in the current content view.
         */
        public void setGravityCenter(){
            ((LinearLayout) dialog.findViewById(R.id.title_layout)).setGravity(Gravity.CENTER);
        }
        
        /**
         * Passing true adds a second watcher that enables confirm on every change, even to empty
         * or unchanged text; afterTextChanged runs after every onTextChanged, so it wins over the
         * constructor's watcher. Passing false adds nothing and cannot remove an earlier true.
         */
        public void setInputCanNull(boolean isNull){
        	if(isNull){
	        	edit.addTextChangedListener(new TextWatcherHelp() {
	                @Override
	                public void afterTextChanged(Editable s) {
	                     super.afterTextChanged(s);
	                     positive.setEnabled(true);
	                }
	                @Override
	                public void onTextChanged(CharSequence s, int start,
	                        int before, int count) {
	                	positive.setEnabled(true);
	                }
	            });
        	}
        }
    }

    /**
     * Single confirm button; a confirm click always closes, whatever isDismiss is set to.
     */
    public static class TipDialog extends CloudDialog implements
            View.OnClickListener {
        public TipDialog(Context context) {
            super(context);
            isTimer = false;
            dialog.setContentView(R.layout.tip_dialog);
            title = (TextView) dialog.findViewById(R.id.title);
            content = (TextView) dialog.findViewById(R.id.content);
            positive = (TextView) dialog.findViewById(R.id.confirm);
            positive.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.confirm) {
                if (this.positiveCallback != null) {
                    positiveCallback.perform();
                }
                if (dialog != null) {
                    dismiss();
                }
                return;
            }
        }
    }

    /**
     * The only subclass with isTimer true, so show() starts the one-second ticks and
     * setTimeoutCallback can close it after showTime ticks.
     */
    public static class ProcessDialog extends CloudDialog {
        public ProcessDialog(Context context) {
            super(context);
            isTimer = true;
            timer = new Timer();
            // Cancelling, for example with the back key, closes the window without calling this
            // class's dismiss(), so the timer is stopped here to keep the timeout callback from
            // running later.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            });
            dialog.setContentView(R.layout.dialogprocess);
            title = (TextView) dialog.findViewById(R.id.title);
            content = (TextView) dialog.findViewById(R.id.content);
        }

        /**
         * 进度条专用dismiss
         *
         */
        public void dismiss() {
            super.dismiss();
        }

        /**
         * 进度条设置布局
         *
         */
        public void setlayout(int id) {
            // Replaces the whole content view; title and content still refer to views of the
            // previous layout.
            dialog.setContentView(id);
        }
        
        public void show() {
            super.show();
        }
    }
}

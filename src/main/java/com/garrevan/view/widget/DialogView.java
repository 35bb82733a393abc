/*
 * Shows child views inside an Android Dialog on the current page. show() inflates a container
 * layout, creates the dialog on it, moves each child's view into that layout, applies the cancel,
 * window type and gravity options, and records the dialog in ViewGlobal. Every cancellation,
 * including close(), goes through the cancel listener into clear(), which dismisses the dialog,
 * closes the children and resets the global dialog. setEventListener() reads the dialog field, so
 * it needs show() to have run first.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewGlobal;

public class DialogView extends BaseView {
    public static final String TAG = "DialogView";
    /**
     * Anything other than "left", "right", "bottom" or "top" falls through to centered gravity in
     * show().
     */
    private String position = "center";
    /**
     * Only "yes" or "true" turn on cancel on outside touch; any other value, or null, leaves the
     * dialog's default.
     */
    private String allowCancle;
    /**
     * The value "system" switches the window to a system alert type.
     */
    private String type;
    private Dialog dialog;
    private LinearLayout layout;

    public DialogView(Context context) {
        super(context);
    }

    @Override
    public void clear() {
        // Reset even when no dialog exists, so the flag is false after any clear() call.
        isShowing = false;
        if (dialog != null) {
            // layout is set in show() before dialog is created, so it is non-null here.
            layout.removeAllViews();
            // A failed dismiss is only logged, so the children are still closed and the global
            // dialog is still reset.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "clear dialog dismiss error："+e.getMessage());
            }

            if (children != null) {
                for (BaseView v : children) {
                    v.close();
                }
            }
            ViewGlobal.instance().setAppDialog(null);
        }
    }

    @Override
    public void close() {
        if (dialog != null) {
            // Cancelling fires the OnCancelListener set in show(), so cleanup happens in clear()
            // instead of here.
            dialog.cancel();
        }
    }

    @Override
    public void setEventListener() {
        if (listeners != null)
            for (final Listener listener : listeners) {
                if (listener.getType().equals("back")) {
                    // setOnKeyListener keeps only one listener, so with several "back" listeners
                    // only the last one takes effect.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Checking ACTION_DOWN runs the action once per press instead of on
                            // both the down and the up event.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                ActionUtil.performAction(xmlContainer, listener.getCondition(), listener.getBind());
                            }
                            // The key is not consumed, so the dialog's own back handling can still
                            // cancel it and reach clear().
                            return false;
                        }
                    });
                }
            }
    }

    @SuppressLint("InflateParams")
    @Override
    public void show() {
        // A missing page is only logged and the method continues.
        if (ViewGlobal.currentPage == null) {
            Log.i(TAG, "currentPage of ServiceGlobal is null");
        }
        hasFit = true;
        // dialog的容器
        layout = (LinearLayout) LayoutInflater.from(ViewGlobal.currentPage).inflate(ResourceIds.LayoutRes.dialog_border, null);
        // A value starting with "#", such as "#FF0000", is parsed as a color; any other value is
        // loaded as an image.
        if (bkImg != null) {
            if (bkImg.startsWith("#")) {
                layout.setBackgroundColor(Color.parseColor(bkImg));
            } else {
                Util.setBackgroundCompatible(layout, loadImg(bkImg));
            }
        }
        // The container becomes this widget's view before super.show(), so the base class works on
        // the dialog layout.
        this.view = layout;

        dialog = new Dialog(ViewGlobal.currentPage, ResourceIds.StyleRes.all_dialog);
        dialog.setContentView(layout);
        super.show();

        if (children != null) {
            for (BaseView v : children) {
                // A View can have only one parent, and addView throws if the child is still
                // attached elsewhere, so it is detached first.
                ViewGroup parent = (ViewGroup) v.view.getParent();
                if (parent != null) {
                    parent.removeView(v.view);
                }
                layout.addView(v.view);
                v.setHasFit(true);
                v.show();
            }
        }

        if (allowCancle != null && (allowCancle.equals("yes") || allowCancle.equals("true"))) {
            dialog.setCanceledOnTouchOutside(true);
        }

        if ("system".equals(type)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        if ("left".equals(position)) {
            dialog.getWindow().setGravity(Gravity.LEFT);
        } else if ("right".equals(position)) {
            dialog.getWindow().setGravity(Gravity.RIGHT);
        } else if ("bottom".equals(position)) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // A bottom dialog with no background of its own gets a white one.
            if (bkImg == null) {
                layout.setBackgroundColor(Color.WHITE);
            }
        } else if ("top".equals(position)) {
            dialog.getWindow().setGravity(Gravity.TOP);
        } else {
            dialog.getWindow().setGravity(Gravity.CENTER);
        }

        // Back, outside touch and close() all cancel, so each path ends in clear().
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                clear();
            }
        });
        dialog.show();
        isShowing = true;
        ViewGlobal.instance().setAppDialog(dialog);
    }
}

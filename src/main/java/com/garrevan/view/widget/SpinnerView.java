/*
 * Builds a drop-down list in a PopupWindow from ItemView children. A LinearLayout inside a
 * ScrollView holds one TextView row per visible item, with optional divider views between rows.
 * showDrop lays out the view, rebuilds the rows, creates the popup on first use, registers
 * listeners, then shows it below the view found by id in the given container, shifted by offX and
 * offY. Clicking a row runs that item's listener conditions and dismisses the popup, and a
 * "dismiss" listener on the spinner runs its condition when the popup closes.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.util.Util;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewUtil;

public class SpinnerView extends BaseView {
    /**
     * Created once in initDrop and reused, so its width and background come from the first
     * showDrop.
     */
    private PopupWindow popupWindow = null;

    /**
     * Offsets are text and must parse as ints when showDrop runs.
     */
    private String offX = "0";
    private String offY = "0";
    /**
     * Content of the popup; view is its only child, since a ScrollView holds a single child.
     */
    private android.widget.ScrollView layout = null;
    /**
     * null means no dividers; text starting with "#" is a colour, and anything else is loaded as
     * an image.
     */
    private String divider;//用来显示分割线
    private String itemBkImg = null;
    /**
     * Divider thickness in raw pixels, parsed as an int for each divider.
     */
    private String dividerHeight = "1";

    public SpinnerView(Context context) {
        super(context);
        layout = new android.widget.ScrollView(context);
        view = new LinearLayout(context);
        layout.addView(view);
        view.setId(id);
    }


    /**
     * Called once per row. "a,b" goes to buildDrawable with the first two parts, "#RRGGBB" becomes
     * a ColorDrawable, and any other text is loaded as an image.
     */
    private Drawable getItemBkImg() {
        if (itemBkImg != null) {
            if (itemBkImg.indexOf(",") > 0) {
                String[] temp = itemBkImg.split(",");
                return buildDrawable(temp[0], temp[1]);
            } else if (itemBkImg.startsWith("#")) {
                return new ColorDrawable(Color.parseColor(itemBkImg));
            } else {
                return loadImg(itemBkImg);
            }
        }
        return null;
    }

    /**
     * Rows are rebuilt from children on every call; the popup itself is built only once.
     */
    private void initDrop() {
        LinearLayout viewGroup = (LinearLayout) view;
        viewGroup.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (children != null) {
            viewGroup.removeAllViews();
            // max counts children whose visibility is not "gone", so no divider follows the last
            // counted row: three visible items give dividers after the first and second only.
            int max = children.size();
            for (BaseView view : children) {
                String isVisi = view.getVisiable();
                if ("gone".equals(isVisi)) {
                    max--;
                }
            }
            int count = 0;
            for (BaseView view : children) {
                // Every child must be an ItemView, or this cast throws.
                final ItemView item = (ItemView) view;
                String isVisi = item.getVisiable();
                if ("true".equals(isVisi)) {
                    android.widget.TextView sv = new android.widget.TextView(context);
                    Drawable bg = getItemBkImg();
                    if (bg != null) {
                        ViewUtil.setBackgroundCompatible(sv, bg);
                    }
                    viewGroup.addView(sv);
                    count++;
                    // The local View named divider shadows the field; this.divider still refers to
                    // the divider spec string.
                    if (count != max && divider != null) {
                        View divider = new View(context);
                        viewGroup.addView(divider);
                        ViewGroup.LayoutParams param = divider
                                .getLayoutParams();
                        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        param.height = Integer.parseInt(dividerHeight);
                        if (this.divider.startsWith("#")) {
                            divider.setBackgroundColor(Color
                                    .parseColor(this.divider));
                        } else {
                            Util.setBackgroundCompatible(divider,
                                    loadImg(this.divider));
                        }
                    }
                    String text = item.getText();
                    int size = item.getSize();
                    String color = item.getColor();
                    if (text != null) {
                        sv.setText(text);
                    }
                    if (color != null) {
                        sv.setTextColor(Color.parseColor(color));
                    }
                    if (size != TYPE.INVALID) {
                        // Item size is applied as pixels, not sp.
                        sv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    }
                    // Runs every listener of the clicked item regardless of its type, then closes
                    // the popup.
                    sv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (item.listeners != null) {
                                for (Listener l : item.listeners) {
                                    ActionUtil.performAction(xmlContainer, l.getCondition());
                                }
                            }
                            popupWindow.dismiss();
                        }
                    });

                    // The row was added to the LinearLayout above, so its layout params exist and
                    // are LinearLayout.LayoutParams.
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) sv
                            .getLayoutParams();
                    if (item.getW() != TYPE.INVALID) {
                        param.width = item.getW();
                    }
                    if (item.getH() != TYPE.INVALID) {
                        param.height = item.getH();
                    }
                    String gravity = item.getGravity();
                    if (gravity != null) {
                        int temp = Gravity.NO_GRAVITY;
                        // "center" counts only outside "hcenter" and "vcenter": "hcenter|top"
                        // strips to "|top", giving CENTER_HORIZONTAL|TOP, while "center" gives
                        // CENTER.
                        if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
                            temp = temp | Gravity.CENTER;
                        }
                        if (gravity.contains("hcenter")) {
                            temp = temp | Gravity.CENTER_HORIZONTAL;
                        }

                        if (gravity.contains("vcenter")) {
                            temp = temp | Gravity.CENTER_VERTICAL;
                        }
                        if (gravity.contains("bottom")) {
                            temp = temp | Gravity.BOTTOM;
                        }
                        if (gravity.contains("top")) {
                            temp = temp | Gravity.TOP;
                        }
                        if (gravity.contains("left")) {
                            temp = temp | Gravity.LEFT;
                        }
                        if (gravity.contains("right")) {
                            temp = temp | Gravity.RIGHT;
                        }
                        sv.setGravity(temp);
                    }
                }
            }
        }

        // Width comes from the rounded view width w and height wraps the rows; focusable plus
        // outside-touchable lets a tap outside the popup close it.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(layout, Util.getRound(w),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.update();
            // A bkImg starting with "#" becomes a colour background, other text is loaded as an
            // image, and null falls back to the dialog drawable resource.
            if (bkImg != null) {
                if (bkImg.startsWith("#")) {
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color
                            .parseColor(bkImg)));
                } else {
                    popupWindow.setBackgroundDrawable(loadImg(bkImg));
                }
            } else {
                popupWindow.setBackgroundDrawable(context.getResources()
                        .getDrawable(ResourceIds.drawable.dialog_drawable));
            }
        }

    }

    /**
     * Each child is closed before the base close runs.
     */
    @Override
    public void close() {
        if (children == null) {
            return;
        }
        for (BaseView view : children) {
            view.close();
        }
        super.close();
    }


    /**
     * Returns early while the popup is null, so this only takes effect after initDrop has created
     * it. Only "dismiss" is handled, and a later dismiss listener replaces the earlier one, since
     * PopupWindow holds a single listener.
     */
    @Override
    protected void setEventListener(final Listener listener) {
        if (null == popupWindow) {
            return;
        }
        String type = listener.getType();
        if ("dismiss".equals(type)) {
            //关闭监听
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ActionUtil.performAction(xmlContainer, listener.getCondition());
                }
            });
        }
    }


    /**
     * The order matters: initDrop creates the popup that the listener registration needs. The id
     * parameter shadows the field and names the anchor view in the container.
     */
    public void showDrop(XmlContainer container, String id) {
        layout();
        initDrop();
        setEventListener();
        int offx = Integer.parseInt(offX);
        int offy = Integer.parseInt(offY);
        popupWindow.showAsDropDown(container.getView(id).getView(), offx, offy);
    }
}

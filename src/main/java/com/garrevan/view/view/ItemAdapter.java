/*
 * Builds one TextView row for each BaseView item of a drop-down list, taking its text, colour,
 * pixel text size and pixel height from the item. TYPE.INVALID marks a size or height as unset,
 * and the platform default is then kept. Hidden items are not dropped from the list: they stay as
 * invisible 1-pixel rows, so row positions always match indices in items.
 */
package com.garrevan.view.view;

import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrevan.base.define.TYPE;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;

/**
 * 下拉菜单（drop）的列表：每个 item 一行（文字、颜色、字号、高度），gone 的 item 不显示
 */
public class ItemAdapter extends BaseAdapter {
    private Context context;
    private List<BaseView> items;
    private XmlContainer container;

    public ItemAdapter(Context context, List<BaseView> items, XmlContainer container) {
        this.context = context;
        this.items = items;
        this.container = container;
    }

    @Override
    public int getCount() {
        // A null list gives an empty drop-down instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseView item = items.get(position);
        // Only a recycled TextView is reused. Any other convertView is replaced by a new TextView.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        tv.setText(item.getText());
        if (item.getColor() != null) {
            // Color.parseColor throws IllegalArgumentException on a string it does not recognise,
            // so a bad colour fails the whole row.
            tv.setTextColor(Color.parseColor(item.getColor()));
        }
        if (item.getSize() != TYPE.INVALID) {
            // The size is applied in raw pixels, not scaled sp.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.getSize());
        }
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // For example, getH() of 80 gives an 80-pixel row, while INVALID lets the row wrap its
        // text.
        int height = item.getH() != TYPE.INVALID ? item.getH() : AbsListView.LayoutParams.WRAP_CONTENT;
        // Both "gone" and "false" hide the row. The row keeps a height of 1 and stays in the list,
        // so the position-to-item mapping is unchanged.
        if ("gone".equals(item.getVisiable()) || "false".equals(item.getVisiable())) {
            height = 1;
            tv.setVisibility(View.INVISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }
        // Rows always fill the list's width. Only the height varies.
        tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        return tv;
    }
}

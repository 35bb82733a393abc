/*
 * Builds a floating menu on the current page. show() creates the menu view once, applies the start
 * position and orientation, adds each child's view as an item, shows the children and then the
 * menu. close() closes the children and removes the menu.
 */
package com.garrevan.view.widget;

import android.content.Context;

import com.garrevan.view.custom.FloatingMenuView;
import com.garrevan.view.util.ViewGlobal;

public class FloatMenuView extends BaseView {

    private String initX;
    private String initY;
    private String orientation;

    public FloatMenuView(Context context) {
        super(context);
    }

    @Override
    public void close() {

        if (children != null) {
            for (BaseView v : children) {
                v.close();
            }
        }
        ((FloatingMenuView) view).removeMenu();
    }

    public String getInitX() {
        return initX;
    }

    public String getInitY() {
        return initY;
    }

    public void setInitX(String s) {
        initX = s;
    }

    public void setInitY(String s) {
        initY = s;
    }

    @Override
    public void show() {
        // Created once and reused on later show() calls.
        if (view == null) {
            view = new FloatingMenuView(ViewGlobal.currentPage);
        }
        FloatingMenuView ms = (FloatingMenuView) view;
        // Both coordinates are needed; if only one is set, the start position is left alone.
        if (initX != null && initY != null) {
            ms.setInitPos(Integer.parseInt(initX), Integer.parseInt(initY));
        }
        if (orientation != null) {
            ms.setOrientation(Integer.parseInt(orientation));
        }
        // Without children the menu is never shown.
        if (children == null) {
            return;
        }
        for (BaseView v : children) {
            ms.addMenuItem(v.view);
            v.show();
        }

        ms.showMenu();
    }
}

/*
 * Shows child views as swipeable pages of a ViewPager. show() shows each child, collects its view
 * into itemViews and hands that list to a ViewPagerAdapter. changTab jumps to a page only when the
 * index lies inside itemViews, and the page-change listener stores the selected index in
 * operaValue and runs a "slide" listener's condition. close() closes the children, clears the list
 * and empties the pager.
 */
package com.garrevan.view.widget;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.view.View;

import com.garrevan.base.util.Log;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.view.ViewPagerAdapter;

import java.util.ArrayList;

public class TabsView extends BaseView {
    private ViewPager viewPager;
    private ArrayList<View> itemViews;

    public TabsView(Context context) {
        super(context);
        // Scrolling is turned on, and the same pager is kept in both viewPager and the inherited
        // view field.
        viewPager = new CustomViewPager(context);
        ((CustomViewPager) viewPager).setScroll(true);
        view = viewPager;

        itemViews = new ArrayList<View>();
    }

    /**
     * 切换到指定index的Tab
     */
    public void changTab(int index) {
        // The range check uses itemViews, so it only passes after show has filled the list; with
        // three tabs, indexes 0 to 2 switch pages and 3 only logs an error.
        if (index >= 0 && index < itemViews.size()) {
            viewPager.setCurrentItem(index);
        } else {
            Log.e("TabView", "Tab位置超出范围");
        }
    }

    @Override
    public void close() {
        ViewPager ot = (ViewPager) view;
        if (children != null) {
            for (BaseView tab : children) {
                tab.close();
            }
        }
        if (itemViews != null) {
            itemViews.clear();
        }
        super.close();
        viewPager.removeAllViews();
        ot.removeAllViews();
    }

    @Override
    public void setEventListener(final Listener listener) {
        // setOnPageChangeListener keeps a single listener, so only the last Listener passed here
        // stays active.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // The selected index is stored as text, for example "2" for the third tab, even
                // when the listener's type is not "slide".
                operaValue = String.valueOf(index);
                if ("slide".equals(listener.getType())) {
                    ActionUtil.performAction(xmlContainer, listener.getCondition());
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    public void show() {
        super.show();
        if (children == null) {
            return;
        }
        for (BaseView tab : children) {
            // Children are shown in list order, which fixes each tab's page index, and each gets
            // this view's hasFit first.
            tab.setHasFit(hasFit);
            itemViews.add(tab.view);
            tab.show();
        }

        // The adapter is built only after every child is shown and collected; a null children list
        // returns early and sets no adapter.
        ViewPagerAdapter adpter = new ViewPagerAdapter(itemViews);
        viewPager.setAdapter(adpter);
    }

}

/*
 * Serves a fixed list of prebuilt views as ViewPager pages. Each page object is the View itself,
 * so isViewFromObject is a plain identity check.
 */
package com.garrevan.view.view;

import java.util.ArrayList;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * 以 View 列表为页的 PagerAdapter
 */
public class ViewPagerAdapter extends PagerAdapter {
    private ArrayList<View> views;

    public ViewPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        // A view can have only one parent. A page still attached elsewhere is detached first,
        // otherwise addView would throw IllegalStateException.
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the same View that instantiateItem returned, so it is removed directly.
        container.removeView((View) object);
    }
}

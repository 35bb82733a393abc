/*
 * Lists history entries in a ListView through a SimpleAdapter, with a back icon and back text that
 * both close the screen. The rows come from a fixed list built in code.
 */
package com.garrevan.view.widget;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.garrevan.view.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史记录
 * 
 */
public class HistoryView extends BaseContainer implements android.view.View.OnClickListener {
	/**
	 * Builds three rows, each a map holding a title and a time string; the second and third rows
	 * share the same title.
	 */
	private List<Map<String, Object>> initData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", "item1");
		item.put("time", "2014-11-26 11:12:30");
		list.add(item);
		item = new HashMap<String, Object>();
		item.put("title", "item2");
		item.put("time", "2014-11-26 11:12:30");
		list.add(item);
		item = new HashMap<String, Object>();
		item.put("title", "item2");
		item.put("time", "2014-11-26 11:12:30");
		list.add(item);
		return list;
	}

	@Override
	protected void loadViewLayout() {
		setContentView(ResourceIds.LayoutRes.history_page);
		LinearLayout rl = (LinearLayout) findViewById(ResourceIds.IdRes.history_layout);
		android.widget.ListView lv = (android.widget.ListView) rl.findViewById(ResourceIds.IdRes.history_content);
		ImageButton backIcon = (ImageButton) rl.findViewById(ResourceIds.IdRes.btn_history_back);
		android.widget.TextView backText = (android.widget.TextView) rl.findViewById(ResourceIds.IdRes.text_history_back);
		backIcon.setOnClickListener(this);
		backText.setOnClickListener(this);

		// The key array and the id array pair up by position: in each history_item row, title
		// fills hostory_item_title and time fills hostory_item_time.
		SimpleAdapter adapter = new SimpleAdapter(this, initData(), ResourceIds.LayoutRes.history_item, new String[] { "title", "time" }, new int[] { ResourceIds.IdRes.hostory_item_title, ResourceIds.IdRes.hostory_item_time });
		lv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}

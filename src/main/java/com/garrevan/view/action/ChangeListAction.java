/*
 * Edits the data of a named ListView according to type. mod replaces the value of an existing key
 * in the list's JSON object and refreshes the display, del removes the list data, and refresh
 * reloads the list.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeListAction extends BaseAction {
	private String target = null;
	private String key = null;
	private String type = "mod";// mod 表示修改某个键对应的值，del 表示删除列表数据 refresh 刷新指定名称的列表滚动视图

	@Override
	public boolean perform(XmlContainer container, Context context,Object... args) {
		if(target == null){
			return false;
		}
		ListView listView = (ListView)container.getView(target);
		if(listView == null){
			return false;
		}
		
		if(type == null || type.equals("mod")){
			JSONObject jsonObj = listView.getData();
			if(jsonObj == null || value == null){
				return false;
			}
			
			String newValue = getRealValue(container, value,"0","down", args);
			// A key that is not already present is not added, and the method returns false.
			if(jsonObj.has(key)){
				jsonObj.remove(key);
				try {
					jsonObj.put(key, newValue);
					listView.refreshShow();
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(type.equals("del")){
			// del and refresh still fall through to return false after acting; only a successful
			// mod returns true.
			listView.removeData();
		}else if(type.equals("refresh")){
			listView.refresh();
		}
		
		return false;
	}
}

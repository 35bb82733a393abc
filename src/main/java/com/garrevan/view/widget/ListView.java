/*
 * A list widget that loads its rows as JSON objects on a background thread, from a server path, an
 * inline data string or a local database query, and then shows them through an adapter. The loader
 * refills mDataList and posts REFRESH_LIST_DATA to the handler, which passes the adapter a copy of
 * the list. show() creates the adapter, seeds it from mDataList and starts the first load. The
 * current row index is kept as a string in operaValue; clicks, touches and getView write it, and
 * getData and removeData read it. mDataList is shared between the loader thread and the handler,
 * and both lock on it.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.HttpBlockRequest;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.bridge.DataProvider;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ParserUtil;
import com.garrevan.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListView extends BaseView implements DataProvider {
	private static final String TAG = ListView.class.getSimpleName();
    /**
     * Message code the loader thread sends once mDataList has been refilled.
     */
    private static final int REFRESH_LIST_DATA = 9001;
    
	
	/**
	 * queryDataSource picks its source in this order: url first, then data, otherwise type against
	 * the local database; sortColumn and sortType only affect the database path.
	 */
	private String url = null;
	private String data;
	private String type = null;
	private String sortColumn = null;
	private String sortType = null;
	private String itemHeight = null;
	private String divider;
	
	private LayoutInflater inflater;

	private Condition logic = new Condition();
	
	/**
	 * The adapter never shows this list directly, only a clone taken in setDataList.
	 */
	private ArrayList<JSONObject> mDataList;
	private JSONObject dataJson;
	private MyListAdapter adapter;
	
	protected BaseHandler handler = new BaseHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			
			// The copy is taken under the lock so it never catches the loader halfway through a
			// refill; before show() the adapter is null and the message is dropped.
			switch (msg.what) {
			case REFRESH_LIST_DATA:
				if (adapter != null) {
					synchronized (mDataList) {
						adapter.setDataList(mDataList);
					}
				}
				break;
		    default:
		        break;
			}
		}
	};
	
	public ListView(Context context) {
		super(context);
		view = new android.widget.ListView(context);
		view.setId(id);
		mDataList = new ArrayList<JSONObject>();
		handler.addSelf(handler);
	}
	
	/**
	 * Unwraps a row whose dvid matches SEND_THIRD_OPT_CODE: its value is parsed as JSON, and the
	 * first key of its "as" object becomes the new dvid and that key's string the new value, so a
	 * value of {"as":{"k":"v"}} gives dvid k and value v. Null is returned, dropping the row, when
	 * no value string comes back; on a parse error the row is logged and returned unchanged.
	 */
	private JSONObject convertData(JSONObject json) {
		if (json != null) {
			String dvid = json.optString("dvid");
			String value = json.optString("value");
			
			try {
				if (Constant.IR_KTB_AID.SEND_THIRD_OPT_CODE.getAid().equals(dvid)) {
					// Every backslash is stripped so escaped quotes in the value become plain JSON
					// text.
					value = value.replaceAll("\\\\", "");
					JSONObject bodyJson = new JSONObject(value);
					
					JSONObject asJson = bodyJson.optJSONObject("as");
					if (asJson != null) {
						Iterator<String> ir = asJson.keys();
						
						if (ir.hasNext()) {
							dvid = ir.next();
							value = asJson.optString(dvid, null);
							if (dvid != null && value != null) {
								json.put("dvid", dvid);
								json.put("value", value);
							} else {
								json = null;
							}
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "convertData error:" + e.getMessage());
			}
		}
		return json;
	}
	
	private void queryDataSource() {
		new Thread() {
			// count is the attempt number, starting at 1.
			private void request(int count) throws JSONException {
				JSONArray listJson = null;
				if (url != null) {
					// The url holds a path whose variables are resolved first, then appended to
					// the server base.
					String text = Server.httpServer_V20 + ParserUtil.explainVariable(xmlContainer, url);
					
					HttpBlockRequest httpRequest = new HttpBlockRequest(text, "GET");
					HttpHelper.sendRequest(httpRequest);
					if (httpRequest.isSuccess()) {
						dataJson = httpRequest.getData();
						if (dataJson.has("data")) {
							listJson = dataJson.getJSONArray("data");
						}
					} else {
						Log.e(TAG, "数据请求错误：" + httpRequest.getError());
					}
				} else if (data != null) {
					String text = ParserUtil.explainVariable(xmlContainer, data);
					// After substitution the inline data must be JSON array text, or a
					// JSONException ends the thread.
					listJson = new JSONArray(text);
				} else {
					Log.i(TAG, "数据种类：type=" + type);
					String text = DBUtil.instance().queryCommonData(ParserUtil.explainVariable(xmlContainer, type), sortColumn, sortType);
					dataJson = new JSONObject(text);
					if (dataJson.has("data")) {
						listJson = dataJson.getJSONArray("data");
					}
				}
				if (listJson != null) {
					// Clearing and refilling under one lock means readers see either the old rows
					// or the full new set.
					synchronized (mDataList) {
						mDataList.clear();
						boolean is16a = ViewUtil.is16ASocketType(xmlContainer.getDevice());
						for (int i = 0; i < listJson.length(); i++) {
							JSONObject json = listJson.getJSONObject(i);
							// Rows are only unwrapped for server data on a 16A socket device; rows
							// unwrapped to null are skipped.
							if (url != null && is16a) {						
								json = convertData(json);
							}
							if (json != null) {
								mDataList.add(json);
							}
						}
					}
					
					handler.sendEmptyMessage(REFRESH_LIST_DATA);
					Log.i(TAG, "get timer task list ok");
				} else { // 重试请求
					// Only the server source retries, one second apart: request(1) fails, count
					// becomes 2, then 3, then 4, which stops it, so there are at most three
					// attempts; a reply without a "data" key counts as a failure too.
					if (url != null) {
						Log.e(TAG, "get list data from server error, try again:" + count);						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (++count <= 3) {
							request(count);
						}
					}
				}
			}
			
			@Override
			public void run() {
				try {
					request(1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	public JSONObject getData() {
		// operaValue must be a decimal index or parseInt throws; an index out of range gives null.
		if (operaValue != null && mDataList != null && mDataList.size() > 0) {
			int pos = Integer.parseInt(operaValue);
			if (pos >= 0 && pos < mDataList.size()) {
				synchronized (mDataList) {
					return mDataList.get(pos);
				}
			}
		}
		
		return null;
	}
	
	public void refresh() {
		queryDataSource();
	}
	
	public void refreshShow() {
		if (adapter != null) {
			adapter.refresh();
		}
	}
	
	public void removeData() {
		if (mDataList != null && adapter != null) {
			synchronized (mDataList) {
				// operaValue must hold a valid index, as set by a click, a touch or
				// setCurrentItem.
				mDataList.remove(Integer.parseInt(operaValue));
				adapter.setDataList(mDataList);
			}
			
			adapter.refresh();
		}
	}
	
	public void setCurrentItem(int item) {
		operaValue = String.valueOf(item);
	}
	
	/**
	 * With refresh true the stored data stays as it was; the new data is only used on the next
	 * load, and only when url is null.
	 */
	public void setData(String data, boolean refresh) {
		if (!refresh) {
			this.data = data;
		}
	}
	
	@Override
	public void setEventListener() {
		// ListView keeps one listener of each kind, so if several listeners share a type, the last
		// one wins.
		if (listeners != null) {
			for (final Listener listener : listeners) {
				if ("itemLongClick".equals(listener.getType())) {
					((android.widget.ListView) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							// The pressed row is recorded before the action runs, so the action
							// can read it through getData.
							operaValue = String.valueOf(arg2);
							ActionUtil.performAction(xmlContainer, listener.getCondition(), name);
							// Returning true consumes the long press, so it is not also handled as
							// a click.
							return true;
						}
					});
				} 
				
				if ("itemClick".equals(listener.getType())) {
					((android.widget.ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							operaValue = String.valueOf(arg2);
							ActionUtil.performAction(xmlContainer, listener.getCondition(), name);
						}
					});
				}
			}
		}
	}
	
	public void setLogic(Condition logic) {
		this.logic = logic;
	}
	
	@Override
	public void show() {
		android.widget.ListView listView = (android.widget.ListView) view;
		super.show();
		listView.setCacheColorHint(Color.TRANSPARENT);  // 点击列表时，去掉原来的灰色背景图
		// The load may finish before the adapter exists; its message is then dropped, but the
		// adapter is seeded from mDataList under the lock just below.
		queryDataSource();
		inflater = LayoutInflater.from(context);
		adapter = new MyListAdapter();
		synchronized (mDataList) {
			adapter.setDataList(mDataList);
		}
		
		listView.setAdapter(adapter);
		// 设置列表分隔线
		if (divider != null) {
			Drawable drawable = null;
			// A divider is a "#" colour, the literal "null" to remove it, or otherwise an image
			// name loaded from the cache.
			if (divider.startsWith("#")) {
				drawable = new ColorDrawable(Color.parseColor(divider));
				listView.setDivider(drawable);
			} else if ("null".equals(divider)) {
				listView.setDivider(null);
			} else {
				drawable = FileUtil.loadImgFromCache(xmlContainer.getDevice(), divider);
				listView.setDivider(drawable);
	        }
		}
		
		// With pressed and unpressed images set, the list's own background is cleared so each
		// row's state drawable shows.
		if (upImg != null && downImg != null) {
			ViewUtil.setBackgroundCompatible(listView, null);
		}
	}

	private class MyListAdapter extends BaseAdapter {

		/**
		 * Holds a row's child views for reuse; the array is sized by the child count, or 5 when
		 * there are no children.
		 */
		private class ViewHolder {
			public View[] views = null;

			public ViewHolder() {
			    views = new View[children != null ? children.size() : 5];
			}
		}

		private List<JSONObject> dataList;

		public void clearDataList() {
			if (dataList != null) {
				dataList.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// show() sets dataList before attaching the adapter, so it is not null when the list
			// asks for the count.
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The logic action runs for every row bound, with operaValue set to that row, so its
			// conditions see each row in turn; operaValue is left at the last row bound.
			operaValue = String.valueOf(position);
			ActionUtil.performAction(xmlContainer, logic, getName());
			
			if (convertView == null) {
				// A row is inflated only when none is recycled; reused rows keep their layout and
				// holder in the tag.
				convertView = inflater.inflate(ResourceIds.LayoutRes.list_item, null);
				if (upImg != null && downImg != null) {
				    StateListDrawable stDrawable = new StateListDrawable();
				    Drawable upDrawable = null;
				    Drawable downDrawable = null;
				    if (upImg.startsWith("#")) {
			            upDrawable = new ColorDrawable(Color.parseColor(upImg));
			        } else {
			            upDrawable = loadImg(upImg);
				    }

				    if (downImg.startsWith("#")) {
			            downDrawable = new ColorDrawable(Color.parseColor(downImg));
			        } else {
			            downDrawable = loadImg(downImg);
				    }
				    			    
				    // The pressed state is added first because StateListDrawable uses the first
				    // state that matches, and the empty set matches every state.
				    stDrawable.addState(new int[]{ android.R.attr.state_pressed }, downDrawable);
				    stDrawable.addState(new int[]{ }, upDrawable);
					ViewUtil.setBackgroundCompatible(convertView, stDrawable);
				}
				RelativeLayout layout = new RelativeLayout(context);
				((RelativeLayout) convertView).addView(layout);
				// Rows default to a height of "100", scaled by the container width scale and
				// rounded.
				if (itemHeight == null) {
					itemHeight = "100";
				}
				
				ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					layoutParams.height = Util.getRound(xmlContainer.scaleWidth(itemHeight));
					layout.setLayoutParams(layoutParams);
				}
				holder = new ViewHolder();
				
				for (int index = 0; index < children.size(); index++) {
					// Each child builds its view once here, and the holder keeps the reference for
					// rebinding later.
					View itemView = children.get(index).updateView(null);
					layout.addView(itemView);
					holder.views[index] = children.get(index).getView();
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			for (int index = 0; index < children.size(); index++) {
				holder.views[index].setFocusable(false);
				// The touch records the row without consuming the event (it returns false), so
				// clicks still reach the list.
				holder.views[index].setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						operaValue = String.valueOf(position);
						return false;
					}
				});
				
				children.get(index).updateView(holder.views[index]);
			}

			return convertView;
		}

		public void refresh() {
			notifyDataSetChanged();
		}

		public void setDataList(ArrayList<JSONObject> dataList) {
			if (dataList != null) {
				// The clone gives the adapter its own snapshot; later changes to mDataList stay
				// hidden until setDataList runs again.
				this.dataList = (ArrayList<JSONObject>) dataList.clone();
				notifyDataSetChanged();
			}
		}
	}
}

/*
 * Shows the details of one scene as an expandable list: each group is an entry of the JSON "data"
 * array from a scene-detail request, and its children are the key/value pairs of that entry's "ad"
 * object. show() copies sceneId into the inner layout, and queryDataSource then sends a
 * SceneDetailRequest on a background thread. The view leaves its loading state only when the
 * handler gets message 10011 or 10012. It then parses the payload into the group list or shows the
 * fail panel. The inner adapter reads group directly and keeps one shared child list that holds
 * the pairs of a single group at a time.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.request.SceneDetailRequest;
import com.garrevan.view.util.ViewGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场景详情控件
 * 
 */
public class GhubSceneView extends BaseView {
	/**
	 * Copied into the inner layout by show(). When it is null or empty, no request is sent and
	 * message 10011 only hides the loading panel.
	 */
	private String sceneId;
	SceneLinearLayout sceneLinearLayout;

	/**
	 * The constructor passes this handler to addSelf, and its two cases are how the view leaves
	 * the loading state after queryDataSource.
	 */
	protected BaseHandler handler = new BaseHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {

			case 10011: // scene detail request succeeded
				// Both a non-empty payload and a non-empty sceneId are required. Otherwise only
				// the loading panel is hidden, and the list keeps its previous contents.
				if (msg.obj != null && !msg.obj.toString().isEmpty() && sceneId != null && !sceneId.isEmpty()) {
					sceneLinearLayout.initializeData(msg.obj.toString());
				} else {
					sceneLinearLayout.showLoading(false);
				}
				break;

			case 10012: // scene detail request failed
				// Order matters because both panels toggle the shared line view. Hiding the
				// no-device view first and then showing the fail panel leaves the line visible,
				// while the reverse order would hide it again.
				sceneLinearLayout.showNoDeviceView(false);
				sceneLinearLayout.showFail(true);
				break;
			default:
				break;
			}
		}

	};

	public class SceneLinearLayout extends LinearLayout {
		/**
		 * The id the request is built from, set by setSid before each query.
		 */
		private String sid = null;
		private ExpandableListView sceneListView;
		private android.widget.TextView detailTitle;
		private android.widget.TextView detailContent;
		private ListViewAdapter sceneAdapter;

		/**
		 * group holds one JSON object per entry of the "data" array. child is a single scratch
		 * list holding only one group's pairs at a time, rebuilt by child(int).
		 */
		List<JSONObject> group;
		List<Map<String, String>> child;
		private LinearLayout failLayout;
		private LinearLayout loadingLayout;
		private android.widget.TextView reLoad;
		private android.widget.TextView no_device;
		private View line;

		public SceneLinearLayout(final Context context) {
			super(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			View root = inflater.inflate(ResourceIds.LayoutRes.scene_detail, this, true);
			sceneListView = (ExpandableListView) root.findViewById(ResourceIds.IdRes.mlist);
			detailTitle = (android.widget.TextView) root.findViewById(ResourceIds.IdRes.detail_title);
			detailContent = (android.widget.TextView) root.findViewById(ResourceIds.IdRes.detail_content);
			failLayout = (LinearLayout) root.findViewById(ResourceIds.IdRes.fail_layout);
			loadingLayout = (LinearLayout) root.findViewById(ResourceIds.IdRes.loading_layout);
			reLoad = (android.widget.TextView) root.findViewById(ResourceIds.IdRes.re_load);
			no_device = (android.widget.TextView) root.findViewById(ResourceIds.IdRes.no_device);
			line = root.findViewById(ResourceIds.IdRes.line);
			reLoad.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A retry needs both a network and a server connection. If either check fails,
					// only a toast appears and the fail panel stays as it is.
					if (!NetworkUtil.isNetworkAvailable(context)) {
						Util.showToast(ResourceIds.StringRes.tip_network_unavailable);
					} else {
						if (ViewGlobal.viewAction.isServerConnected()) {
							queryDataSource();
						} else {
							Util.showToast(ResourceIds.StringRes.tip_server_unconnect);
						}
					}
				}
			});

			group = new ArrayList<JSONObject>();
			child = new ArrayList<Map<String, String>>();
			sceneAdapter = new ListViewAdapter(context);
			sceneListView.setAdapter(sceneAdapter); // set adapter

			// Returning true consumes the click, so groups expanded in initializeData cannot be
			// collapsed by tapping them.
			sceneListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() { // cancel default click event so groups stay expanded
						@Override
						public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
							return true;
						}
					});
		}

		public SceneLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		private void initHeader() {
			Resources res = getResources();
			String[] sceneName = res.getStringArray(ResourceIds.ArrayRes.scene_name);
			String[] sceneTip = res.getStringArray(ResourceIds.ArrayRes.scene_tip);
			if (sid != null && !sid.isEmpty()) {
				int index = Integer.parseInt(sid);
				detailTitle.setText(sceneName[index - 1]);
				detailContent.setText(sceneTip[index - 1]);
			}
		}

		/**
		 * group is cleared first, so a JSONException, for example when "data" is missing or not an
		 * array, leaves it empty, and the adapter is then notified with zero groups.
		 */
		private void initializeData(String arg1) {
			group.clear();
			JSONObject json;
			JSONArray jsonArr;
			try {
				json = new JSONObject(arg1);
				jsonArr = json.getJSONArray("data");
				// An empty array shows the no-device view and returns before the expand and notify
				// steps below.
				if (jsonArr == null || jsonArr.length() == 0) {
					showNoDeviceView(true);
					return;
				} else {
					// Hiding the no-device view also hides the loading panel, so this path ends
					// the loading state as well.
					showNoDeviceView(false);
					for (int i = 0; i < jsonArr.length(); i++) {
						group.add(jsonArr.getJSONObject(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (sceneAdapter != null) {
				// Every group is expanded so its children are visible without a tap.
				for (int i = 0; i < group.size(); i++) {
					sceneListView.expandGroup(i);
				}
			}
			if (sceneAdapter != null) {
				sceneAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Rebuilds the shared child list from the given group's "ad" object, one map per key with
		 * the entries "key" and "value". For example, {"ad":{"a":"1","b":"2"}} yields two maps, in
		 * the order JSONObject's key iterator gives them. A group without an "ad" object leaves
		 * the list empty.
		 */
		public void child(int groupPosition) {
			child.clear();
			JSONObject js = group.get(groupPosition).optJSONObject("ad");
			if (js != null) {
				Iterator<?> it = js.keys();
				if (it == null) {
					return;
				}
				while (it.hasNext()) {
					String key = it.next().toString();
					Map<String, String> mmap = new HashMap<String, String>();
					mmap.put("key", key);
					mmap.put("value", js.optString(key));
					child.add(mmap);
				}
			}
		}

		/** 查询设备列表 */
		public void queryDataSource() {
			// The fail panel is hidden before the retry, so only the loading panel shows while the
			// request runs.
			showLoading(true);
			showFail(false);
			// The request runs off the UI thread, and nothing returned by send is used here, so
			// the view changes only when the handler receives a message.
			new Thread() {
				@Override
				public void run() {
					request();
				}

				private void request() {
					HttpHelper.send(new SceneDetailRequest(sid));
				}
			}.start();
		}

		public void setSid(String sid) {
			this.sid = sid;
		}

		/** 显示请求失败内容 */
		public void showFail(boolean show) {
			if (show) {
				if (!NetworkUtil.isNetworkAvailable(GhubSceneView.this.context)) {
					Util.showToast(ResourceIds.StringRes.tip_network_unavailable);
				} else if (!ViewGlobal.viewAction.isServerConnected()) {
					Util.showToast(ResourceIds.StringRes.tip_server_unconnect);
				}
			}
			int visible = show ? View.VISIBLE : View.GONE;
			line.setVisibility(visible);
			failLayout.setVisibility(visible);
		}

		/** 显示加载内容 */
		public void showLoading(boolean show) {
			loadingLayout.setVisibility(show ? VISIBLE : GONE);
		}

		/** 没有设备显示 */
		public void showNoDeviceView(boolean show) {
			// Loading is hidden here too, so the no-device outcome and the filled-list outcome
			// both end the loading state.
			showLoading(false);
			int visible = show ? View.VISIBLE : View.GONE;
			line.setVisibility(visible);
			no_device.setVisibility(visible);
		}

		class ListViewAdapter extends BaseExpandableListAdapter {
			private Context mContext;
			/**
			 * The group whose pairs currently fill the shared child list, or -1 before any group
			 * has been built.
			 */
			int mGroupPosition = -1;

			public ListViewAdapter(Context context) {
				mContext = context;
			}

			class GroupHoldView {
				public android.widget.TextView plistItemTv;
			}

			class ChildHoldView {
				public android.widget.TextView clistItemTitle;
				public android.widget.TextView clistItemValue;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				// Reads the shared child list, which holds only the group most recently built by
				// child(int); groupPosition is not consulted.
				return child.get(childPosition);
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				ChildHoldView holder;
				if (convertView == null) {
					holder = new ChildHoldView();
					convertView = LayoutInflater.from(mContext).inflate(ResourceIds.LayoutRes.scene_detail_child_item, null);
					holder.clistItemTitle = (android.widget.TextView) convertView.findViewById(ResourceIds.IdRes.clist_item_title);
					holder.clistItemValue = (android.widget.TextView) convertView.findViewById(ResourceIds.IdRes.clist_item_value);
					convertView.setTag(holder);
				} else {
					holder = (ChildHoldView) convertView.getTag();
				}
				// Rebuild only when the list holds another group's pairs. For example, drawing a
				// child of group 1 right after group 0's children forces child(1) before the
				// lookup below.
				if (mGroupPosition != groupPosition) {
					child(groupPosition);
				}
				String key = child.get(childPosition).get("key");
				String value = child.get(childPosition).get("value");
				holder.clistItemTitle.setText(key);
				holder.clistItemValue.setText(value);
				mGroupPosition = groupPosition;
				return convertView;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				// Always rebuilds, so the count matches the group being asked about, and records
				// that group so getChildView can skip a rebuild.
				child(groupPosition);
				mGroupPosition = groupPosition;
				return child.size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				// Returns the group's "name" string, which optString makes empty when the key is
				// absent, not the JSON object itself.
				return group.get(groupPosition).optString("name");
			}

			@Override
			public int getGroupCount() {
				return group.size();
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				GroupHoldView holder;
				if (convertView == null) {
					holder = new GroupHoldView();
					convertView = LayoutInflater.from(mContext).inflate(ResourceIds.LayoutRes.scene_detail_group_item, null);
					holder.plistItemTv = (android.widget.TextView) convertView.findViewById(ResourceIds.IdRes.plist_item_tv);
					convertView.setTag(holder);
				} else {
					holder = (GroupHoldView) convertView.getTag();
				}
				String gname = group.get(groupPosition).optString("name");
				holder.plistItemTv.setText(gname);
				return convertView;
			}

			@Override
			public boolean hasStableIds() {
				// Ids are plain positions, so they do not stay tied to an entry when the group
				// list is refilled.
				return false;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}

		}
	}

	public GhubSceneView(Context context) {
		super(context);
		// view is the wrapped view from the base class. The same object is kept typed as
		// sceneLinearLayout so the handler and show() can call its methods.
		view = new SceneLinearLayout(context);
		sceneLinearLayout = (SceneLinearLayout) view;
		view.setId(id);
		// Handed to addSelf before any query can run, since dispatchMessage is the only place this
		// view receives the 10011 and 10012 outcomes.
		handler.addSelf(handler);
	}

	@Override
	public void show() {
		sceneLinearLayout = (SceneLinearLayout) view;
		// The sid must be set before queryDataSource because the request is built from it. Without
		// a sceneId, no request is sent and only the base show runs.
		sceneLinearLayout.setSid(sceneId);
		if (sceneId != null && !sceneId.isEmpty()) {
			sceneLinearLayout.queryDataSource();
		}
		super.show();
	}
}

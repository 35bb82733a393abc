/*
 * Shows a device's stored food list and a food photo in a FoodScroll panel, which becomes this
 * view's content. show() first puts in a cached or fallback photo, then queryDataSource() sends
 * the list and image requests on a background thread. handler, registered in the constructor
 * through addSelf, turns incoming messages into panel updates: it parses a JSON food list into
 * dataList and passes it to notifyDataChanged, swaps the photo, or shows the failure layout. The
 * panel sets its ListView height to the sum of its rows and dividers. Tapping the photo starts an
 * activity by action name, but only once a photo name is known.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.view.ResourceIds.ColorRes;
import com.garrevan.view.ResourceIds.IdRes;
import com.garrevan.view.ResourceIds.LayoutRes;
import com.garrevan.view.ResourceIds.StringRes;
import com.garrevan.view.request.FoodImageRequest;
import com.garrevan.view.request.FoodListRequest;
import com.garrevan.view.domain.FoodModel;
import com.garrevan.view.util.ViewGlobal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodView extends BaseView {
	private static String TAG = FoodView.class.getSimpleName();

	/**
	 * The same FoodScroll object as view; handler returns early while this is null.
	 */
	FoodScroll imageView;
	/**
	 * Rebuilt in place from each list message; notifyDataChanged copies its items, so clearing it
	 * later does not empty the adapter.
	 */
	private List<FoodModel> dataList;

	public class FoodScroll extends LinearLayout {

		private Context context;

		private ImageView foodImageView;// 食物照片
		private ListView foodListView;// 食物View
		private LinearLayout loadingLayout;// 正在加载View
		private LinearLayout failLayout;// 显示获取食物信息失败View
		private TextView reLoad;// 重新加载
		private List<FoodModel> foodList;
		private FoodAdapter foodAdapter;
		private String imageName;// 保存食物图片名称
		private static final String ACTION_NAME = "com.galanz.foodview";// 跳转到食物大图Activity

		/**
		 * Inflates nothing and sets no fields; only the one-argument constructor wires up the
		 * child views and listeners.
		 */
		public FoodScroll(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public FoodScroll(Context context) {
			super(context);
			this.context = context;
			// With attachToRoot true, inflate returns this panel itself, so the lookups below
			// search the inflated children.
			View v = LayoutInflater.from(context).inflate(LayoutRes.food_scroll, FoodScroll.this, true);
			foodImageView = (ImageView) v.findViewById(IdRes.food_image_view);
			foodListView = (ListView) v.findViewById(IdRes.food_list_view);
			failLayout = (LinearLayout) v.findViewById(IdRes.fail_layout);
			loadingLayout = (LinearLayout) v.findViewById(IdRes.loading_layout);
			reLoad = (TextView) v.findViewById(IdRes.re_load);
			// With no network at creation, the failure layout and its toast appear at once.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				showFail(true);
			}

			reLoad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A retry needs both the network and the server connection; each missing one
					// gives its own toast and no request.
					if (!NetworkUtil.isNetworkAvailable(context)) {
						Util.showToast(StringRes.tip_network_unavailable);
					} else {
						if (ViewGlobal.viewAction.isServerConnected()) {
							queryDataSource();
						} else {
							Util.showToast(StringRes.tip_server_unconnect);
						}
					}

				}
			});

			foodList = new ArrayList<FoodModel>();
			foodAdapter = new FoodAdapter(context);
			foodListView.setAdapter(foodAdapter);
			// Called again from notifyDataChanged, because the height depends on the row count.
			setListViewHeightBasedOnChildren(foodListView);
			foodListView.setCacheColorHint(Color.TRANSPARENT);// 去除滑动时背景黑色

			foodImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap is ignored while the failure layout is visible or invisible, or before
					// handler has stored a photo name from the image message.
					if (failLayout.getVisibility() != View.GONE || imageName == null
							|| imageName.isEmpty()) {
						return;
					}
					// Implicit intent resolved by action string; "foodimg" is the same folder the
					// photo was loaded from.
					Intent it = new Intent();
					it.setAction(ACTION_NAME);
					it.putExtra("name", imageName);
					it.putExtra("path", "foodimg");
					Global.context.startActivity(it);
				}
			});
		}

		/**
		 * 设置食物大图（防止加载过慢）
		 */
		public void initFoodImage(String name) {

			// name must be non-null, since isEmpty would throw on null; an empty name leaves the
			// current photo.
			if (name.isEmpty()) return;
			Drawable d = loadImg(name);
			if (d != null) {
				foodImageView.setImageDrawable(d);
			}

		}

		/**
		 * 数据刷新
		 * 
		 * @param dataList
		 *            食物列表数据源
		 */
		public void notifyDataChanged(List<FoodModel> dataList) {
			// The items are copied rather than the list shared, so handler's later
			// dataList.clear() cannot change what the adapter shows.
			foodList.clear();

			if (foodList == null) {
				foodList = new ArrayList<FoodModel>();
			}
			for (FoodModel model : dataList) {
				foodList.add(model);
			}

			foodAdapter.notifyDataSetChanged();
			setListViewHeightBasedOnChildren(foodListView);
		}

		/**
		 * ListView自适应子View的高度
		 * 
		 * @param listView
		 */
		public void setListViewHeightBasedOnChildren(ListView listView) {
			// 获取ListView对应的Adapter
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null) {
				return;
			}

			int totalHeight = 0;
			// Each row is built fresh with no recycled view, and measure(0, 0) gives unspecified
			// specs, so each row reports its natural height.
			for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计全部子项的总高度
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Example: three rows of 80 px with a 2 px divider give 240 + 2 × 2 = 244 px.
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			// listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完整显示需要的高度
			listView.setLayoutParams(params);
		}

		/**
		 * When showing, the toast names the network first, else the server; if both are fine the
		 * layout appears with no toast.
		 */
		public void showFail(boolean visibility) {
			if (visibility) {
				if (!NetworkUtil.isNetworkAvailable(context)) {
					Util.showToast(StringRes.tip_network_unavailable);
				} else if (!ViewGlobal.viewAction.isServerConnected()) {
					Util.showToast(StringRes.tip_server_unconnect);
				}
				failLayout.setVisibility(LinearLayout.VISIBLE);
			} else {
				failLayout.setVisibility(LinearLayout.GONE);
			}
		}

		public void showLoading(boolean visibility) {
			if (visibility) {
				loadingLayout.setVisibility(LinearLayout.VISIBLE);
			} else {
				loadingLayout.setVisibility(LinearLayout.GONE);
			}
		}

		public void setImageName(String name) {
			this.imageName = name;
		}

		/**
		 * Sends the list request and then the image request, in order, off the UI thread, both for
		 * Global.curDid; results are not returned here.
		 */
		public void queryDataSource() {
			showLoading(true);
			showFail(false);
			new Thread() {
				private void request() {
					HttpHelper.send(new FoodListRequest(Global.curDid));
					HttpHelper.send(new FoodImageRequest(Global.curDid));
				}

				@Override
				public void run() {
					request();
				}
			}.start();
		}

		/**
		 * A null drawable keeps the photo already shown.
		 */
		public void setImage(Drawable d) {
			if (d != null)
				foodImageView.setImageDrawable(d);
		}

		/**
		 * Reads the panel's foodList directly; item ids are positions.
		 */
		class FoodAdapter extends BaseAdapter {
			private LayoutInflater mInflater;

			public FoodAdapter(Context context) {
				this.mInflater = LayoutInflater.from(context);
			}

			public int getCount() {
				return foodList.size();
			}

			public Object getItem(int position) {
				return foodList.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Recycled rows keep their child lookups in the tag, so findViewById runs only for
				// new rows.
				if (convertView == null) {
					convertView = mInflater.inflate(LayoutRes.food_listview_item, null);
					holder = new ViewHolder();
					holder.foodListviewItemIcon = (ImageView) convertView
							.findViewById(IdRes.food_listview_item_icon);
					holder.foodListviewItemFoodname = (TextView) convertView
							.findViewById(IdRes.food_listview_item_foodname);
					holder.foodListviewItemFoodtime = (TextView) convertView
							.findViewById(IdRes.food_listview_item_foodtime);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				FoodModel model = foodList.get(position);
				// The icon comes either from the "foodimg" assets by number or from the drawable
				// held in the model.
				if (model.isHasIcon()) {// 有icon
					holder.foodListviewItemIcon.setImageDrawable(FileUtil.getAssetImg("foodimg",
							model.getIcon()));
				} else {// 没有icon
					holder.foodListviewItemIcon.setImageDrawable(model.getIconData());
				}

				holder.foodListviewItemFoodname.setText(model.getName());
				// Expired items use the selected color and the expiry string; both branches format
				// getExpiresDay().
				if (model.isHasExpire()) {// 食物存放时间
					holder.foodListviewItemFoodtime.setTextColor(getResources().getColor(
							ColorRes.ghub_text_selected));
					holder.foodListviewItemFoodtime.setText(getResources().getString(
							StringRes.food_expires_time, model.getExpiresDay()));
				} else {
					holder.foodListviewItemFoodtime.setTextColor(getResources().getColor(
							ColorRes.ghub_text_color));
					holder.foodListviewItemFoodtime.setText(getResources().getString(
							StringRes.food_time, model.getExpiresDay()));
				}

				return convertView;
			}

			private class ViewHolder {
				public ImageView foodListviewItemIcon;
				public TextView foodListviewItemFoodname;
				public TextView foodListviewItemFoodtime;
			}
		}
	}

	protected BaseHandler handler = new BaseHandler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (imageView == null)
				return;
			switch (msg.what) {
			// obj must be a JSONObject with a "data" array; a missing "expires" becomes 0, and an
			// "icon" key picks an asset icon (default 1) over the "iconData" string.
			case 10007:
				if (msg.obj == null) {
					return;
				}
				if (imageView == null)
					return;
				if (dataList == null) {
					dataList = new ArrayList<FoodModel>();
				} else {
					dataList.clear();
				}
				JSONObject result = (JSONObject) msg.obj;
				// On a JSONException parsing stops, but models already added are still shown
				// below.
				try {
					JSONArray array = result.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						FoodModel model = new FoodModel();
						model.setCreateTime(object.optString("createTime"));// 存食物时间
						model.setName(object.optString("name"));// 食物名字
						model.setExpires(object.optInt("expires", 0));// 食物保存天数
						model.setExpiresDay();// 格式化食物保存天数
						if (object.has("icon")) {
							model.setHasIcon(true);
							model.setIcon(object.optInt("icon", 1));
						} else {
							model.setHasIcon(false);
							model.setIconData(object.optString("iconData"));
						}

						dataList.add(model);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				imageView.showLoading(false);
				imageView.showFail(false);
				imageView.notifyDataChanged(dataList);
				break;
			// Both codes hide loading and show the failure layout with its toast.
			case 9010:
			case 10008:
				imageView.showLoading(false);
				imageView.showFail(true);
				break;
			// obj is the photo file name; it is stored for the tap handler and loaded from
			// "foodimg".
			case 10009:
				if (imageView == null)
					return;
				if (msg.obj == null) {
					return;
				}

				imageView.showFail(false);
				imageView.showLoading(false);
				String name = (String) msg.obj;
				imageView.setImageName(name);
				Drawable d = FileUtil.loadImg("foodimg", name);
				imageView.setImage(d);

				break;
			// Falls back to img when set, yet still shows the failure layout.
			case 10010:
				if (img != null) {
					imageView.initFoodImage(img);
				}
				imageView.showLoading(false);
				imageView.showFail(true);
				break;
			}
		}
	};

	/**
	 * The panel becomes this view's content and takes its id before handler is registered.
	 */
	public FoodView(Context context) {
		super(context);
		view = new FoodScroll(context);
		imageView = (FoodScroll) view;
		view.setId(id);
		handler.addSelf(handler);

	}

	@Override
	public void show() {
		imageView = (FoodScroll) view;

		// A name cached under "foodimg" is tried first; img is used only when that gives no
		// drawable.
		String s_name = CacheManager.getString("foodimg", null);
		Drawable d = null;
		if (s_name != null) {
			d = FileUtil.loadImg("foodimg", s_name);
			if (d != null)
				imageView.setImage(d);
		}

		if (img != null && d == null) {
			imageView.initFoodImage(img);
		}

		// Loading is shown and requests start on every show.
		imageView.queryDataSource();
		if (dataList == null) {
			dataList = new ArrayList<FoodModel>();
		}

		super.show();
	}

}

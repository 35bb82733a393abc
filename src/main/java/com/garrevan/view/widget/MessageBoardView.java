/*
 * Shows a paged list of left messages and keeps it in step with server replies. show() binds the
 * list, sets this view as its pull listener and requests the first page. Pull-down and pull-up
 * callbacks record the gesture in refreshWay and send a list request, and replies come back as
 * message codes to the handler. The handler parses, merges and sorts rows into dataList and drives
 * the list's header and footer states. The adapter draws each row and, on a tap, marks the message
 * read, fetches its detail if needed and opens the detail screen. show() must run before any list
 * reply is handled, because the handler uses the views it looks up.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.Constant;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.request.ImageDownloadRequest;
import com.garrevan.view.request.LeaveMsgListRequest;
import com.garrevan.view.request.MarkReadRequest;
import com.garrevan.view.request.MsgDetailRequest;
import com.garrevan.view.custom.XListView;
import com.garrevan.view.domain.LeaveMsgInfo;
import com.garrevan.view.util.ViewGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言簿窗口
 */
public class MessageBoardView extends BaseView implements XListView.IXListViewListener {
	private static String TAG = "MessageBoardView";
	private XListView listview;
	private MyAdapter myAdapter;

	private RelativeLayout bg;
	/**
	 * Page size sent with every list request.
	 */
	private final int count = 5;
	private CloudDialog dialog = null;
	private View failLayout;
	private LayoutInflater inflater;
	/**
	 * Page index for pull-up loads: raised before each load and lowered again when that load fails
	 * or returns nothing, so the next pull retries the same page.
	 */
	private int page = 0;
	private List<LeaveMsgInfo> dataList;
	private List<LeaveMsgInfo> newDataList;
	/**
	 * Stays true until the first user-triggered refresh, load or retry; while true no loading
	 * dialog is shown and an empty reply swaps in the empty background.
	 */
	private boolean isFirst = true;
	/**
	 * The gesture behind the pending request, "drop-down", "pulling-up" or null for the first load
	 * and fail-layout retries; the handler clears it after each reply.
	 */
	private String refreshWay;
	/**
	 * Set false when a pull-down brings nothing newer than the current first row, so initFreshView
	 * shows the no-new-messages hint; it then resets it to true.
	 */
	private boolean hasNew = true;
	private ViewHoler viewHoler = null;
	/**
	 * One inflated row per position, kept for the view's lifetime; getView reuses it instead of
	 * the recycled view passed in.
	 */
	private HashMap<Integer, View> lmap = new HashMap<Integer, View>();
	/**
	 * Id of the last tapped message, reused by the handler's resend cases 10015 and 10017.
	 */
	private String selectedMsgid;
	private int selectedItem;
	/**
	 * Resend counters for the two failure cases; nothing here resets them, so each allows at most
	 * two resends in total.
	 */
	private int requestCount = 0;
	private int requestDetailCount = 0;

	public MessageBoardView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		// The inflated layout holds the list, background and fail layout that show() looks up.
		view = inflater.inflate(ResourceIds.LayoutRes.leavemsg_fail_layout,
				null);
		dataList = new ArrayList<LeaveMsgInfo>();
		// Registers the handler so replies reach it; field initialisers run before this body, so
		// handler is already set, and close() undoes this.
		handler.addSelf(handler);
	}

	/**
	 * 转换时间
	 */
	private String calTime(Long stime) {
		Calendar msgCalendar = Calendar.getInstance();
		msgCalendar.setTimeInMillis(stime);

		Calendar now = Calendar.getInstance();
		now.setTime(new Date());

		// Same-year messages get the week-based choice below; other years get the full date and
		// weekday form with the HH pattern at the end.
		if (msgCalendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			int msgWeek = msgCalendar.get(Calendar.WEEK_OF_YEAR);
			int nowWeek = now.get(Calendar.WEEK_OF_YEAR);
			int msgDay = msgCalendar.get(Calendar.DAY_OF_WEEK);
			int nowDay = now.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK 1 is Sunday. A non-Sunday message in the current week gets date, weekday
			// and time unless it is today, which drops through to the time-only form.
			if (msgWeek == nowWeek && msgDay != 1) {
				if (msgDay != nowDay) {
					String formatTime = Util.formatTime(stime,
							"yyyy.MM.dd EEEE hh:mm a");
					if (formatTime.contains(Util
							.getString(ResourceIds.StringRes.msg_week))) {
						formatTime = formatTime.replaceFirst(
								Util.getString(ResourceIds.StringRes.msg_week),
								Util.getString(ResourceIds.StringRes.msg_week1));
					}
					return formatTime;
				}
			} else if (msgWeek != nowWeek || nowDay != 1) {
				// Reached when the weeks differ or the message is a Sunday; a non-Sunday message
				// from last week viewed on a Sunday uses the hh pattern, other cases the HH
				// pattern below.
				if (msgWeek == nowWeek - 1 && nowDay == 1 && msgDay != 1) {
					String formatTime = Util.formatTime(stime,
							"yyyy.MM.dd EEEE hh:mm a");
					if (formatTime.contains(Util
							.getString(ResourceIds.StringRes.msg_week))) {
						formatTime = formatTime.replaceFirst(
								Util.getString(ResourceIds.StringRes.msg_week),
								Util.getString(ResourceIds.StringRes.msg_week1));
					}
					return formatTime;
				}
				String formatTime = Util.formatTime(stime,
						"yyyy.MM.dd EEEE HH:mm a");
				if (formatTime.contains(Util
						.getString(ResourceIds.StringRes.msg_week))) {
					formatTime = formatTime.replaceFirst(
							Util.getString(ResourceIds.StringRes.msg_week),
							Util.getString(ResourceIds.StringRes.msg_week1));
				}
				return formatTime;
			}
			// Same day, or both on the same Sunday: only the clock time, as in "hh:mm a".
			return Util.formatTime(stime, "hh:mm a");
		}
		// Each full form swaps the first msg_week string for msg_week1 before returning.
		String formatTime = Util.formatTime(stime, "yyyy.MM.dd EEEE HH:mm a");
		if (formatTime
				.contains(Util.getString(ResourceIds.StringRes.msg_week))) {
			formatTime = formatTime.replaceFirst(
					Util.getString(ResourceIds.StringRes.msg_week),
					Util.getString(ResourceIds.StringRes.msg_week1));
		}
		return formatTime;
	}

	@Override
	public void close() {
		super.close();
		// Unregisters the handler added in the constructor so replies no longer reach this view.
		handler.removeSelf(handler);
	}

	/**
	 * 关闭dialog
	 */
	public void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Undoes the header or footer state for a failed list request: a pull-down shows the failure
	 * hint, a pull-up takes back its page increment, and each stops its animation after 500 ms.
	 */
	public void initFailFreshView(String freshType) {
		if (freshType == null) {
			return;
		}
		if (freshType != null && freshType.equals("drop-down")) {
			listview.getXlistview_header_hint_textview().setText("刷新失败");
			new BaseHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listview.stopRefresh();
				}
			}, 500);
		} else if (freshType != null
				&& freshType.equals("pulling-up")) {
			page--;
			listview.getFooterTextContent().setText("加载失败");
			new BaseHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listview.stopLoadMore();
				}
			}, 500);
		}
	}

	/**
	 * Ends the refresh or load animation after a successful reply; for a pull-down with no rows or
	 * nothing newer it first shows the no-new-messages hint at 40 dp height for one second.
	 */
	public void initFreshView(String freshType) {
		if (freshType == null) {
			return;
		}
		if (freshType.equals("drop-down")) {
			if (newDataList.size() == 0 || !hasNew) {
				listview.getXlistview_header_hint_textview().setText("没有更多新消息");
				listview.getProgressBar().setVisibility(View.GONE);
				listview.getmHeaderView().setVisiableHeight(
						Util.dp2px(Global.context, 40));
				new BaseHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						listview.stopRefresh();
					}
				}, 1000);
				if (!hasNew) {
					hasNew = true;
				}
			} else {
				listview.stopRefresh();
			}
		} else if (freshType.equals("pulling-up")) {
			listview.stopLoadMore();
		}

	}

	/**
	 * Called only on an empty reply, so a pull-up that found nothing does not advance the page.
	 */
	public void initPage(String freshType) {
		if (freshType == null) {
			return;
		}
		if (freshType.equals("pulling-up")) {
			page--;
		}
	}

	@Override
	public void onLoadMore() {
		isFirst = false;
		refreshWay = "pulling-up";
		// Page is raised before the request; for example after page 2 the next pull asks for page
		// 3, and a failure or empty reply brings it back to 2.
		page++;
		queryMoreData(page);
	}

	@Override
	public void onRefresh() {
		refreshWay = "drop-down";
		isFirst = false;
		// A pull-down always asks for page 0 without the loading dialog, since the list header
		// already shows progress.
		queryDataSource(true);
	}

	/**
	 * 发送请求列表的请求
	 */
	public void queryDataSource(boolean silent) {
		// The dialog only shows for a non-silent call after the first load, which in practice
		// means a tap on the fail layout.
		if (!silent) {
			if (!isFirst) {
				showLoading(true);
				showFail(false);
			}
		}
		HttpHelper.send(new LeaveMsgListRequest(0, count));
	}

	public void queryMoreData(int pge) {
		HttpHelper.send(new LeaveMsgListRequest(pge, count));
	}

	@Override
	public void show() {
		super.show();
		listview = (XListView) view.findViewById(ResourceIds.IdRes.xlistview);
		bg = (RelativeLayout) view.findViewById(ResourceIds.IdRes.bg);
		failLayout = view.findViewById(ResourceIds.IdRes.fail_layout);
		listview.setDivider(new ColorDrawable(Color.WHITE));
		listview.setDividerHeight(Util.dp2px(context, 4));

		myAdapter = new MyAdapter();
		listview.setAdapter(myAdapter);
		listview.setXListViewListener(this);
		// Footer state is reset before the first request goes out.
		listview.getmFooterView().setState(0);
		queryDataSource(false);

		// A tap on the fail layout retries page 0 with the loading dialog; refreshWay is null so
		// an empty reply shows a toast.
		failLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshWay = null;
				isFirst = false;
				queryDataSource(false);
			}
		});
	}

	/**
	 * 显示进度对话框
	 */
	public void showDialog(String ms) {
		// A new dialog is made on each call and only the latest is kept for closeDialog.
		dialog = DialogUtil.getpProcessDialog(context);
		dialog.setTitle(ms);
		dialog.show();
	}

	/**
	 * 显示或者隐藏失败
	 */
	public void showFail(boolean flag) {
		if (flag) {
			// Before the fail layout appears, a toast tells whether the network or the server
			// connection is down.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				Util.showToast(ResourceIds.StringRes.tip_network_unavailable);
			} else {
				if (!ViewGlobal.viewAction.isServerConnected()) {
					Util.showToast(ResourceIds.StringRes.tip_server_unconnect);
				}
			}
			failLayout.setVisibility(View.VISIBLE);
		} else {
			failLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示或者隐藏加载动画
	 */
	public void showLoading(boolean flag) {
		if (flag) {
			showDialog(context.getResources().getString(
					ResourceIds.StringRes.data_loading));
		} else {
			closeDialog();
		}
	}

	/**
	 * Rows come straight from dataList, so any change to it needs notifyDataSetChanged, as case
	 * 10018 does.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int i) {
			return dataList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewgroup) {
			// Rows are cached by position in lmap, so each position is inflated once and keeps its
			// holder in the view tag.
			if (lmap.get(position) == null) {
				viewHoler = new ViewHoler();
				view = inflater.inflate(
						ResourceIds.LayoutRes.xlistview_item1, null);
				viewHoler.rel_toot = (RelativeLayout) view
						.findViewById(ResourceIds.IdRes.rel_root);
				viewHoler.iv_shoucang = (ImageView) view
						.findViewById(ResourceIds.IdRes.iv_shoucang);
				viewHoler.tv_time = (TextView) view
						.findViewById(ResourceIds.IdRes.tv_time);
				viewHoler.tv_ttime = (TextView) view
						.findViewById(ResourceIds.IdRes.tv_ttime);
				viewHoler.recv_peo = (TextView) view
						.findViewById(ResourceIds.IdRes.recv_peo);
				viewHoler.rel_bg = (TextView) view
						.findViewById(ResourceIds.IdRes.rel_bg);
				viewHoler.read_yn = (ImageView) view
						.findViewById(ResourceIds.IdRes.read_yn);
				viewHoler.card_bg = (ImageView) view
						.findViewById(ResourceIds.IdRes.card_bg);
				viewHoler.iv_content = (ImageView) view
						.findViewById(ResourceIds.IdRes.iv_content);

				lmap.put(position, view);
				view.setTag(viewHoler);
			} else {
				view = lmap.get(position);
				viewHoler = (ViewHoler) view.getTag();
			}

			// The click listener is set again on each bind so it holds the current position.
			viewHoler.rel_toot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view1) {
					LeaveMsgInfo info = dataList.get(position);
					// An unread row ("0") is marked read locally at once and on the server; case
					// 10015 resends if that fails.
					if (info.getReadFlag().equals("0")) {
						info.setReadFlag("1");
						HttpHelper.send(new MarkReadRequest(
								info.getMsgId(), "1"));
						myAdapter.notifyDataSetChanged();
					}

					String path = Constant.SOFT_PATH + File.separator
							+ info.getMsgId();
					File mfile = new File(path);
					// The detail is fetched only if no file named after the message id exists
					// under Constant.SOFT_PATH; case 10017 resends on failure.
					if (!mfile.exists()) {
						HttpHelper.send(new MsgDetailRequest(
								info.getMsgId()));
					}
					selectedMsgid = info.getMsgId();
					selectedItem = position;

					String downName = info.getImageUrl();
					if (downName != null && !downName.equals("")) {
						// Keeps the last path segment without its extension, for example
						// "a/b/pic.jpg" gives slash 3 and dot 7, so "pic"; with no dot after the
						// slash it runs to the end.
						int dot = downName.lastIndexOf(".");
						int slash = downName.lastIndexOf("/");
						downName = downName.substring(slash + 1,
								dot > slash ? dot : downName.length());
					}
					Intent intent = new Intent("action_show_msg_detail");
					intent.putExtra("pageName", selectedMsgid);
					intent.putExtra("msgInfo", downName);
					intent.putExtra("msg-time", info.getTime());
					Global.context.startActivity(intent);
				}
			});

			LeaveMsgInfo info = dataList.get(position);
			// An empty image URL shows the liuyan_n card and clears any image left by this row's
			// earlier bind.
			if (info.getImageUrl().equals("")) {
				viewHoler.card_bg.setImageResource(ResourceIds.DrawableRes.liuyan_n);
				viewHoler.iv_content.setTag(null);
				viewHoler.iv_content.setImageDrawable(null);
			} else {
				viewHoler.card_bg.setImageResource(ResourceIds.DrawableRes.liuyan_y);
				// The image is stored by the URL's last path segment; if it is not on the card yet
				// a download is requested, otherwise it is loaded from the file.
				String fileName = info.getImageUrl().substring(
						info.getImageUrl().lastIndexOf("/") + 1);
				viewHoler.iv_content.setTag(fileName);
				if (!FileUtil.sdcardFileExist(fileName)) {
					HttpHelper.send(new ImageDownloadRequest(info
							.getImageUrl()));
				} else {
					if (viewHoler.iv_content.getTag() != null
							&& viewHoler.iv_content.getTag().equals(fileName)) {
						viewHoler.iv_content.setImageDrawable(FileUtil
								.loadImg(null, fileName));
					}
				}
			}

			String[] users = info.getUsers();
			StringBuffer usersBuffer = new StringBuffer();
			// Each recipient is followed by one space, so ["a","b"] becomes "a b ".
			for (int i = 0; i < users.length; i++) {
				usersBuffer.append(users[i] + " ");
			}
			if (info.getReadFlag().equals("1")) {
				viewHoler.read_yn.setVisibility(View.GONE);
			} else {
				viewHoler.read_yn.setVisibility(View.VISIBLE);
			}
			if (info.getFlag().equals("1")) {
				viewHoler.iv_shoucang.setImageResource(ResourceIds.DrawableRes.shoucang);
			} else {
				viewHoler.iv_shoucang
						.setImageResource(ResourceIds.DrawableRes.shoucang_n);
			}
			viewHoler.recv_peo.setText(usersBuffer.toString());
			if (!info.getTime().equals("")) {
				// The time field holds epoch milliseconds as text; an empty value leaves the time
				// views unchanged.
				String s = calTime(Long.parseLong(info.getTime()));
				String amPm;
				// Chinese am/pm markers are swapped for PM or AM so the text splits cleanly on
				// spaces.
				if (s.contains("下午")) {
					amPm = s.replace("下午", "PM");
				} else {
					amPm = s.replace("上午", "AM");
				}
				String[] split = amPm.split(" ");
				// With "周" in the text, the date form splits as date, weekday, time and AM/PM: the
				// first two go to tv_time and the last two to tv_ttime; otherwise only the first
				// two tokens are shown.
				if (amPm.contains("周")) {
					viewHoler.tv_ttime.setVisibility(View.VISIBLE);
					viewHoler.tv_ttime.setText(split[2] + " " + split[3]);
					viewHoler.tv_time.setText(split[0] + " " + split[1]);
				} else {
					viewHoler.tv_ttime.setVisibility(View.GONE);
					viewHoler.tv_time.setText(split[0] + " " + split[1]);
				}
			}

			return view;
		}
	}

	private class ViewHoler {
		private ImageView iv_shoucang;
		private ImageView card_bg;
		private ImageView iv_content;
		private RelativeLayout rel_toot;
		private TextView tv_time;
		private TextView tv_ttime;
		private TextView recv_peo;
		private TextView rel_bg;
		private ImageView read_yn;
	}

	/**
	 * Receives request results by code after the base handler has dispatched them; it runs the
	 * list, retry and refresh logic for this view.
	 */
	protected BaseHandler handler = new BaseHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			int what = msg.what;
			switch (what) {
			// 加载失败
			case 9010:
				// General load failure: the fail layout appears only if no rows are shown yet.
				showLoading(false);
				if (dataList != null && dataList.size() == 0) {
					showFail(true);
				}
				break;
			// 加载留言列表失败
			case 10014:
				showLoading(false);
				// A failed list request also undoes the pending gesture's header or footer state
				// and clears refreshWay.
				if (dataList.size() == 0) {
					showFail(true);
				}
				initFailFreshView(refreshWay);
				if (refreshWay != null) {
					refreshWay = null;
				}
				break;
			// 不做处理
			case 10016:
				break;
				//下载详情失败重新下载
			case 10017:
				// Resends the detail request for the last tapped message while the count stays
				// below 3.
				requestDetailCount++;
				if (requestDetailCount < 3) {
					BaseRequest request = new MsgDetailRequest(selectedMsgid);
					HttpHelper.send(request);
				}
				break;
				//标记已读改变遥控器信息失败，重新请求
			case 10015:
				// Resends the mark-read request for the last tapped message while the count stays
				// below 3.
				requestCount += 1;
				if (requestCount < 3) {
					BaseRequest request = new MarkReadRequest(selectedMsgid,
							"1");
					HttpHelper.send(request);
				}
				break;
			// 留言列表数据返回
			case 10013:
				if (msg.obj == null) {
					return;
				}
				if (dataList == null) {
					dataList = new ArrayList<LeaveMsgInfo>();
				}
				JSONObject jsonObj = (JSONObject) msg.obj;
				// Rows from the "data" array are parsed into a new list; fields read with
				// optString become empty strings when absent.
				newDataList = new ArrayList<LeaveMsgInfo>();
				try {
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					for (int j = 0; j < jsonArr.length(); j++) {
						JSONObject obj = jsonArr.getJSONObject(j);
						LeaveMsgInfo info = new LeaveMsgInfo();
						info.setMsgId(obj.optString("id"));
						info.setTime(obj.optString("ts"));
						info.setReadFlag(obj.optString("read"));
						info.setImageUrl(obj.optString("imgFileId"));
						info.setFlag(obj.optString("flag"));
						// getJSONArray throws if "users" is missing; the catch below then keeps
						// the rows parsed so far.
						JSONArray m = obj.getJSONArray("users");
						String[] users = new String[m.length()];
						for (int n = 0; n < m.length(); n++) {
							users[n] = m.getString(n);
						}
						info.setUsers(users);
						newDataList.add(info);
						// Sorts by LeaveMsgInfo's own ordering after each added row.
						Collections.sort(newDataList);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				showLoading(false);
				showFail(false);
				// An empty reply shows the empty background on the first load, a toast after a
				// fail-layout retry, and for a pull-down clears and hides the list; the adapter is
				// not notified in the other cases.
				if (newDataList.size() == 0) {
					if (isFirst) {
						bg.setBackgroundResource(ResourceIds.DrawableRes.leavemsg_none);
					}
					if (refreshWay == null && !isFirst) {
						Util.showToast(ResourceIds.StringRes.leavemsg_none);
					}
					if (refreshWay != null && refreshWay.equals("drop-down")) {
						dataList.clear();
						myAdapter.notifyDataSetChanged();
						listview.setVisibility(View.INVISIBLE);
						bg.setBackgroundResource(ResourceIds.DrawableRes.leavemsg_none);
					}
					initPage(refreshWay);
					initFreshView(refreshWay);
					refreshWay = null;
					return;
				}
				listview.setVisibility(View.VISIBLE);
				// The first reply fills an empty list directly; later replies are merged below.
				if (dataList.size() == 0) {
					dataList.addAll(newDataList);
				} else {
					bg.setBackgroundColor(Color.parseColor("#ffffff"));
					LeaveMsgInfo oldInfo = dataList.get(0);
					LeaveMsgInfo newInfo = newDataList.get(0);
					// Compares the first rows before merging: an old first time equal to or later
					// than the new one means the pull-down brought nothing newer.
					if (refreshWay != null && refreshWay.equals("drop-down")) {
						if ((Long.parseLong(oldInfo.getTime()) > Long
								.parseLong(newInfo.getTime()))
								|| Long.parseLong(oldInfo.getTime()) == Long
										.parseLong(newInfo.getTime())) {
							hasNew = false;
						}
					}
					// A row equal to an existing one, by LeaveMsgInfo.equals, replaces it, so
					// repeat pages don't create duplicates.
					for (int x = 0; x < newDataList.size(); x++) {
						if (dataList.contains(newDataList.get(x))) {
							dataList.remove(newDataList.get(x));
						}
						dataList.add(newDataList.get(x));
					}
				}
				initFreshView(refreshWay);
				refreshWay = null;
				// There is no break here, so control falls into case 10018 and the adapter is
				// notified after the merge and sort.
				Collections.sort(dataList);
			// 刷新列表
			case 10018:
				//notifyDataSetChanged每修改adapter中的数据集后调用，否则异常
				myAdapter.notifyDataSetChanged();
				// Case 10018 alone just redraws the list from dataList.
				break;

			default:
				break;
			}
		}
	};

}

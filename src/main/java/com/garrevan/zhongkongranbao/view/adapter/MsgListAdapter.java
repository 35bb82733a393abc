/*
 * Loads message records from DataUtil 20 at a time into the caller's messages list as the list
 * scrolls, using the lock, notifyEndOfList and notifyHasMore hooks of InfiniteScrollListAdapter.
 * curPage advances only after a full page, and emptyView shows when the first page is empty. Each
 * Msg is bound to a row with title, content, time, icon and an optional selection checkbox. In
 * select mode, each checkbox reflects whether the message id is in the caller's selectedIds list.
 * formatRecvTime turns epoch milliseconds into relative labels: time only for today, a yesterday
 * prefix, a weekday name within the week, and otherwise a date.
 */
package com.garrevan.zhongkongranbao.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.widget.page.InfiniteScrollListAdapter;
import com.garrevan.zhongkongranbao.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MsgListAdapter extends InfiniteScrollListAdapter {
	
	private ListView listView;
	private Context context;
	private List<Msg> messages;
	private List<String> selectedIds;
	private TextView emptyView;
	private int curPage = 0;
	private String msgType = null;
	private boolean firstLoad = true;
	private boolean selectMode = false;
	private String filter;
	
	public class MsgViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView content;
		public TextView recvTime;
		public CheckBox selectFlag;
		public View selectFlagContainer;
	}
	
	public MsgListAdapter(ListView listView, Context context, List<Msg> msgList, List<String> selectedIds, TextView emptyView, String msgType, String filter) {
		this.listView = listView;
		this.context = context;
		this.messages = msgList;
		this.selectedIds = selectedIds;
		this.emptyView = emptyView;
		this.msgType = msgType;
		this.filter = filter;
	}
	
	/**
	 * Relies on the default Calendar's WEEK_OF_YEAR and treats Sunday as ending the displayed
	 * week. Say the calendar starts weeks on Sunday, today is Sunday in week 10, and the message
	 * is from Saturday in week 9. The third branch then returns the yesterday text plus HH:mm. A
	 * message from an earlier year always gets the full yyyy-MM-dd HH:mm form.
	 */
	private String formatRecvTime(Long recvTime) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(recvTime);
		
		Calendar c2 = Calendar.getInstance();
		c2.setTime(new Date());
		
		if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
			int week1 = c1.get(Calendar.WEEK_OF_YEAR);
	        int week2 = c2.get(Calendar.WEEK_OF_YEAR);
	        int day1 = c1.get(Calendar.DAY_OF_WEEK);
	        int day2 = c2.get(Calendar.DAY_OF_WEEK);
	        // Same week and not a Sunday message: today shows HH:mm, the previous weekday shows
	        // yesterday plus HH:mm, and earlier days show the weekday name.
	        if (week1 == week2 && day1 != Calendar.SUNDAY) {
	        	if (day1 == day2) {
	        		return Util.formatTime(recvTime, "HH:mm");
	        	} else if (day1 == day2 - 1) {
	        		return Util.getString(R.string.yesterday) + Util.formatTime(recvTime, "HH:mm");
	        	} else {
	        		String str = Util.formatTime(recvTime, "EEEE HH:mm");
	        		// Swaps the msg_week resource text for msg_week1 inside the weekday label;
	        		// replaceAll treats msg_week as a regular expression.
	        		if (str.contains(Util.getString(R.string.msg_week))) {
	        			return str.replaceAll(Util.getString(R.string.msg_week), Util.getString(R.string.msg_week1));
	        		}
	        		return str;
	        	}
	        } else if (week1 == week2 && day2 == Calendar.SUNDAY) {
	        	return Util.formatTime(recvTime, "HH:mm");
	        } else if (week1 == week2 - 1 && day2 == Calendar.SUNDAY && day1 != Calendar.SUNDAY) {
	        	if (day1 == Calendar.SATURDAY) {
	        		return Util.getString(R.string.yesterday) + Util.formatTime(recvTime, "HH:mm");
	        	} else {
	        		String str = Util.formatTime(recvTime, "EEEE HH:mm");
	        		if (str.contains(Util.getString(R.string.msg_week))) {
	        			return str.replaceFirst(Util.getString(R.string.msg_week), Util.getString(R.string.msg_week1));
	        		}
	        		return str;
	        	}
	        } else {
	        	return Util.formatTime(recvTime, "MM-dd HH:mm");
	        }
		} else {
			return Util.formatTime(recvTime, "yyyy-MM-dd HH:mm");		
		}
	}
	
	public void setCurPage(int pg) {
		this.curPage = pg;
	}
	
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}
	
	public boolean isSelectMode() {
		return this.selectMode;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int pos) {
		return messages.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public void onScrollNext() {
		Log.i(TAG, "curPage = " + curPage);
		lock();
		List<Msg> list = DataUtil.getMsgList(msgType, curPage, 20, filter);
		if (firstLoad) {
			firstLoad = false;
			if (list == null || list.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
		// The first page being empty shows emptyView and ends paging. This check runs even after
		// the firstLoad branch above, so the later visibility setting wins.
		if (curPage == 0 && (list == null || list.isEmpty())) {
			emptyView.setVisibility(View.VISIBLE);
			notifyEndOfList();
		} else {
			emptyView.setVisibility(View.GONE);
			// A null result on a later page returns before signalling end or more and before any
			// redraw.
			if (list == null) {
				return;
			}
			if (list.size() < 20) {
				notifyEndOfList();
			} else {
				notifyHasMore();
				curPage++;
			}
			messages.addAll(list);
			// Scrolls to the second row of the newest page of 20. For example, 40 items after
			// appending gives position 21. With a short page, for example 25 items, it gives
			// position 6.
			listView.smoothScrollToPosition(getCount() - 20 + 1);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getInfiniteScrollListView(final int pos, View convertView, ViewGroup parent) {
		MsgViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.msg_list_item, null);
			holder = new MsgViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.img_msg_icon);
			holder.title = (TextView)convertView.findViewById(R.id.txt_title);
			holder.content = (TextView)convertView.findViewById(R.id.txt_content);
			holder.recvTime = (TextView)convertView.findViewById(R.id.txt_msg_recv_time);
			holder.selectFlag = (CheckBox)convertView.findViewById(R.id.select_flag);
			holder.selectFlagContainer = convertView.findViewById(R.id.select_flag_container);
			convertView.setTag(holder);
		} else {
			holder = (MsgViewHolder)convertView.getTag();
		}
		if (selectMode) {
			holder.selectFlagContainer.setVisibility(View.VISIBLE);
			// Selection is matched by message id, so it survives new pages being appended.
			holder.selectFlag.setChecked(selectedIds.contains(messages.get(pos).getId()));
		} else {
			holder.selectFlagContainer.setVisibility(View.GONE);
		}
		Msg msg = messages.get(pos);
		// 设备故障类型
		if ("levelFault".equals(msg.getLevel())) {
			holder.title.setText(msg.getDescription().trim());
		} else {
			holder.title.setText(msg.getTitle().trim());
		}
		// 营销类型是文本，跳转类型
		if ("levelOfficialNormal".equals(msg.getLevel()) || "levelOfficialUrl".equals(msg.getLevel())) {
			String text = msg.getDescription();
			// 公告或活动中有些没有Description(简述)项，显示content项
			if (TextUtils.isEmpty(text)) {
				text = msg.getContent();
			}
			holder.content.setText(text.trim());
		} else {
			holder.content.setText(msg.getContent().trim());
		}
		
		String time = "";
		// A value containing "T" is shown with the T replaced by a space. Anything else must parse
		// as epoch milliseconds, or Long.parseLong throws NumberFormatException.
		if (msg.getRecvTime() != null) {
			if (msg.getRecvTime().contains("T")) {
				time = msg.getRecvTime().replace("T", " ");
			} else {
				time = formatRecvTime(Long.parseLong(msg.getRecvTime()));
			}
		}
		holder.recvTime.setText(time);
		
		// isRead "0" marks an unread message: it gets the light title colour and the "on" icon
		// variant.
		boolean isNew = "0".equals(msg.getIsRead());
		if (isNew) {
			holder.title.setTextColor(context.getResources().getColor(R.color.tip_text_light));
		} else {
			holder.title.setTextColor(context.getResources().getColor(R.color.tip_text_dark));
		}
		
		// Device messages with level levelNotify or "5" use the notify icon, "6" uses the alarm
		// icon and levelFault uses the fault icon. Any other type or level leaves the icon
		// untouched, so a recycled row keeps its previous icon.
		if ("typeDevice".equals(msg.getType()) && msg.getLevel() != null) {
			String level = msg.getLevel();
			if ("levelNotify".equals(level) || "5".equals(level)) {
				if (isNew) {
					holder.icon.setImageResource(R.drawable.msg_notify_on);
				} else {
					holder.icon.setImageResource(R.drawable.msg_notify_off);
				}
			} else if ("6".equals(level)) {
				if (isNew) {
					holder.icon.setImageResource(R.drawable.msg_alarm_on);
				} else {
					holder.icon.setImageResource(R.drawable.msg_alarm_off);
				}
			} else if("levelFault".equals(level)) {
				if (isNew) {
					holder.icon.setImageResource(R.drawable.msg_fault_on);
				} else {
					holder.icon.setImageResource(R.drawable.msg_fault_off);
				}
			}
		} else if ("typeOfficial".equals(msg.getType()) && msg.getLevel() != null) {
			String level = msg.getLevel();
			// Both branches set the same official icons, so every typeOfficial level looks alike.
			if ("levelOfficialReply".equals(level)) {
				if (isNew) {
					holder.icon.setImageResource(R.drawable.msg_official_on);
				} else {
					holder.icon.setImageResource(R.drawable.msg_official_off);
				}
			} else {
				if (isNew) {
					holder.icon.setImageResource(R.drawable.msg_official_on);
				} else {
					holder.icon.setImageResource(R.drawable.msg_official_off);
				}
			}
		}
		return convertView;
	}

}

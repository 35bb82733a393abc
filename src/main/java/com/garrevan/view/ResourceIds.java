package com.garrevan.view;

import com.garrevan.zhongkongranbao.R;

/**
 * 视图引擎用到的资源 id（指向应用的 R）；两种命名风格都有调用者
 */
public class ResourceIds {

	public static class string {
		public static final int tip_network_unavailable = R.string.tip_network_unavailable;
		public static final int tip_server_unconnect = R.string.tip_server_unconnect;
		public static final int virtual_device_no_opera = R.string.virtual_device_no_opera;
	}

	public static class StringRes extends string {
		public static final int data_loading = R.string.data_loading;
		public static final int leavemsg_none = R.string.leavemsg_none;
		public static final int msg_week = R.string.msg_week;
		public static final int msg_week1 = R.string.msg_week1;
		public static final int food_expires_time = R.string.food_expires_time;
		public static final int food_time = R.string.food_time;
	}

	public static class drawable {
		public static final int dialog_drawable = R.drawable.dialog_drawable;
		public static final int ic_delete_selector = R.drawable.ic_delete_selector;
	}

	public static class DrawableRes extends drawable {
		public static final int leavemsg_none = R.drawable.leavemsg_none;
		public static final int liuyan_n = R.drawable.liuyan_n;
		public static final int liuyan_y = R.drawable.liuyan_y;
		public static final int shoucang = R.drawable.shoucang;
		public static final int shoucang_n = R.drawable.shoucang_n;
	}

	public static class DrawableIds {
		public static final int progress = R.drawable.progress;
	}

	public static class LayoutRes {
		public static final int dialog_border = R.layout.dialog_border;
		public static final int list_item = R.layout.list_item;
		public static final int help_page = R.layout.help_page;
		public static final int history_page = R.layout.history_page;
		public static final int history_item = R.layout.history_item;
		public static final int page = R.layout.page;
		public static final int scene_detail = R.layout.scene_detail;
		public static final int scene_detail_child_item = R.layout.scene_detail_child_item;
		public static final int scene_detail_group_item = R.layout.scene_detail_group_item;
		public static final int food_scroll = R.layout.food_scroll;
		public static final int food_listview_item = R.layout.food_listview_item;
		public static final int leavemsg_fail_layout = R.layout.leavemsg_fail_layout;
		public static final int xlistview_item1 = R.layout.xlistview_item1;
	}

	public static class IdRes {
		public static final int page_frame_layout = R.id.page_frame_layout;
		public static final int page_help = R.id.page_help;
		public static final int help_content = R.id.help_content;
		public static final int btn_help_back = R.id.btn_help_back;
		public static final int text_help_back = R.id.text_help_back;
		public static final int history_layout = R.id.history_layout;
		public static final int history_content = R.id.history_content;
		public static final int btn_history_back = R.id.btn_history_back;
		public static final int text_history_back = R.id.text_history_back;
		public static final int hostory_item_title = R.id.hostory_item_title;
		public static final int hostory_item_time = R.id.hostory_item_time;
		public static final int mlist = R.id.mlist;
		public static final int detail_title = R.id.detail_title;
		public static final int detail_content = R.id.detail_content;
		public static final int fail_layout = R.id.fail_layout;
		public static final int loading_layout = R.id.loading_layout;
		public static final int re_load = R.id.re_load;
		public static final int no_device = R.id.no_device;
		public static final int line = R.id.line;
		public static final int clist_item_title = R.id.clist_item_title;
		public static final int clist_item_value = R.id.clist_item_value;
		public static final int plist_item_tv = R.id.plist_item_tv;
		public static final int food_image_view = R.id.food_image_view;
		public static final int food_list_view = R.id.food_list_view;
		public static final int food_listview_item_icon = R.id.food_listview_item_icon;
		public static final int food_listview_item_foodname = R.id.food_listview_item_foodname;
		public static final int food_listview_item_foodtime = R.id.food_listview_item_foodtime;
		public static final int xlistview = R.id.xlistview;
		public static final int bg = R.id.bg;
		public static final int rel_root = R.id.rel_root;
		public static final int iv_shoucang = R.id.iv_shoucang;
		public static final int tv_time = R.id.tv_time;
		public static final int tv_ttime = R.id.tv_ttime;
		public static final int recv_peo = R.id.recv_peo;
		public static final int rel_bg = R.id.rel_bg;
		public static final int read_yn = R.id.read_yn;
		public static final int card_bg = R.id.card_bg;
		public static final int iv_content = R.id.iv_content;
	}

	public static class StyleRes {
		public static final int all_dialog = R.style.all_dialog;
	}

	public static class ColorRes {
		public static final int half_transparent = R.color.half_transparent;
		public static final int ghub_text_color = R.color.ghub_text_color;
		public static final int ghub_text_selected = R.color.ghub_text_selected;
	}

	public static class ArrayRes {
		public static final int scene_name = R.array.scene_name;
		public static final int scene_tip = R.array.scene_tip;
	}

	public static class styleable {
		public static final int[] TextProgressBar = R.styleable.TextProgressBar;
		public static final int TextProgressBar_text = R.styleable.TextProgressBar_text;
		public static final int TextProgressBar_text_size = R.styleable.TextProgressBar_text_size;
		public static final int TextProgressBar_text_color = R.styleable.TextProgressBar_text_color;
		public static final int TextProgressBar_font = R.styleable.TextProgressBar_font;
	}
}

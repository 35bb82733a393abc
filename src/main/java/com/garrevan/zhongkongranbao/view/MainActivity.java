/*
 * Runs the app's main screen: a four-page pager with bottom indicator icons, a left drawer that
 * lists device groups, and a scene list that swaps with an empty view. The selected group is saved
 * under "curGroupId" in the "curGroup" preferences and pushed into HomeFragment, which gets the
 * group and its title. Server results and app events arrive as numbered Messages through a
 * BaseHandler that onCreate registers and onDestroy removes. handleMessage3 turns each message
 * into updates of the static sceneList, the group adapter and the home fragment. Group rename and
 * delete only send requests, and the screen changes when the matching result message arrives.
 * Startup asks for coarse location, runs ServiceHelper.init once it is granted, then asks for
 * phone state.
 */
package com.garrevan.zhongkongranbao.view;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.CloudDialog.DialogCallback;
import com.garrevan.base.core.CloudDialog.NormalDialog;
import com.garrevan.base.domain.Group;
import com.garrevan.base.manager.GroupManager;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.service.AppInitializer;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.lib.util.AppState;
import com.garrevan.lib.util.LoginSessionUtil;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.custom.IconTextView;
import com.garrevan.view.widget.CustomViewPager;
import com.garrevan.zhongkongranbao.R;
import com.garrevan.zhongkongranbao.helper.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements OnClickListener{

	/**
	 * Index of the selected pager page, 0 to 3, in the order of fragments. It is static, so it
	 * outlives a recreated activity, and message 1019 sets it back to 0.
	 */
	public static int currentTab = 0;
	
	private final String tag = MainActivity.class.getSimpleName();

	/**
	 * The insertion order here fixes the pager positions, and these must match the indices used
	 * for indicators and currentTab.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();

	private HomeFragment homeFragment;

	private MallFragment mallFragment;

	private FindFragment findFragment;

	private MeFragment meFragment;
	/**
	 * Stores "curGroupId". The value 0 is written whenever the drawer's first row is chosen or the
	 * selected group is deleted or logged out.
	 */
	private SharedPreferences preferences;

	/**
	 * Holds four icons in tab order. resetIndicatorIcons and onClick index 0 to 3 directly, so
	 * initIndicators must have filled it first.
	 */
	private List<IconTextView> indicators = new ArrayList<IconTextView>();

	private CustomViewPager viewPager;

	private FragmentPagerAdapter pagerAdapter;
	private GroupListAdapter groupAdapter;
	private DrawerLayout drawerLayout;
	private ListView groupListView;
	private View leftMenu;
	/**
	 * Set only when this screen sends a rename, so the 2043 handler shows the success toast just
	 * for that rename and then clears the flag.
	 */
	private boolean isEditingGroup;
	private RelativeLayout noGroupLayout;

	/**
	 * Static scene cache shared across instances. null means not loaded or cleared by logout, and
	 * onCreate reuses a non-null list instead of asking the server again.
	 */
	public static JSONArray sceneList;

	private SmartSceneAdapter sceneAdapter;
	private ListView sceneListView;
	private View noSceneView;

	/**
	 * True from requestSceneList until message 2023, 2024, 2026 or 2028 arrives. While it is true,
	 * checkSceneList leaves a null list's views alone instead of showing the empty view.
	 */
	private boolean sceneLoading = false;
	private Resources resources;

	/**
	 * Long press on a group row opens a menu from R.array.group_menu. Item 0 renames, item 1 edits
	 * the group's devices and item 2 deletes. Row 0 is consumed without a menu. The final position
	 * is captured so the nested dialogs act on the pressed row.
	 */
	private OnItemLongClickListener groupLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			if(position == 0)
				return true;
			final CloudDialog con = DialogUtil.createDialog(MainActivity.this, 3);
			con.setTitle(((GroupListAdapter.GroupViewHolder) view.getTag()).nameView.getText().toString());
			con.setListviewAdapter(getResources().getStringArray(R.array.group_menu));
			con.getListView().setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
					switch (pos) {
					case 0: {
						// Dialog type 6 is cast to NormalDialog for its edit field. Names are
						// limited to 8 characters and kept to a single line.
						final NormalDialog dialog = (NormalDialog) DialogUtil.createDialog(MainActivity.this,
								6);
						dialog.setTitle(getString(R.string.edit_group_name));
						dialog.getEdit().setText(groupAdapter.getGroup(position).getName());
						dialog.getEdit().setSingleLine(true);
						dialog.getEdit().setFilters(new InputFilter[] { new LengthFilter(8) });
						Util.checkEditText(dialog.getEdit(), 0);
						Util.setCursorPosition(dialog.getEdit());
						// Keeps the dialog open on the positive button so a failed check can toast
						// and let the user retry. It is dismissed only after the request is sent.
						dialog.setClickPositiveButtonDismiss(false);
						dialog.setPositiveButton("", new DialogCallback() {
							@Override
							public void perform() {
								if (NetworkUtil.isNetworkAvailable(MainActivity.this)) {
									if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
										String name = dialog.getEdit().getText().toString();
										// Rejects empty and blank input; for example "   " trims
										// to "" and shows the name_no_empty toast.
										if (!TextUtils.isEmpty(name) && !"".equals(name.trim())) {
											// Set before the request so the 2043 result finds it
											// already true.
											isEditingGroup = true;
											RequestSender.requestGroupRename(groupAdapter.getGroup(position).getGroupId(), name);
											dialog.dismiss();
										} else {
											Util.showToast(R.string.name_no_empty);
										}

									} else {
										Util.showToast(R.string.tip_server_unconnect);
									}
								} else {
									Util.showToast(R.string.tip_network_unavailable);
	
								}
							}
						});
						dialog.show();
						break;
					}
					// Opens device selection in edit mode (isAddGroup false) for this group and
					// selects it on the home page at once. Unlike a plain click, this path does
					// not write curGroupId.
					case 1: {
						final Intent intent = new Intent(MainActivity.this, SelectDeviceActivity.class);
						final int groupId = groupAdapter.getGroup(position).getGroupId();
						intent.putExtra("isAddGroup", false);
						intent.putExtra("groupId", groupId);
						startActivity(intent);
						homeFragment.setGroup(groupAdapter.getGroup(position), true);
						homeFragment.updateTitle(groupAdapter.getGroup(position).getName());
						groupAdapter.setSelectedGroupId(groupId);
						groupAdapter.notifyDataSetChanged();
						break;
					}
					// Only confirms and sends the delete request. The list, the selection and the
					// toast are updated in the 2045 handler.
					case 2: {
						CloudDialog dialog = DialogUtil.createDialog(MainActivity.this, 1);
						dialog.setTitle(getString(R.string.delete_group));
						dialog.setContent(getString(R.string.confirm_delete, groupAdapter.getGroup(position).getName()));
						dialog.setPositiveButton("", new DialogCallback() {

							@Override
							public void perform() {
								if (NetworkUtil.isNetworkAvailable(MainActivity.this)) {
									if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
										RequestSender.requestGroupDelete(groupAdapter.getGroup(position).getGroupId());
									} else {
										Util.showToast(R.string.tip_server_unconnect);
									}
								} else {
									Util.showToast(R.string.tip_network_unavailable);
								}

							}
						});
						dialog.show();
						break;
					}

					default:
						break;
					}
					// Runs for every menu choice, so the menu closes while any dialog it opened
					// stays up.
					con.dismiss();

				}
			});

			con.show();
			return true;
		}
	};

	/**
	 * Row 0 clears the group filter and stores id 0. Any other row selects and stores that group's
	 * id. The adapter refresh and drawer close run even when homeFragment is null.
	 */
	private OnItemClickListener groupClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (homeFragment != null) {
				if (position == 0) {
					homeFragment.setGroup(null, true);
					homeFragment.updateTitle(getString(R.string.title_wjl));
					preferences.edit().putInt("curGroupId", 0).apply();
					groupAdapter.setSelectedGroupId(0);
				} else {
					homeFragment.setGroup(groupAdapter.getGroup(position), true);
					homeFragment.updateTitle(groupAdapter.getGroup(position).getName());
					preferences.edit().putInt("curGroupId", groupAdapter.getGroup(position).getGroupId()).apply();
					groupAdapter.setSelectedGroupId(groupAdapter.getGroup(position).getGroupId());
				}
			}
			groupAdapter.notifyDataSetChanged();
			drawerLayout.closeDrawer(Gravity.LEFT);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onSaveInstanceState sets "reInit". When the activity is rebuilt from saved state,
		// app-wide services are initialised again before any view is made, and a failure ends the
		// process.
		if (savedInstanceState != null && savedInstanceState.getBoolean("reInit", false)) {
			Log.d(tag, "onCreate reInit");
			if (!AppInitializer.initialize(AppConfig.APP_ID, Constant.CURRENT_CATALOG_ID)) {
				Util.showLongToast(this, "应用程序初始化失败！");
				Log.e(tag, "应用程序初始化失败！");
				System.exit(0);
			}
			DeviceViewManager.initScreenParams(this);
		}
		
		// Global.context is pointed at this activity here and in onResume, and set back to the
		// application context in onDestroy.
		setContentView(R.layout.activity_main);

		Global.context = this;
		Global.notSupportMultiLan = true;
		preferences = getSharedPreferences("curGroup", 0);
		viewPager = (CustomViewPager) findViewById(R.id.id_viewpager);
		groupListView = (ListView) findViewById(R.id.group_list);
		noGroupLayout = (RelativeLayout) findViewById(R.id.no_group_layout);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftMenu = findViewById(R.id.left_menu);
		sceneListView = (ListView) findViewById(R.id.scene_list);
		noSceneView = findViewById(R.id.no_scene_layout);
		// Must come before setAdapter, because it creates pagerAdapter. It must also come before
		// refreshCurrentGroup, which uses homeFragment.
		initFragments();
		viewPager.setAdapter(pagerAdapter);
		// Paired with removeSelf in onDestroy.
		handler.addSelf(handler);
		resources = getResources();
		// A logged-in user gets the cached scenes if there are any. Otherwise scenes are requested
		// only when the server session is live, and the list arrives later as message 2023.
		if (UserSession.isLoggedIn()) {
			if(sceneList != null) {
				sceneAdapter = new SmartSceneAdapter(this, sceneList);
				sceneListView.setAdapter(sceneAdapter);
			}else {
				if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
					requestSceneList();
				}
			}
		}
		checkSceneList(sceneList);
		updateEmptyView();
		// The adapter must exist before refreshCurrentGroup, which calls setSelectedGroupId on it.
		// false uses setTitle rather than updateTitle during creation.
		groupAdapter = new GroupListAdapter(this, GroupManager.instance().getGroupList());
		refreshCurrentGroup(false);
		groupListView.setAdapter(groupAdapter);
		groupListView.setOnItemClickListener(groupClickListener);
		groupListView.setOnItemLongClickListener(groupLongClickListener);
		AppState.forceUpdate = false;
		// The flag is cleared first so the kick-out dialog shows only once per flag set.
		if (AppState.showTips) {
			AppState.showTips = false;
			if (AppState.getInstance().getClientType() != null)
				LoginSessionUtil.showKickOutDialog(AppState.getInstance().getClientType(), this, AppState.serverUrl);
		}
		if (SplashActivity.exitOnError) {
			startActivity(new Intent(this, LoginActivity.class));
			SplashActivity.exitOnError = false;
		}
		
		// 权限申请与初始化
		if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			startPostPermissionInit();
			if (!PermissionUtil.checkPermission(this, Manifest.permission.READ_PHONE_STATE)) {
				PermissionUtil.requestPermission(this, Manifest.permission.READ_PHONE_STATE);
			}
		} else {
			PermissionUtil.requestAccessCoarseLocationPermission(this);
		}
		
	}

	/**
	 * Always returns true, so every message counts as handled. The work is done in handleMessage3.
	 */
	private Handler.Callback callback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			handleMessage3(msg);
			return true;
		}
	};

	private BaseHandler handler = new BaseHandler(callback);

	private void handleMessage3(Message msg) {
		switch (msg.what) {
		// Clears the scenes, the group list and the saved selection. refreshCurrentGroup then
		// looks up id 0 and, finding no group, shows the default title.
		case 1001: // 注销
		case 1021:
			sceneList = null;
			checkSceneList(sceneList);
			homeFragment.setGroup(null, true);
			preferences.edit().putInt("curGroupId", 0).apply();
			GroupManager.instance().clear();
			refreshCurrentGroup(true);
			updateEmptyView();
			groupAdapter.setGroups(GroupManager.instance().getGroupList());
			break;
		// Skipped when the login screen is current. Otherwise it clears the stored password,
		// disconnects and drops devices, opens login, then sends 1001 so this handler also runs
		// the logout cleanup.
		case 1009:
			if (!(Global.context instanceof LoginActivity)) {
				UserSession.updatePassword("");
				CloudWindowApp.cloudServiceClient.disconnect();
				DeviceManager.getInstance().clearDevices();
				startActivity(new Intent(this, LoginActivity.class));
				BaseHandler.sendMsg(1001, msg);
			}
			break;
		// Reloads scenes and groups. refreshCurrentGroup restores the saved selection if that
		// group still exists.
		case 2003:
			requestSceneList();
			refreshCurrentGroup(true);
			updateEmptyView();
			groupAdapter.setGroups(GroupManager.instance().getGroupList());
			break;
		// msg.obj is a group id that must resolve to an existing group. That group becomes the
		// saved and shown selection.
		case 2041:
			Group newGroup= GroupManager.instance().getGroupById((int)msg.obj);
			updateEmptyView();
			preferences.edit().putInt("curGroupId", newGroup.getGroupId()).apply();
			groupAdapter.setSelectedGroupId(newGroup.getGroupId());
			groupAdapter.setGroups(GroupManager.instance().getGroupList());
			homeFragment.setGroup(newGroup,true);
			homeFragment.updateTitle(newGroup.getName());
			break;
		// These codes carry a ready-made message string in msg.obj.
		case 2042:
		case 2044:
		case 2046:
			Util.showToast((String) msg.obj);
			break;
		// msg.obj is the renamed group's id. The home title changes only if that group is the
		// selected one.
		case 2043:
			Group g = GroupManager.instance().getGroupById((int)msg.obj);
			if(g != null && g.getGroupId() == groupAdapter.getSelectedGroupId()) {
				homeFragment.updateTitle(g.getName());
			}
			groupAdapter.setGroups(GroupManager.instance().getGroupList());
			if(isEditingGroup) {
				Util.showToast(this, R.string.tip_edit_group_success);
				isEditingGroup = false;
			}
			
			break;
		// If the deleted id was selected, the selection falls back to 0. For example, with 7
		// selected and obj 7, curGroupId becomes 0 and home shows the default title.
		case 2045:
			if((int)msg.obj == groupAdapter.getSelectedGroupId()) {
				preferences.edit().putInt("curGroupId", 0).apply();
				refreshCurrentGroup(true);
			}
			updateEmptyView();
			groupAdapter.setGroups(GroupManager.instance().getGroupList());
			Util.showToast(this, R.string.tip_delete_group_success);
			break;
		// Icons are reset before currentTab changes, and nothing happens if home is already shown.
		case 1019:
			if (currentTab != 0) {
				resetIndicatorIcons();
				currentTab = 0;
				showHomeTab();
			}
			break;
		case 2021:
			requestSceneList();
			break;
		// Ends loading so checkSceneList can show the empty view for a null list. The result text
		// is toasted when present.
		case 2024:
		case 2026:
		case 2028:
			sceneLoading = false;
			String resDesc = (String)msg.obj;
			if(resDesc != null) {
				Util.showToast(resDesc);
			}
			
			checkSceneList(sceneList);
			
			break;
		case 2029:
			requestSceneList();
			
			break;
		// Patches one cached scene in place. msg.obj holds "pos" and the new values. enable is
		// always written, and optInt gives 0 when it is absent. fromData, toData and name are
		// written only when present, so {"pos":2,"enable":1} changes only enable at index 2.
		// Nothing happens until an adapter exists.
		case 2027:
			JSONObject json00 = (JSONObject)msg.obj;
			if (json00 != null) {
				try {
					if(sceneAdapter != null) {
						
						int pos = json00.getInt("pos");
						JSONObject json = json00;
						int enable = json.optInt("enable");
						JSONArray from = json.optJSONArray("fromData");
						JSONArray to = json.optJSONArray("toData");
						String name1 = json.optString("name");
						
						JSONObject sce = sceneList.getJSONObject(pos);
						sce.put("enable", enable);
						if(from != null) {
							sce.put("fromData", from);
						}
						if(to != null) {
							sce.put("toData", to);
						}
						if(!TextUtils.isEmpty(name1)) {
							sce.put("name", name1);
						}
						sceneAdapter.notifyDataSetChanged();
					}
				}catch(JSONException e) {
					Log.e(tag, "修改智能场景后，刷新界面出错");
					e.printStackTrace();
				}
			}
			break;
		// msg.obj is the removed scene's index. removeJsonArrayItem returns a new array, which
		// replaces the static list and is handed to the adapter.
		case 2025:
			Integer json0 = (Integer)msg.obj;
			if (json0 != null) {
				try {
					int pos = json0;
					sceneList = Util.removeJsonArrayItem(sceneList, pos); 
					if(sceneAdapter != null){
						sceneAdapter.setScenes(sceneList);
					}
					checkSceneList(sceneList);
				}catch(JSONException e) {
					Log.e(tag, "删除智能场景后，刷新界面出错");
					e.printStackTrace();
				}
			}
			break;
		// Loading ends even when obj is null, but then the views are left unchanged. A reply
		// without "data" becomes an empty array, which shows the empty view.
		case 2023:
			sceneLoading = false;
			if (msg.obj == null) {
				return;
			}
			JSONObject json = (JSONObject) msg.obj;
			try {
				sceneList = json.getJSONArray("data");
			} catch (JSONException e) {
				Log.e(tag, "服务器联动规则列表数据异常" + e.getMessage());
				sceneList = new JSONArray();
			}
			if (sceneAdapter == null) {
				sceneAdapter = new SmartSceneAdapter(this, sceneList);
				sceneListView.setAdapter(sceneAdapter);
				checkSceneList(sceneList);
			}else {
				sceneAdapter.setScenes(sceneList);
				checkSceneList(sceneList);
			}
			break;
		// Switches to the home page and rebuilds the scene adapter from the cached list so rows
		// are drawn again after device changes.
		case 3003:
		case 3014:
			Log.i(tag, "设备列表有变动，刷新智能场景列表...");
			showHomeTab();
			if (sceneList != null) {
				sceneAdapter = new SmartSceneAdapter(this, sceneList);
				sceneListView.setAdapter(sceneAdapter);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * null while loading leaves the views as they are. null otherwise shows the empty view. A list
	 * shows itself when it has at least one entry and shows the empty view when it has none.
	 */
	private void checkSceneList(JSONArray sceneList2) {
		if (sceneList2 == null) {
			if (sceneLoading) {
				return;
			}
			CloudWindowApp.cloudServiceClient.isServerLoggedIn();
			sceneListView.setVisibility(View.GONE);
			noSceneView.setVisibility(View.VISIBLE);
			return;
		}
		sceneList2.length();
		sceneListView.setVisibility(sceneList2.length() > 0 ? View.VISIBLE : View.GONE);
		noSceneView.setVisibility(sceneList2.length() > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reads the saved id; when no group has it, the adapter selection is reset to 0 but the saved
	 * value is kept. isRefreshHome picks updateTitle over setTitle, and onCreate passes false. The
	 * found group, possibly null, is passed on to setGroup.
	 */
	private void refreshCurrentGroup(boolean isRefreshHome) {
		Group g = GroupManager.instance().getGroupById(preferences.getInt("curGroupId", 0));
		if (g == null) {
			groupAdapter.setSelectedGroupId(0);
			if(isRefreshHome) {
				homeFragment.updateTitle(getString(R.string.title_wjl));
			}else {
				homeFragment.setTitle(getString(R.string.title_wjl));
			}
		} else {
			groupAdapter.setSelectedGroupId(preferences.getInt("curGroupId", 0));
			
			if(isRefreshHome) {
				homeFragment.updateTitle(g.getName());
			}else {
				homeFragment.setTitle(g.getName());
			}
		}
		homeFragment.setGroup(g,isRefreshHome);
	}

	private void updateEmptyView() {
		// 如果分组列表为空则显示空的view
		if (GroupManager.instance().getGroupList().size() == 0) {
			noGroupLayout.setVisibility(View.VISIBLE);
			groupListView.setVisibility(View.GONE);
		} else {
			noGroupLayout.setVisibility(View.GONE);
			groupListView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Besides selecting page 0, this unlocks the drawer that onClick locks for the other tabs.
	 */
	private void showHomeTab() {
		resetIndicatorIcons();
		indicators.get(0).setIconAlpha(1.0f);
		indicators.get(0).setIcon(R.drawable.ic_menu_home_selected);
		viewPager.setCurrentItem(0, false);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * The flag is set before the request so a result that arrives quickly still finds it true.
	 */
	private void requestSceneList(){
		sceneLoading = true;
		RequestSender.requestRules();
	}

	private void initFragments() {

		homeFragment = new HomeFragment();
		mallFragment = new MallFragment();
		findFragment = new FindFragment();
		meFragment = new MeFragment();

		fragments.add(homeFragment);
		fragments.add(mallFragment);
		fragments.add(findFragment);
		fragments.add(meFragment);
		// Returns the same four instances every time, so pages keep the fields held here.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int arg0) {
				return fragments.get(arg0);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}
		};

		initIndicators();
	}

	private void initIndicators() {
		IconTextView homeIcon = (IconTextView) findViewById(R.id.indicator_home);
		IconTextView mallIcon = (IconTextView) findViewById(R.id.indicator_mall);
		IconTextView findIcon = (IconTextView) findViewById(R.id.indicator_find);
		IconTextView meIcon = (IconTextView) findViewById(R.id.indicator_me);

		indicators.add(homeIcon);
		indicators.add(mallIcon);
		indicators.add(findIcon);
		indicators.add(meIcon);
		homeIcon.setOnClickListener(this);
		mallIcon.setOnClickListener(this);
		findIcon.setOnClickListener(this);
		meIcon.setOnClickListener(this);
		// 默认选中第一个
		homeIcon.setIconAlpha(1.0f);
		homeIcon.setIcon(R.drawable.ic_menu_home_selected);
	}

	/**
	 * Sets every icon to alpha 0 with its unselected bitmap, decoded from resources on each call.
	 */
	private void resetIndicatorIcons() {
		// 重置位图 透明度
		for (int i = 0; i < indicators.size(); i++) {
			indicators.get(i).setIconAlpha(0.0f);
		}
		indicators.get(0).setIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_menu_home));
		indicators.get(1).setIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_menu_mall));
		indicators.get(2).setIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_menu_find));
		indicators.get(3).setIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_menu_me));
	}
	/**
	 * 权限许可后要做的初始化
	 */
	private void startPostPermissionInit() {
		ServiceHelper.init(this);
	}

	/**
	 * A logged-in user goes to group creation and anyone else goes to login. The drawer closes
	 * either way.
	 */
	public void addGroup(View v) {
		if (UserSession.isLoggedIn()) {

			Intent addGroupIntent = new Intent(this, EditGroupNameActivity.class);
			startActivity(addGroupIntent);
		} else {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
		}
		drawerLayout.closeDrawer(Gravity.LEFT);

	}

	public void openLeftDrawer() {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	public void openRightDrawer() {
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	/**
	 * Icons are reset first, then the tapped tab is highlighted. Home returns early so the drawer
	 * stays unlocked, and an unknown id returns with every icon reset. Tapping the mall tab while
	 * it is current also sends 9019.
	 */
	@Override
	public void onClick(View v) {
		resetIndicatorIcons();
		switch (v.getId()) {
		case R.id.indicator_home:
			currentTab = 0;
			showHomeTab();
			return;
		case R.id.indicator_mall:
			if (currentTab == 1) {
				BaseHandler.sendMsg(9019);
			}
			currentTab = 1;
			indicators.get(1).setIconAlpha(1.0f);
			indicators.get(1).setIcon(R.drawable.ic_menu_mall_selected);
			viewPager.setCurrentItem(1, false);
			break;
		case R.id.indicator_find:
			currentTab = 2;
			indicators.get(2).setIconAlpha(1.0f);
			indicators.get(2).setIcon(R.drawable.ic_menu_find_sclected);
			viewPager.setCurrentItem(2, false);
			break;
		case R.id.indicator_me:
			currentTab = 3;
			indicators.get(3).setIconAlpha(1.0f);
			indicators.get(3).setIcon(R.drawable.ic_menu_me_selected);
			viewPager.setCurrentItem(3, false);
			break;

		default:
			return;
		}
		// 锁定侧滑菜单
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DeviceViewManager.clearAllViews();
		handler.removeSelf(handler);
		Global.galanzSession = "";
		Global.context = getApplicationContext();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the left drawer if it is open. Otherwise it unbinds the cloud service and
		// finishes the activity. Either way the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (drawerLayout.isDrawerOpen(leftMenu)) {
				drawerLayout.closeDrawer(leftMenu);
			} else {
				CloudWindowApp.cloudServiceClient.unbindCloudService();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode){
		// An empty result array is ignored. Phone state is requested whether location was granted
		// or denied, and only a grant sends 10037 and runs the post-permission init.
		case 4:
			if (grantResults != null && grantResults.length != 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i(tag, "获取到读取位置信息权限");
					BaseHandler.sendMsg(10037);
					startPostPermissionInit();
					if (!PermissionUtil.checkPermission(this, Manifest.permission.READ_PHONE_STATE)) {
						PermissionUtil.requestPermission(this, Manifest.permission.READ_PHONE_STATE);
					}
				}else{
					if (!PermissionUtil.checkPermission(this, Manifest.permission.READ_PHONE_STATE)) {
						PermissionUtil.requestPermission(this, Manifest.permission.READ_PHONE_STATE);
					}
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Global.context = this;
		if (ProductCatalog.getInstance().getCatalogId() == null)
			ProductCatalog.getInstance().setCatalogId(Constant.CURRENT_CATALOG_ID);
		CloudWindowApp.appInForeground = false;
		CloudWindowApp.cloudServiceClient.startSession();
		if (CloudWindowApp.statusQueryPending) {
			DeviceManager.getInstance().requestOnlineDevicesStatus();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(tag, "onSaveInstanceState");
		// Read back in onCreate to run app initialisation again.
		outState.putBoolean("reInit", true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!Util.isRunningForeground(this)) {
			CloudWindowApp.appInForeground = false;
			CloudWindowApp.cloudServiceClient.resumeRemote();
		}
	}
}

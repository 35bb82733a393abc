/*
 * Lists the scenes held in MainActivity.sceneList and lets the user open, delete, add or reload
 * them. Reloads are requested by posting message 2029 through BaseHandler. The results come back
 * to handleMessage, which refreshes the adapter and calls updateViews to switch between the list,
 * the empty view and the failure or retry panel. A tap, or the edit choice after a long press,
 * opens SmartSceneAddActivity only when canEdit finds both devices. The delete choice confirms and
 * then sends requestRuleDelete with the long-pressed position.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.os.Message;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.LoadingAnimator;
import com.garrevan.zhongkongranbao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartSceneListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private View smartAddBtn;
	private ListView sceneListView;
	private View backBtn;
	private SwipeRefreshLayout pullRefresh;
	private SmartSceneAdapter sceneAdapter;
	private View noSceneLayout;
	private View loadingFail;
	private View loadingProgress;
	private View exceptionLayout;
	private View addSceneBtn;
	/**
	 * True from a tap on the failure panel until the next load result, so that updateViews shows
	 * progress instead of the failure view.
	 */
	private boolean retrying = false;
	/**
	 * Stored because the delete confirmation callback runs later; it always holds the last
	 * long-pressed row.
	 */
	private int selectedPosition;

	@Override
	protected void findViewById() {
		backBtn = findViewById(R.id.back);
		sceneListView = (ListView)findViewById(R.id.smart_scene_list);
		pullRefresh = (SwipeRefreshLayout)findViewById(R.id.pull_refresh);
		noSceneLayout = findViewById(R.id.no_smart_scene);
		loadingFail = findViewById(R.id.loading_fail);
		loadingProgress = findViewById(R.id.loading_progress);
		exceptionLayout = findViewById(R.id.exception_layout);
		smartAddBtn = findViewById(R.id.smart_add);
		addSceneBtn = findViewById(R.id.btn_smart_add);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_scene_list);
	}

	@Override
	protected void processLogic() throws Exception {
		pullRefresh.setColorSchemeResources(R.color.relation_icon);
		// Without a list, no adapter exists yet; handleMessage creates it on the first 2023.
		if (MainActivity.sceneList != null) {
			sceneAdapter = new SmartSceneAdapter(SmartSceneListActivity.this, MainActivity.sceneList);
			sceneListView.setAdapter(sceneAdapter);
		}
		updateViews(MainActivity.sceneList);
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(this);
		smartAddBtn.setOnClickListener(this);
		addSceneBtn.setOnClickListener(this);
		loadingFail.setOnClickListener(this);
		pullRefresh.setOnRefreshListener(SmartSceneListActivity.this);
		sceneListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				try {
					selectedPosition = position;
					final String[] textList = {getString(R.string.edit_scene),
							getString(R.string.del_smart_scene)};
					// The scene is taken from the shared list at long-press time and captured by
					// the choice listener.
					final JSONObject scene = MainActivity.sceneList.getJSONObject(position);
					dialog = DialogUtil.createDialog(SmartSceneListActivity.this, 3);
					dialog.setTitle(scene.getString("name"));
					dialog.setListviewAdapter(textList);
					dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int index,
								long id) {
							switch (index) {
								case 0:
									// Indices follow textList: 0 is edit and 1 is delete.
									openEditor(position, scene);
									break;
									
								case 1:
									try {
										confirmDelete(scene.getString("name"), scene.getString("id"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									break;
	
								default:
									break;
							}
							// Dismissed after every choice, even delete, which opens its own
							// dialog.
							dialog.dismiss();
						}
					});
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		
		sceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					JSONObject scene = MainActivity.sceneList.getJSONObject(position);
					openEditor(position, scene);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void openEditor(int position, JSONObject scene) {
		if (!canEdit(scene)) {
			Util.showToast(SmartSceneListActivity.this, R.string.tip_smart_scene_cannot_edit);
			return;
		}
		Intent intent = new Intent(SmartSceneListActivity.this, SmartSceneAddActivity.class);
		intent.putExtra("scene_item", scene.toString());
		intent.putExtra("scene_item_pos", position);
		startActivity(intent);
	}
	
	private void confirmDelete(String sceneName, final String id) {
		// This local dialog shadows the inherited field, so the field keeps the long-press menu.
		CloudDialog dialog = DialogUtil.createDialog(SmartSceneListActivity.this, 1);
		dialog.setTitle(R.string.del_smart_scene);
		dialog.setContent(String.format(getString(R.string.del_smart_scene_confirm), sceneName));
		dialog.show();
		dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {

			@Override
			public void perform() {
				// Uses the field rather than a captured position.
				RequestSender.requestRuleDelete(id, selectedPosition);
			}
		});
	}
	
	/**
	 * A null list shows the exception panel with a spinner or failure view; an empty list shows
	 * the no-scene view and hides the add button; otherwise the list is shown and the exception
	 * panel hidden.
	 */
	private void updateViews(JSONArray sceneList) {
		// Stopped first so the animation runs again only in the retry case.
		LoadingAnimator.stopLoading(loadingProgress);
		View v;
		if (sceneList == null) {
			exceptionLayout.setVisibility(View.VISIBLE);
    		pullRefresh.setVisibility(View.GONE);
    		if (retrying) {
    			LoadingAnimator.startLoading(loadingProgress);
				loadingProgress.setVisibility(View.VISIBLE);
				loadingFail.setVisibility(View.GONE);
    		} else {
    			loadingProgress.setVisibility(View.GONE);
				loadingFail.setVisibility(View.VISIBLE);
    		}
    		v = noSceneLayout;
		} else {
			int sceneNum = sceneList.length();
			if (sceneNum <= 0) {
				exceptionLayout.setVisibility(View.VISIBLE);
				pullRefresh.setVisibility(View.GONE);
				noSceneLayout.setVisibility(View.VISIBLE);
				loadingFail.setVisibility(View.GONE);
				smartAddBtn.setVisibility(View.GONE);
				// Returning early leaves smartAddBtn hidden.
				return;
			} else {
				pullRefresh.setVisibility(View.VISIBLE);
				v = exceptionLayout;
			}
		}
		v.setVisibility(View.GONE);
		smartAddBtn.setVisibility(View.VISIBLE);
	}
	
	// a scene can be edited only while both its condition and its action device are known
	private boolean canEdit(JSONObject scene) {
		boolean ret = true;
		try {
			JSONArray fromDataArray = scene.getJSONArray("fromData");
			// Only the first entry of each array is checked; a missing key or an empty array
			// throws and yields false.
			String fromDid = fromDataArray.getJSONObject(0).getString("did");
			Device device = DeviceManager.getInstance().findDevice(fromDid);
			if (device == null) {
				return false;
			}
			
			JSONArray toDataArray = scene.getJSONArray("toData");
			String toDid = toDataArray.getJSONObject(0).getString("did");
			device = DeviceManager.getInstance().findDevice(toDid);
			if (device == null) {
				return false;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} 
		return ret;
	}

	@Override
	public void onRefresh() {
		// Results arrive as 2023 on success, or 2024 or 2026 with an optional message.
		BaseHandler.sendMsg(2029);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.smart_add:
		case R.id.btn_smart_add:
			if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
				intent = new Intent(SmartSceneListActivity.this, SmartSceneAddActivity.class);
			} else if (CloudWindowApp.cloudServiceClient.isLoginConflict()) {
				Util.showToast(R.string.tip_connectting_server);
				// Returns so that no activity starts on a login conflict.
				return;
			} else {
				intent = new Intent(this, LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.loading_fail:
			// Set before updateViews so that a still-null list shows the spinner rather than the
			// failure view.
			retrying = true;
			BaseHandler.sendMsg(2029);
			updateViews(MainActivity.sceneList);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LoadingAnimator.stopLoading(loadingProgress);
	}

	@Override
	protected void handleMessage(Message msg) {
		String message = null;
		switch (msg.what) {
			// scene list loaded
			case 2023:
				retrying = false;
				pullRefresh.setRefreshing(false);
				if (MainActivity.sceneList != null) {
					if (sceneAdapter != null) {
						sceneAdapter.setScenes(MainActivity.sceneList);
						// Leaving the switch here still reaches updateViews below.
						break;
					}
					sceneAdapter = new SmartSceneAdapter(SmartSceneListActivity.this, MainActivity.sceneList);
					sceneListView.setAdapter(sceneAdapter);
				}
				break;
			
			case 2024:
			case 2026:
				retrying = false;
				pullRefresh.setRefreshing(false);
				// msg.obj is expected to be a String or null.
				message = (String) msg.obj;
				if (message != null) {
					Util.showToast(message);
				}
				break;
				
			case 2025:
			case 2027:
				// Refreshes the adapter from the shared list, which the request results have
				// already changed.
				if (sceneAdapter != null) {
					sceneAdapter.setScenes(MainActivity.sceneList);
				}
				break;
	
			default:
				// Returning skips updateViews for unrelated messages.
				return;
		}
		updateViews(MainActivity.sceneList);
	}
}

/*
 * Shows a paged guide for adding, re-pairing or resetting a device, then hands off to a binding
 * screen. processLogic reads the launch extras, requests guide data for the device model and sets
 * up a ViewPager whose adapter reads the guideViews list. handleMessage receives the guide
 * response, failure and image-ready messages and rebuilds or patches that list. Whether guideData
 * is null or set decides, in refreshViews, between the loading/failure panel and the pager. The
 * last page's button, or the bottom fallback button, calls startBindFlow, which picks the next
 * activity from configType and operType.
 */
package com.garrevan.zhongkongranbao.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.device.TreeNode;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.LoadingAnimator;
import com.garrevan.zhongkongranbao.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class AddGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener {
	private View backImg;
	private View viewPagerLayout;
	private TextView titleTxt;
	private TextView titleDeviceType;
	private View apModeBtn;
	private Button nextStepBtn;
	private Button bottomNextBtn;
	
	/**
	 * Launch mode from oper_type, default 1. Only 1 keeps the AP button; 2 gets the AP title; 3
	 * sends bindDevice rebind; 4 sends reset.
	 */
	private int operType;
	/**
	 * Read from the configType extra, default 1. It selects which response messages this screen
	 * acts on (2019/2020 for 1, 2091/2092 for 2), and whether binding goes to APBindDeviceActivity
	 * (2) or SmartBindStepTwo.
	 */
	private int configType;
	

	/** 出错或加载中的视图 */
	private View loadingFailView;
	private View loadingProgressView;
	private View exceptionLayout;
	private TextView updateWifiTipTxt;
	private TextView updateWifiTipTxt2;
	private ViewPager viewPager;//页卡内容 
	private ArrayList<View> guideViews;// Tab页面列表
	private ImageView descImage;
	private String deviceModelName;
	private String deviceModel;
	/** 引导信息数组，下标从0开始 */
	private JSONArray guideData = null;
	
	private String fallbackTitle=null;//出错或加载中的时候,标题栏的设备型号的兜底值
	/** 引导图文件名Map，key为下标,从0开始 */
	private Map<Integer, String> imageFileNames;
	/** 引导图地址列表 */
	private ArrayList<String> imageNames;
	
	private WifiUtil wifiUtil;
	private GuidePagerAdapter pagerAdapter;
	/**
	 * True from sending the catalog request until it succeeds or fails. refreshViews reads it only
	 * while guideData is null, to choose the spinner over the failure view.
	 */
	private boolean loadingGuide = false;
	
	private String deviceId;//重新配网或重置设备时传入的设备ID
	private boolean showErrorOnFail = false;//初始加载时不显示错误信息,作为入参传入
	/** ──────── 页面切换指示器 ──────── */
	private LinearLayout indicatorLayout;
	private ImageView[] indicatorImages;
	/**
	 * Index of the dot currently drawn as focused; updateIndicator needs it to unfocus the old
	 * dot.
	 */
	private int currentIndex;

	// 在最后一页滑动的计数
	int pageChangeCount = 0;
	/**
	 * Set after four scroll callbacks at the last position; onPageScrolled then stops counting
	 * until onResume clears it.
	 */
	boolean lastPageReached = false;

	/**
	 * Returns a new array sorted ascending by each object's index field, reading a missing index
	 * as 0. The sort is stable, so equal indexes keep their received order; indexes 3,1,2 come
	 * back as 1,2,3.
	 */
	private JSONArray sortByIndex(JSONArray array) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optJSONObject(i));
		}

		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				int v1 = o1.optInt("index");
				int v2 = o2.optInt("index");
				return Integer.compare(v1, v2); // 直接升序
			}
		});

		JSONArray result = new JSONArray();
		for (JSONObject obj : list) {
			result.put(obj);
		}

		return result;
	}

	/**
	 * Builds one dot per guide entry and tags each with its page index so onClick can tell dots
	 * from other views. Every dot after the first gets a 10 px left margin, and dot 0 is marked
	 * focused to match the pager's first page.
	 */
	private void showIndicators() {
		indicatorImages = new ImageView[guideData.length()];

		for (int i = 0; i < guideData.length(); i++) {
			indicatorImages[i] = new ImageView(this);
			LinearLayout.LayoutParams lp =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

			if (i != 0)
				lp.setMargins(10, 0, 0, 0);

			lp.gravity = Gravity.CENTER_VERTICAL;
			indicatorImages[i].setLayoutParams(lp);
			indicatorImages[i].setImageResource(R.drawable.page_indicator);
			indicatorImages[i].setOnClickListener(this);
			indicatorImages[i].setTag(i);

			indicatorLayout.addView(indicatorImages[i]);
		}

		currentIndex = 0;
		indicatorImages[currentIndex]
				.setImageResource(R.drawable.page_indicator_focused);

		indicatorLayout.setVisibility(View.VISIBLE);
	}

	private void showPage(int index) {
		// Ignores indexes outside the loaded guide, e.g. 5 when only 3 pages exist.
		if (index < 0 || index >= guideData.length()) return;
		viewPager.setCurrentItem(index);
	}
	/**
	 * Leaves guideData as it was, so if it is still null refreshViews shows the failure panel. The
	 * error text appears only when requestGuide was called with true, as on a retry tap, not on
	 * the first automatic load.
	 */
	private void onGuideRequestFailed(String info){
		//有相关信息输出
		Log.e(tag, "请求添加引导信息无响应." + info);
		loadingGuide = false;
		closeDialog();
		if(showErrorOnFail){
			showErrorMsg(info);
		}
		refreshViews();
	} 
	
	/**
	 * Replaces all page state from the response's data array: it clears the views, image lists and
	 * dots, sorts entries by index, then inflates one page per entry with its HTML description. A
	 * JSON error is logged and refreshViews still runs.
	 */
	private void onGuideLoaded(JSONObject obj){
		loadingGuide = false;
		closeDialog();
		try{
			guideData = obj.getJSONArray("data");
			guideViews.clear();
			imageNames.clear();
			imageFileNames.clear();
			indicatorLayout.removeAllViews();
			if(guideData.length()>1){
				guideData = sortByIndex(guideData);
			}
			for (int i = 0; i < guideData.length(); i++) {
				JSONObject info = guideData.getJSONObject(i);
				if (info != null) {
					View view = inflater.inflate(R.layout.add_guide_item,null);
					TextView text = (TextView) view.findViewById(R.id.desc_txt);
					text.setText(Html.fromHtml(info.getString("desc")));
					text.setMovementMethod(new ScrollingMovementMethod());
					String imageName = info.getString("image");
					imageNames.add(imageName);
					// The file name is the text after the last slash: a/b/c.png gives c.png, and a
					// name with no slash is used whole.
					String fileName = imageName.substring(imageName.lastIndexOf("/") + 1);
					if (FileUtil.sdcardFileExist("AddPic", fileName)) {
						// Pages whose image is already in AddPic are recorded by index, so
						// instantiateItem can show them at once.
						imageFileNames.put(i, fileName);
					} else {
						// Requested with the page index, so the image-ready message can place the
						// file on the right page.
						RequestSender.requestGuidePic(i, imageNames.get(i));
					}
					nextStepBtn = (Button)view.findViewById(R.id.next_step_btn);
					// Only the last page shows the in-page next button. Its click starts binding
					// there; on any other page it would advance one page.
					if(i<guideData.length()-1){
						nextStepBtn.setVisibility(View.GONE);
					}else{
						nextStepBtn.setVisibility(View.VISIBLE);
					}
					final int position = i;
					nextStepBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(position>= guideData.length()-1){
								startBindFlow();
							}else{
								viewPager.setCurrentItem(position+1);
							}
						}
					});
					guideViews.add(view);
				}
			}
			// Must follow filling guideViews, because the adapter holds this same list and reports
			// its size as the page count.
			pagerAdapter.notifyDataSetChanged();
			// 页面指示器
			if (guideViews.size() > 1) {
				showIndicators();
			} else {
				indicatorLayout.setVisibility(View.GONE);
			}
		}catch(JSONException e){
			Log.e(tag, "服务器返回信息格式不正确，解析设备引导信息失败");
			e.printStackTrace();
		}
		refreshViews();
	}

	/**
	 * Opens a new instance of this screen with oper_type 2 and configType 2. That instance hides
	 * the AP button, shows the AP title and binds through APBindDeviceActivity.
	 */
	private void openApModeGuide() {
		Intent intent = new Intent(this, AddGuideActivity.class);
		intent.putExtra("oper_type", 2);
		intent.putExtra("device_model_name", deviceModelName);
		intent.putExtra("device_model", deviceModel);
		intent.putExtra("configType", 2);
		startActivity(intent);
	}
	
	/**
	 * * 请求引导信息
	 */
	private void requestGuide(boolean showErrMsg) {
		// Stores the flag for onGuideRequestFailed. With no network it posts message 2020 instead
		// of requesting, so failure goes through handleMessage, which acts on 2020 only when
		// configType is 1.
		this.showErrorOnFail = showErrMsg;
		if (!NetworkUtil.isNetworkAvailable(this)){
			if(showErrMsg){
				Util.showToast(R.string.tip_network_unavailable);
			}
			BaseHandler.sendMsg(2020);
			return;
		}
		// Request type is 2 only for operType 2, and 1 for every other mode, including rebind and
		// reset.
		int oprType = operType==2?2:1;
		RequestSender.requestCatalogList(deviceModel,oprType);
		loadingGuide = true;
		
	}
	
	/**
	 * Moves focus between dots. Out-of-range or unchanged indexes return early, so repeated calls
	 * for the same page change nothing.
	 */
	private void updateIndicator(int toIndex) {
		if (toIndex < 0 || toIndex > guideData.length() - 1)
			return;

		if (currentIndex == toIndex) return;
		indicatorImages[toIndex].setImageResource(R.drawable.page_indicator_focused);
		indicatorImages[currentIndex].setImageResource(R.drawable.page_indicator);
		currentIndex = toIndex;
	}
	
	/**
	 * Checks network, then server login (skipped for operType 3), then Wi-Fi enabled, and shows a
	 * toast and stops at the first failure. configType 2 goes to APBindDeviceActivity with
	 * bindDevice set to bind whatever the operType. Otherwise SmartBindStepTwo gets bind, rebind
	 * or reset, plus deviceId for 3 and 4.
	 */
	private void startBindFlow(){
		if (!NetworkUtil.isNetworkAvailable(this)){
			Util.showToast(R.string.tip_network_unavailable);
			return;
		}
		
		if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn() && operType != 3) {
			Util.showToast(R.string.tip_server_unconnect);
			return;
		}
		if(!wifiUtil.isWifiEnable()){
			Util.showToast(this ,R.string.tip_wifi_not_open);
			return;
		}
		
		Intent intent = null;
		// deviceCode comes from this screen's own intent and is forwarded only when present.
		String deviceCode=getIntent().getStringExtra("deviceCode");
		if (configType == 2){
			intent = new Intent(this, APBindDeviceActivity.class);
			intent.putExtra("oper_type", operType);
			intent.putExtra("bindDevice", "bind");
			intent.putExtra("device_model", deviceModel);
			intent.putExtra("device_model_name", deviceModelName);
			if(deviceCode!=null){
				intent.putExtra("deviceCode", deviceCode);
			}
		} else{
			intent = new Intent(this, SmartBindStepTwo.class);
			intent.putExtra("oper_type", operType);
			intent.putExtra("configType", configType);
			if(operType == 3){
				intent.putExtra("bindDevice", "rebind");
				intent.putExtra("deviceId", deviceId);
			}else if(operType == 4){ //reset	
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("bindDevice", "reset");
				intent.putExtra("oper_type", 4);				
			}else {
				intent.putExtra("bindDevice", "bind");
			}
			intent.putExtra("device_model", deviceModel);
			intent.putExtra("device_model_name", deviceModelName);
			if(deviceCode!=null){
				intent.putExtra("deviceCode", deviceCode);
			}
		}
		
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 根据数据刷新视图
	 */
	private void refreshViews(){
		// Stops the spinner first; only the loading branch below restarts it.
		LoadingAnimator.stopLoading(loadingProgressView);
		if(fallbackTitle!=null&&TextUtils.isEmpty(deviceModelName)){
			titleDeviceType.setText(fallbackTitle);
		}
		// Null guideData plus loading shows the spinner. Null guideData without loading shows the
		// retry view and the bottom next button, so binding can go on without a guide. Non-null
		// guideData shows the pager.
		if(guideData==null){//正在加载或加载失败
			if(loadingGuide){
				LoadingAnimator.startLoadingWithImage(loadingProgressView,R.drawable.wjl_loading);
				loadingProgressView.setVisibility(View.VISIBLE);
				loadingFailView.setVisibility(View.GONE);
			}else{
				loadingProgressView.setVisibility(View.GONE);
				loadingFailView.setVisibility(View.VISIBLE);
				bottomNextBtn.setVisibility(View.VISIBLE);
			}
			exceptionLayout.setVisibility(View.VISIBLE);
			viewPagerLayout.setVisibility(View.GONE);
		}else{//加载成功
			exceptionLayout.setVisibility(View.GONE);
			viewPagerLayout.setVisibility(View.VISIBLE);
			bottomNextBtn.setVisibility(View.GONE);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	protected void handleMessage(Message msg) {
		JSONObject obj = null;
		// Responses for both config types arrive here. Each pair is acted on only when configType
		// matches.
		switch (msg.what) {
		case 2019:
			if (1 == configType){
				obj = (JSONObject) msg.obj;
				onGuideLoaded(obj);
			}
			break;
		case 2091:
			if (2 == configType){
				obj = (JSONObject) msg.obj;
				onGuideLoaded(obj);
			}
			break;
		case 2020:
			if (1 == configType){
				onGuideRequestFailed((String) msg.obj);
			}
			break;
		case 2092:
			if (2 == configType) {
				onGuideRequestFailed((String) msg.obj);
			}
			break;
		case 9017:
			// Closes only a reset screen (operType 4) whose deviceId equals the message's device
			// and whose official id is reset or unbind. A non-string payload or unknown message id
			// is ignored.
			Msg notice = msg.obj instanceof String ? DataUtil.getMsgWithId((String) msg.obj) : null;
			if (notice == null || (!"reset".equals(notice.getOfficialId()) && !"unbind".equals(notice.getOfficialId()))
					|| deviceId == null || operType != 4
					|| !deviceId.equals(notice.getDeviceId())) {
				break;
			}
			finish();
			break;
		// These codes close the screen unconditionally.
		case 3014:
		case 3022:
		case 9027:
			finish();
			break;
		// Image-ready message. It records the file for the given page index and swaps the wait bar
		// for the image. If the file cannot be decoded, it posts 9008 and deletes the file. It is
		// skipped while no pages exist.
		case 9007:
			if (!guideViews.isEmpty()) {
				try {
					obj = (JSONObject) msg.obj;
					int position = obj.getInt("position");
					Log.i(tag, "图片" + position + "加载完成.");
					imageFileNames.put(position, obj.getString("fileName"));
					View view = guideViews.get(position);
					descImage = (ImageView) view.findViewById(R.id.desc_pic);
					descImage.setVisibility(View.VISIBLE);
					view.findViewById(R.id.wait_bar).setVisibility(View.GONE);
					Drawable descDrawable = FileUtil.loadImg("AddPic",imageFileNames.get(position));
					descImage.setImageDrawable(descDrawable);
					if(descDrawable==null){
						BaseHandler.sendMsg(9008);
						FileUtil.deleteSdcardFile("AddPic", imageFileNames.get(position));
					}
				} catch (JSONException e) {
					Log.e(tag, "服务器返回信息格式不正确，解析设备引导信息失败");
					e.printStackTrace();
				}
			}
			break;
		// Treats a bad image as a failed guide: clearing guideData sends refreshViews to the retry
		// panel. A retry reloads the guide, and the deleted image is requested again.
		case 9008:
			loadingGuide=false;
			guideData = null;//清除引导信息
			closeDialog();
			refreshViews();
			break;
		}
	}
	
	@Override
	protected void findViewById() {
		tag = AddGuideActivity.class.getSimpleName();
		// These lookups need the content view set in loadViewLayout; before it they would return
		// null.
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		apModeBtn = findViewById(R.id.btn_ap_mode);
		backImg = findViewById(R.id.back_img);
		titleTxt = (TextView) findViewById(R.id.title);
		titleDeviceType = (TextView)findViewById(R.id.title_device_type);
		bottomNextBtn = (Button)findViewById(R.id.next_step_btn2);
		indicatorLayout = (LinearLayout)findViewById(R.id.ll);
		
		loadingFailView = findViewById(R.id.loading_fail);
		loadingProgressView = findViewById(R.id.loading_progress);
		
		exceptionLayout = findViewById(R.id.exception_layout);
		viewPagerLayout = findViewById(R.id.view_pager_layout);
		updateWifiTipTxt =(TextView) findViewById(R.id.update_wifi_tip_tx);
		updateWifiTipTxt2 =(TextView) findViewById(R.id.update_wifi_tip_tx2);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_guide);
		// Used by startBindFlow to check that Wi-Fi is enabled.
		wifiUtil = new WifiUtil(this);
	}
	
	@Override
	public void onClick(View view) {
		// Only indicator dots get a tag in this code, so a non-null tag is read as a page index.
		if (view.getTag() != null) {
			int pos = (Integer) view.getTag();
			showPage(pos);
			updateIndicator(pos);
			return;
		}
		switch (view.getId()) {
			case R.id.next_step_btn2://直接添加设备
				startBindFlow();
				break;
			case R.id.btn_ap_mode:
				openApModeGuide();
				break;
			case R.id.back_img:
				finish();
				break;
			// Retry with errors shown, then refresh so the spinner appears when the request was
			// sent.
			case R.id.loading_fail:
				requestGuide(true);
				refreshViews();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the loading animation when the screen is destroyed.
		LoadingAnimator.stopLoading(loadingProgressView);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Counts scroll callbacks whose position is the last page. With three pages, each callback
		// at position 2 adds one; at 4 it sets lastPageReached and resets the count.
		if (guideData != null) {
			if (lastPageReached) {
				return;
			}
			if (position == guideData.length() - 1) {
				pageChangeCount++;
			}
			if (pageChangeCount >= 4) {
				lastPageReached = true;
				pageChangeCount = 0;
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		updateIndicator(position);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 重新开始最后一页的滑动计数
		lastPageReached = false;
	}

	@Override
	protected void processLogic() throws Exception {
		// Created before requestGuide and the adapter, so the adapter and message handling share
		// these same instances.
		guideViews = new ArrayList<View>();
		imageNames = new ArrayList<String>();
		imageFileNames = new HashMap<Integer, String>();
		deviceModel = getIntent().getStringExtra("device_model");
		operType = getIntent().getIntExtra("oper_type", 1);
		configType = getIntent().getIntExtra("configType", 1);
		deviceModelName = getIntent().getStringExtra("device_model_name");
		deviceId = getIntent().getStringExtra("deviceId");
		//Get device model name with the passed device model
		if(TextUtils.isEmpty(deviceModelName) && deviceModel != null){
			//可能是6位型号码,或数字
			TreeNode node = null;
			// A 6-character model value is looked up as a model code and anything else by id. A
			// found node's code becomes the displayed model name.
			if(deviceModel.length() == 6){
				node = ProductCatalog.getInstance().getModel(deviceModel);
			}else{
				node = ProductCatalog.getInstance().getModelById(deviceModel);	
			}
			if(node!=null){
				//给设备名称赋值以加载画面显示
				deviceModelName = node.getCode();
			}
		}
		titleDeviceType.setText(deviceModelName);
		// Only plain add (operType 1) keeps the AP-mode button.
		if(operType!=1){
			apModeBtn.setVisibility(View.INVISIBLE);//隐藏AP添加按钮
		}
		if(operType==2){
			titleTxt.setText(R.string.me_ap_add);
		}else if(operType==3){
			titleTxt.setText(R.string.menu_update_wifi);
			updateWifiTipTxt.setVisibility(View.VISIBLE);
			updateWifiTipTxt2.setVisibility(View.VISIBLE);
		}else if(operType==4){
			titleTxt.setText(R.string.reset_title);
		}
		
		//进入此画面首先加载一次图片，加载失败时再显示错误信息
		requestGuide(false);
		// The adapter wraps guideViews itself, so onGuideLoaded refills that list and calls
		// notifyDataSetChanged.
		pagerAdapter = new GuidePagerAdapter(guideViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// guideData is still null here. The screen shows the spinner if the request was sent, or
		// the retry panel if the network was unavailable.
		refreshViews();
	}

	@Override
	protected void setListener() {
		apModeBtn.setOnClickListener(this);
		backImg.setOnClickListener(this);
		loadingFailView.setOnClickListener(this);
		bottomNextBtn.setOnClickListener(this);
	}
	
	/**
	 * Pages are the prebuilt views in the shared list; nothing is inflated here.
	 */
	private class GuidePagerAdapter extends PagerAdapter {
		private List<View> pageViews;
		
		public GuidePagerAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pageViews.get(position);
			descImage = (ImageView) view.findViewById(R.id.desc_pic);
			View waitView = view.findViewById(R.id.wait_bar);
			// On each creation a page reloads its image from AddPic if a file is recorded for its
			// index. Otherwise it shows the wait bar until the image-ready message arrives. An
			// undecodable file posts 9008 and is deleted.
			if(imageFileNames.containsKey(position)){
				waitView.setVisibility(View.GONE);
				descImage.setVisibility(View.VISIBLE);
				Drawable img = FileUtil.loadImg("AddPic", imageFileNames.get(position));
				descImage.setImageDrawable(img);
				if(img==null){
					BaseHandler.sendMsg(9008);//图片失效，重新加载
					FileUtil.deleteSdcardFile("AddPic", imageFileNames.get(position));
				}
			}else{
				waitView.setVisibility(View.VISIBLE);
				descImage.setVisibility(View.GONE);
			}
			// Removing first keeps addView from throwing when the same view is still attached,
			// since a view can have only one parent.
			container.removeView(pageViews.get(position));
			container.addView(pageViews.get(position));

			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container,int position, Object object) {
			container.removeView(pageViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// Works because instantiateItem returns the page view itself as the key.
			return view == object;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}
	}
}

/*
 * Shows one stored message, passed as a Msg in the "msgInfo" extra, in either a text view or a
 * WebView. processLogic picks the view and the title from the message type and level. It cancels
 * the matching notification, marks the message read and posts 9018 with its id. Some official
 * messages request further detail through RequestSender. handleMessage renders a 9030 KeyValueItem
 * into the same title and text views, and passes 9031 to showErrorMsg. The lifecycle methods
 * pause, resume and destroy the WebView.
 */
package com.garrevan.zhongkongranbao.view;

import android.app.NotificationManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.base.util.WebViewUtil;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.device.KeyValueItem;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.zhongkongranbao.R;

public class MsgDetailActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "MsgDetailActivity";
	private TextView contentText;
	private TextView titleText;
	private TextView timeText;
	private WebView  webView;
	private View   backLayout;

	/**
	 * The value is unescaped and then rendered as HTML. "&nbsp;" becomes a space, "&amp;" is
	 * removed, then "quot;", "lt;" and "gt;" become their characters. Example: "&amp;lt;b&amp;gt;"
	 * becomes "lt;bgt;", then "<bgt;", then "<b>".
	 */
	private void showMessage(KeyValueItem item) {
		titleText.setText(item.getKey().trim());
		String weatherStr = item.getValue().trim();
		weatherStr = weatherStr.replaceAll("&nbsp;", " ").trim();
		weatherStr = weatherStr.replaceAll("&amp;", "");
		weatherStr = weatherStr.replaceAll("quot;", "\"");
		weatherStr = weatherStr.replaceAll("lt;", "<");
		weatherStr = weatherStr.replaceAll("gt;", ">");
		contentText.setText(Html.fromHtml(weatherStr));
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 9030:
			// A 9030 message whose obj is null is ignored.
			if (msg.obj != null) {
				showMessage((KeyValueItem) msg.obj);
			}
			break;

		case 9031:
			showErrorMsg(msg.obj);
			break;

		default:
			break;
		}
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	protected void findViewById() {
		contentText = (TextView) findViewById(R.id.content_txt);
		contentText.setMovementMethod(new ScrollingMovementMethod());
		titleText = (TextView) findViewById(R.id.title_txt);
		timeText = (TextView) findViewById(R.id.time_txt);
		webView = (WebView) findViewById(R.id.content_web);
		backLayout = findViewById(R.id.user_back_layout);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_msg_detail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_back_layout: {
				finish();
			} break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// super.onDestroy runs first. The WebView is then destroyed, so it must not be used after
		// this point.
		webView.destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.clearFocus();
		// Focus is cleared before the browser is paused. onResume resumes it again.
		WebViewUtil.pauseBrowser(webView);
	}

	@Override
	public void onResume() {
		super.onResume();
		WebViewUtil.resumeBrowser(webView);
	}

	@Override
	protected void processLogic() throws Exception {
		final Msg msg = (Msg) getIntent().getSerializableExtra("msgInfo");
		// A message with no type takes the same "not found" branch as a missing message. It is
		// still marked read below, because only a null msg returns early.
		if (msg != null && msg.getType() != null) {
			/* cancel the notification of this message */
			String id = msg.getId();
			if (!TextUtils.isEmpty(id)) {
				NotificationManager notifyManager = (NotificationManager) this
						.getSystemService(NOTIFICATION_SERVICE);
				// The notification id is the message id parsed as an int. A non-numeric id throws
				// NumberFormatException out of processLogic.
				notifyManager.cancel(Integer.valueOf(id));
			}

			// Device and official messages are handled only when they have a level. Any other type
			// or a null level changes no view.
			if ("typeDevice".equals(msg.getType()) && msg.getLevel() != null) {  //devicemessage
				/* update date&time */
				String updateTime = "";
				String time = msg.getRecvTime();
				if (time != null) {
					// A receive time containing "T" has the T replaced by a space. Any other value
					// is parsed as epoch milliseconds and shown as HH:mm, and a non-numeric value
					// throws.
					if (time.contains("T")) {
						updateTime = time.replace("T", " ");
					} else {
						updateTime = Util.formatTime(Long.parseLong(time), "HH:mm");
					}
				}
		        /* update title by level */
				if ("levelNotify".equals(msg.getLevel()) || "5".equals(msg.getLevel()) || "6".equals(msg.getLevel())) {
					// The notify levels ("levelNotify", "5", "6") use the title and the fault
					// level uses the description. Any other level keeps the layout's title text.
					titleText.setText(msg.getTitle());
				} else if ("levelFault".equals(msg.getLevel())) {
					titleText.setText(msg.getDescription());
				}
				timeText.setText(updateTime);

				/* update desp, show as text view */
				webView.setVisibility(View.GONE);
				// Device messages always show their content as plain text, never in the WebView.
				contentText.setVisibility(View.VISIBLE);
				contentText.setText(msg.getContent());

			} else if("typeOfficial".equals(msg.getType()) && msg.getLevel() != null) {   //officalmessage
				titleText.setText(msg.getTitle());
				String updateTime = "";
				String time = msg.getRecvTime();
				if (time != null) {
					if (time.contains("T")) {
						updateTime = time.replace("T", " ");
					} else {
						updateTime = Util.formatTime(Long.parseLong(time), "HH:mm");
					}
				}
				timeText.setText(updateTime);

				if ("levelOfficialNormal".equals(msg.getLevel())) {
					Log.i(TAG, "----LEVEL_NORMAL----:" + msg.getOfficialId());
					//show content
					webView.setVisibility(View.GONE);
					contentText.setVisibility(View.VISIBLE);

					//get offical info
					Handler handler = new Handler();
					// The detail request is posted to the main looper, so it runs after
					// processLogic returns. The text view stays visible but empty until
					// handleMessage fills it.
					handler.post(new Runnable(){
					@Override
					public void run() {
						RequestSender.requestMessageDetail(msg.getOfficialId());
					}
				});
				} else if("levelOfficialUrl".equals(msg.getLevel())) {
					Log.i(TAG, "----LEVEL_URL----" + msg.getContent());
					//show webview
					contentText.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					// For URL messages the content is the address loaded in the WebView.
					webView.loadUrl(msg.getContent());
				} else if("levelOfficialReply".equals(msg.getLevel())) {
					Log.i(TAG, "----LEVEL_REPLY----" + msg.getContent());
					//show content
					contentText.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					contentText.setText(msg.getContent());
				} else if(!TextUtils.isEmpty(msg.getContent())) {
					// Any other official level with non-empty content is shown as text. With empty
					// content both views keep their layout state.
					webView.setVisibility(View.GONE);
					contentText.setVisibility(View.VISIBLE);
					contentText.setText(msg.getContent());
				}
			}

		} else {
			webView.setVisibility(View.GONE);
			contentText.setVisibility(View.VISIBLE);
			contentText.setText("消息不存在");
		}

		// A missing message is neither marked read nor announced.
		if (msg == null) {
			return;
		}
		// Sets the ISREAD column to "1" for this id, whatever the type.
		DataUtil.updateMsg(msg.getId(), new String[]{ "ISREAD" }, new String[]{ "1" }); //set message read
		// The two conditions need different types, so at most one 9018 message is sent: device
		// messages need a device id and official messages need an id.
		if ("typeDevice".equals(msg.getType()) && msg.getDeviceId() != null) {
			BaseHandler.sendMsg(9018, msg.getId());
		}
		if ("typeOfficial".equals(msg.getType()) && msg.getId() != null) {
			BaseHandler.sendMsg(9018, msg.getId());
		}
	}

	@Override
	protected void setListener() {
		backLayout.setOnClickListener(this);

		WebSettings webSettings = webView.getSettings();
		// Sets UTF-8 as the default encoding for loaded pages. The client below reloads each
		// clicked link in this same WebView and returns true so no other app opens it.
		webSettings.setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//改写shoudOverrideUrlLoading方法，点链接仍然在WebView内部打开
				view.loadUrl(url);
				return true;
			}
		});
	}
}

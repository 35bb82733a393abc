/*
 * Shows the user's name and avatar above a menu of entries, and each tap opens an activity,
 * switching to login where a session is needed. The view is inflated once and reused; on first
 * creation, if a user is logged in, it fills in name and avatar and requests fresh user info.
 * Replies arrive as messages through the BaseHandler. processMessage stores the updated user,
 * retries a failed info request a limited number of times, swaps in a downloaded avatar, and
 * handles the version-check result. The version tap and its reply share checkingVersion and
 * progressDialog. The handler is registered in onCreate and removed in onDestroy.
 */
package com.garrevan.zhongkongranbao.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.WebViewActivity;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UpgradeDialogHelper;
import com.garrevan.lib.service.UserSession;
import com.garrevan.zhongkongranbao.R;
import com.garrevan.zhongkongranbao.view.widget.CircleImageView;

/**
 * 我的
 */
public class MeFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = MeFragment.class.getSimpleName();
	private View rootView;
	private View userProtocolLayout;
	private View privacyProtocolLayout;
	private CircleImageView avatarImg;
	private TextView nicknameText;
	private LinearLayout messageSetLayout;
	private LinearLayout handAddLayout;
	private LinearLayout virtualLayout;
	private LinearLayout aboutLayout;
	private LinearLayout versionLayout;
	private TextView versionText;
	private ImageView versionImg;
	/**
	 * Set in onCreate and used for intents, dialogs and version lookups.
	 */
	private Activity activity;
	/**
	 * Counts failed user-info replies; after the first and second failure a new request is sent,
	 * after the third or later none is.
	 */
	private int retryCount = 0;
	/**
	 * True only while a check started from the version entry is waiting, so the "no new version"
	 * toast shows only for that tap and not for other version replies.
	 */
	private boolean checkingVersion = false;
	private CloudDialog progressDialog;

	private void bindViews(View view) {
		avatarImg = (CircleImageView) view.findViewById(R.id.me_login_img);
		nicknameText = (TextView) view.findViewById(R.id.me_login_txt);
		messageSetLayout = (LinearLayout) view.findViewById(R.id.me_message_set_layout);
		handAddLayout = (LinearLayout) view.findViewById(R.id.me_hand_add_layout);
		aboutLayout = (LinearLayout) view.findViewById(R.id.me_about_layout);
		versionLayout = (LinearLayout) view.findViewById(R.id.me_version_layout);
		virtualLayout = (LinearLayout) view.findViewById(R.id.me_virtual_layout);
		versionText = (TextView) view.findViewById(R.id.me_version_txt);
		versionImg = (ImageView) view.findViewById(R.id.me_version_img);
		userProtocolLayout = view.findViewById(R.id.user_service_protocol_layout);
		privacyProtocolLayout = view.findViewById(R.id.data_private_protocol_layout);
	}

	private void bindListeners() {
		avatarImg.setOnClickListener(this);
		nicknameText.setOnClickListener(this);
		messageSetLayout.setOnClickListener(this);
		handAddLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		versionText.setOnClickListener(this);
		virtualLayout.setOnClickListener(this);
		userProtocolLayout.setOnClickListener(this);
		privacyProtocolLayout.setOnClickListener(this);
	}

	/**
	 * When no user is logged in, nothing is drawn or requested here.
	 */
	private void refreshLoginState() {
		if (UserSession.isLoggedIn()) {
			refreshUserView();
			syncData();
		}
	}

	private void refreshUserView() {
		// Messages can arrive before onCreateView has bound the views, so this returns early.
		if (nicknameText == null) {
			return;
		}
		User user = UserSession.loginUser;
		if (UserSession.isLoggedIn()) {
			// An empty nickname falls back to the login name.
			if (!TextUtils.isEmpty(user.getNickname()))
				nicknameText.setText(user.getNickname());
			else
				nicknameText.setText(user.getLoginName());
			if (!TextUtils.isEmpty(user.getAvatar())) {
				// The file name is the text after the last '/', e.g. ".../img/a1.png" gives
				// "a1.png". A copy already stored under "Avatar" is shown. Otherwise a download is
				// requested, and the current image stays until case 1031 swaps in the matching
				// file.
				String fileName = user.getAvatar().substring(user.getAvatar().lastIndexOf("/") + 1);
				if (FileUtil.sdcardFileExist("Avatar", fileName)) {
					avatarImg.setImageDrawable(FileUtil.loadImg("Avatar", fileName));
				} else {
					RequestSender.requestAvatar(user.getAvatar());
				}
			} else {
				avatarImg.setImageResource(R.drawable.me_ic_login);
			}
		} else {
			avatarImg.setImageResource(R.drawable.me_ic_login);
			nicknameText.setText(getResources().getString(R.string.me_login));
		}
	}

	private void refreshVersionView() {
		// The new-version mark shows only when Global.appVersion exists and reports a newer
		// version.
		versionText.setText(getString(R.string.me_current_version, Util.getVersion(activity)));
		if (Global.appVersion != null && Global.appVersion.findNewVersion()) {
			versionImg.setVisibility(View.VISIBLE);
		} else {
			versionImg.setVisibility(View.GONE);
		}
	}

	private BaseHandler handler = new BaseHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			processMessage(msg);
			return true;
		}
	});

	private void processMessage(Message msg) {
		switch (msg.what) {
		case 1001:
		case 1021:
			refreshUserView();
			break;
		case 1003:
			// msg.obj is the updated User; a null object changes nothing.
			User user = (User) msg.obj;
			if (user != null) {
				UserSession.updateUser(user);
				refreshUserView();
			}
			break;
		case 1004:
			// A failure message may have no text; the toast is skipped then, but the failure still
			// counts toward retryCount.
			String errorMsg = (String) msg.obj;
			if (errorMsg != null) {
				Util.showToast(errorMsg);
			}
			retryCount++;
			if (retryCount < 3) {
				syncData();
			}
			break;
		case 1007:
			// Reloads the stored user, redraws it, then asks the server for fresh data.
			DataUtil.loadUser();
			refreshUserView();
			syncData();
			break;
		case 1031:
			// msg.obj holds a downloaded file name. It is shown only if it matches either the
			// avatar's full file name or Util.getSimpleNameOfPic of that name.
			String avatar = UserSession.loginUser.getAvatar();
			if (TextUtils.isEmpty(avatar)) {
				return;
			}
			String filename = avatar.substring(avatar.lastIndexOf("/") + 1);
			if (filename != null && (filename.equals((String) msg.obj)
					|| Util.getSimpleNameOfPic(filename).equals((String) msg.obj))) {
				avatarImg.setImageDrawable(FileUtil.loadImg("Avatar", (String) msg.obj));
			}
			break;
		case 9000:
			// The dialog is dismissed first, so it closes even when no version data came back.
			// Example: remote code 12 and local code 10 open the upgrade dialog and mark a new
			// version. Equal or lower codes clear the mark and show a toast only for a manual
			// check.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (Global.appVersion == null) {
				return;
			}
			int appLocalVersionCode = UpgradeDialogHelper.getVersionCode(activity);
			int appRomoteVersionCode = Global.appVersion.getVersionCode();
			Log.i(TAG, "APP最新版本码：" + appRomoteVersionCode + "\t当前版本码：" + appLocalVersionCode);
			if (appRomoteVersionCode > appLocalVersionCode) {
				UpgradeDialogHelper.showUpgradeDialog(activity);
				Global.appVersion.setFindNewVersion(true);
			} else {
				if (checkingVersion) {
					checkingVersion = false;
					Global.appVersion.setFindNewVersion(false);
					Util.showToast(activity.getString(R.string.no_new_version));
				}
			}
			refreshVersionView();
			break;
		case 9013:
			User currentUser = UserSession.loginUser;
			// Sets the nickname directly, without the login-name fallback used in refreshUserView.
			if (currentUser != null) {
				nicknameText.setText(currentUser.getNickname());
			}
			break;
		case 9029:
			// msg.obj is the toast text, shown after the dialog closes.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Util.showToast((String) msg.obj);
			break;
		}
	}

	public void syncData() {
		// Sends no request while Global.isConnected is false; the reply comes back later as a
		// message.
		if (Global.isConnected) {
			RequestSender.requestUserInfo();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.me_login_img:
		case R.id.me_login_txt:
			if (UserSession.isLoggedIn()) {
				intent = new Intent(activity, MyAccountActivity.class);
			} else {
				intent = new Intent(getActivity(), LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.me_about_layout:
			intent = new Intent(activity, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.me_message_set_layout:
			if (UserSession.isLoggedIn()) {
				intent = new Intent(activity, MessageSettingActivity.class);
			} else {
				intent = new Intent(getActivity(), LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.me_hand_add_layout:
			if (UserSession.isLoggedIn()) {
				// Needs both a working network and a server login. If either is missing, the
				// network toast takes priority over the server toast. oper_type 2 is passed on to
				// CategoryListActivity.
				if (NetworkUtil.isNetworkAvailable(activity) && CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
					intent = new Intent(getActivity(), CategoryListActivity.class);
					intent.putExtra("oper_type", 2);
					startActivity(intent);
				} else {
					if (!NetworkUtil.isNetworkAvailable(activity)) {
						Util.showToast(R.string.tip_network_unavailable);
					} else {
						if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
							Util.showToast(R.string.tip_server_unconnect);
						}
					}
				}
			} else {
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.me_virtual_layout:
			intent = new Intent(activity, VirtualActivity.class);
			startActivity(intent);
			break;
		case R.id.user_service_protocol_layout:
			// Both agreement pages open in the shared WebViewActivity, which is given its url and
			// title through extras.
			intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", "http://portal.cloud.example/regist/service-register.html");
			intent.putExtra("title", getString(R.string.user_service_protocol));
			startActivity(intent);
			break;
		case R.id.data_private_protocol_layout:
			intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url",
					"http://static.platform.example/protocol/317/privacy/user-privacy.html");
			intent.putExtra("title", getString(R.string.data_private_protocol));
			startActivity(intent);
			break;
		case R.id.me_version_layout:
			if (NetworkUtil.isNetworkAvailable(activity)) {
				// A new progress dialog is made on each tap; the 9000 or 9029 reply dismisses it,
				// and checkingVersion marks the check as manual.
				progressDialog = DialogUtil.getpProcessDialog(activity);
				progressDialog.setContent(getString(R.string.checking_version));
				progressDialog.show();
				checkingVersion = true;
				RequestSender.requestLatestVersion("317");
			} else {
				Util.showToast(activity, R.string.tip_network_unavailable);
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saves the host activity and registers the handler before super.onCreate runs.
		activity = getActivity();
		handler.addSelf(handler);
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// refreshVersionView runs on every call, so the version mark is current each time the view
		// is shown again.
		if (rootView != null) {// 复用已创建的视图
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_me, null);
			bindViews(rootView);
			bindListeners();
			refreshLoginState();
		}
		refreshVersionView();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters the handler so no message reaches this fragment after it is destroyed.
		handler.removeSelf(handler);
	}
}

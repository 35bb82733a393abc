/*
 * Account screen. It shows the session user's avatar, nickname and phone and starts the edits: an
 * avatar from the image picker, a nickname from a dialog, the phone through RegisterActivity, and
 * the password. It also handles logout and account deletion. The cached user is shown at once and
 * then refreshed by RequestSender.requestUserInfo. Each request's outcome returns as a message to
 * handleMessage, which updates the session, redraws the view, closes the loading dialog or shows
 * an error.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.lib.util.LoginSessionUtil;
import com.garrevan.zhongkongranbao.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 我的账户: 头像、昵称、手机号, 修改密码, 退出登录, 注销账户
 */
public class MyAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The request code that onActivityResult checks, so results of other requests are ignored.
     */
    private static final int PICK_AVATAR = 1;

    private ImageView avatarImg;
    private TextView nicknameText;
    private TextView phoneText;
    private View changePwdText;
    private View logoutButton;
    private View logoffText;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_my_account);
    }

    @Override
    protected void findViewById() {
        avatarImg = (ImageView) findViewById(R.id.account_avatar);
        nicknameText = (TextView) findViewById(R.id.account_nickname);
        phoneText = (TextView) findViewById(R.id.account_phone);
        changePwdText = findViewById(R.id.account_change_pwd);
        logoutButton = findViewById(R.id.account_logout);
        logoffText = findViewById(R.id.account_logoff);
    }

    @Override
    protected void setListener() {
        avatarImg.setOnClickListener(this);
        nicknameText.setOnClickListener(this);
        phoneText.setOnClickListener(this);
        changePwdText.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        logoffText.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        // The cached user is drawn first. The fresh copy arrives as message 1003 and redraws the
        // view.
        refreshUserView();
        RequestSender.requestUserInfo();
    }

    private void refreshUserView() {
        User user = UserSession.loginUser;
        // Falls back to the login name when no nickname is set.
        nicknameText.setText(TextUtils.isEmpty(user.getNickname()) ? user.getLoginName() : user.getNickname());
        phoneText.setText(user.getTelephone());
        if (!TextUtils.isEmpty(user.getAvatar())) {
            // Only the last path segment names the local file. For example, "a/b/face.png" becomes
            // "face.png".
            String fileName = user.getAvatar().substring(user.getAvatar().lastIndexOf("/") + 1);
            if (FileUtil.sdcardFileExist("Avatar", fileName)) {
                avatarImg.setImageDrawable(FileUtil.loadImg("Avatar", fileName));
            } else {
                // With no local copy, a download is requested. The view is redrawn when message
                // 1031 or 9023 arrives.
                RequestSender.requestAvatar(user.getAvatar());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == avatarImg) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_AVATAR);
        } else if (v == nicknameText) {
            editNickname();
        } else if (v == phoneText) {
            Intent intent = new Intent(this, RegisterActivity.class);
            // oper_type 3 is the change-phone flow, later completed in RegConfirmActivity.
            intent.putExtra("oper_type", 3);
            startActivity(intent);
        } else if (v == changePwdText) {
            startActivity(new Intent(this, ModifyPwdActivity.class));
        } else if (v == logoutButton) {
            // Local logout needs no server reply, so the login screen opens immediately.
            LoginSessionUtil.logout(null);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (v == logoffText) {
            CloudDialog dialog = DialogUtil.createDialog(this, 1);
            dialog.setTitle(getString(R.string.account_logoff));
            dialog.setContent(getString(R.string.account_logoff_tip));
            // Confirming sends the deletion. Message 1039 then logs out, and 1040 shows the error.
            dialog.setPositiveButton(R.string.confirm, new CloudDialog.DialogCallback() {
                @Override
                public void perform() {
                    showDialog(getString(R.string.loading));
                    RequestSender.requestLogoff();
                }
            });
            dialog.show();
        }
    }

    private void editNickname() {
        // The cast requires the dialog built for this type to be a NormalDialog, otherwise
        // ClassCastException is thrown.
        final CloudDialog.NormalDialog dialog = (CloudDialog.NormalDialog) DialogUtil.createDialog(this, 6);
        dialog.setTitle(getString(R.string.account_nickname));
        dialog.setContent(UserSession.loginUser.getNickname());
        dialog.setPositiveButton(R.string.confirm, new CloudDialog.DialogCallback() {
            @Override
            public void perform() {
                // A new User carries the edited nickname. The session's sex, birthday and extend
                // are copied in, so the update request carries their current values.
                User user = new User();
                user.setNickname(Util.getText(dialog.getEdit()));
                user.setSex(UserSession.loginUser.getSex());
                user.setBirthday(UserSession.loginUser.getBirthday());
                user.setExtend(UserSession.loginUser.getExtend());
                showDialog(getString(R.string.loading));
                RequestSender.requestUserUpdate(user);
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and empty results are ignored.
        if (requestCode != PICK_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            Uri uri = data.getData();
            InputStream in = getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot decode. compress then throws, and the
            // catch shows the failure toast.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The image is always re-encoded as PNG, which ignores the quality value. It is sent
            // as one unbroken Base64 line under the fixed name "avatar.png".
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            showDialog(getString(R.string.loading));
            RequestSender.requestAvatarUpdate("avatar.png", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            Util.showToast(R.string.account_avatar_fail);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case 1003:
            // The session is updated before redrawing, so refreshUserView reads the new values.
            UserSession.updateUser((User) msg.obj);
            refreshUserView();
            break;
        case 1005:
            closeDialog();
            // After a successful update, the user is fetched again and message 9013 is broadcast
            // to other screens.
            RequestSender.requestUserInfo();
            BaseHandler.sendMsg(9013);
            break;
        case 9025:
            closeDialog();
            RequestSender.requestUserInfo();
            break;
        case 1031:
        case 9023:
            refreshUserView();
            break;
        case 1039:
            closeDialog();
            // A completed account deletion ends the same way as the logout button.
            LoginSessionUtil.logout(null);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            break;
        case 1006:
        case 1040:
        case 9026:
            // All three failure codes close the loading dialog and show the server's error object.
            closeDialog();
            showErrorMsg(msg.obj);
            break;
        default:
            break;
        }
    }
}

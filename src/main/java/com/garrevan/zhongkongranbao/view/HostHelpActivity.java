/*
 * Shows the host help layout, closes on the back image, and keeps shared cloud-client state in
 * CloudWindowApp in step with this screen's visibility.
 */
package com.garrevan.zhongkongranbao.view;

import android.view.View;

import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.zhongkongranbao.R;

public class HostHelpActivity extends BaseContainer implements View.OnClickListener {
    private View backImg;

    @Override
    protected void findViewById() {
        backImg = findViewById(R.id.back_img);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_host_help);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_img:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session is started again each time this screen resumes. A pending status query is
        // then answered by requesting the online devices' status.
        CloudWindowApp.cloudServiceClient.startSession();
        if (CloudWindowApp.statusQueryPending) {
            DeviceManager.getInstance().requestOnlineDevicesStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Acts only when the whole app has left the foreground, not when another of its own
        // activities covers this one. It then clears the app-wide foreground flag and calls
        // resumeRemote.
        if (!Util.isRunningForeground(this)) {
            CloudWindowApp.appInForeground = false;
            CloudWindowApp.cloudServiceClient.resumeRemote();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // The back listener is attached here rather than in a setListener hook.
        backImg.setOnClickListener(this);
    }
}

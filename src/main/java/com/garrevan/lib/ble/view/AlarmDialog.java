/*
 * Shows the child-leave alert as a small activity built in code, with a title, a tip text and one
 * confirm button. Pressing confirm broadcasts the alarm_cancel action so a receiver can stop the
 * alarm, then closes the activity.
 */
package com.garrevan.lib.ble.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.lib.AppResource;

/**
 * 儿童离座报警框: 确认后发送 alarm_cancel 停止报警
 */
public class AlarmDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(AppResource.StringRes.child_leave_title);
        // Touching outside does not dismiss it, so the user has to press confirm and the cancel
        // broadcast is always sent.
        setFinishOnTouchOutside(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView tip = new TextView(this);
        tip.setText(AppResource.StringRes.child_leave_tip);
        Button confirm = new Button(this);
        confirm.setText(AppResource.string.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain action broadcast with no target package; any receiver registered for
                // alarm_cancel gets it. It is sent before finish, so the cancel still goes out
                // even though the activity is closing.
                sendBroadcast(new Intent("alarm_cancel"));
                finish();
            }
        });
        root.addView(tip);
        root.addView(confirm);
        setContentView(root);
    }
}

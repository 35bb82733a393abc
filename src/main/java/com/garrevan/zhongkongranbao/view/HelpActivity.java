/*
 * Shows the help layout and closes when the back image is tapped. The BaseActivity hooks set the
 * layout, find back_img and attach this class as its click listener.
 */
package com.garrevan.zhongkongranbao.view;

import android.view.View;

import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.zhongkongranbao.R;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
    private View backImg;

    @Override
    protected void findViewById() {
        backImg = findViewById(R.id.back_img);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_help);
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
    protected void processLogic() throws Exception {
        
    }

    @Override
    protected void setListener() {
        backImg.setOnClickListener(this);
    }

    /**
     * Shows the no_develop string as a toast.
     */
    public void processClick(View v) {
        Util.showToast(R.string.no_develop);
    }
}

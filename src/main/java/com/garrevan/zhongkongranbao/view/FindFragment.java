/*
 * Shows a menu of text entries, hides the after-sales entry, and opens a screen when an entry is
 * tapped. The host activity is saved in onCreate and used as the Intent context in some branches.
 * The view is inflated once and cached in rootView. Later onCreateView calls detach that same view
 * from its old parent and return it. The smart-mode and scan entries open LoginActivity instead
 * when UserSession reports no login.
 */
package com.garrevan.zhongkongranbao.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevan.lib.service.UserSession;
import com.garrevan.zhongkongranbao.R;
import com.garrevan.zhongkongranbao.helper.ServiceHelper;

public class FindFragment extends Fragment implements View.OnClickListener {

    private Activity activity;
    private TextView scanTxt;
    private TextView sailedServiceTxt;
    private TextView helpTxt;
    private TextView videoTxt;
    private TextView manualTxt;
    private TextView smartModeTxt;
    private View rootView;
    

    /**
     * Needs initViews to have run first, since the fields are null until then. Every entry sends
     * its taps to onClick.
     */
    private void bindClickListeners() {
        smartModeTxt.setOnClickListener(this);
        scanTxt.setOnClickListener(this);
        sailedServiceTxt.setOnClickListener(this);
        helpTxt.setOnClickListener(this);
        manualTxt.setOnClickListener(this);
        videoTxt.setOnClickListener(this);
        // 隐藏售后服务
        sailedServiceTxt.setVisibility(View.GONE);

    }

    /**
     * Looks up each entry in the freshly inflated layout and casts it to TextView, so each of
     * these ids must be a TextView in fragment_find.
     */
    private void initViews(View rootView2) {
        smartModeTxt = (TextView) rootView2.findViewById(R.id.smart_mode_txt);
        scanTxt = (TextView) rootView2.findViewById(R.id.scan_txt);
        sailedServiceTxt = (TextView) rootView2.findViewById(R.id.sailed_service_txt);
        helpTxt = (TextView) rootView2.findViewById(R.id.help_txt);
        manualTxt = (TextView) rootView2.findViewById(R.id.manual_txt);
        videoTxt = (TextView) rootView2.findViewById(R.id.video_txt);
        
    }

    @Override
    public void onClick(View v) {
        // Stays null for any id not handled below, so the guard at the end then starts nothing.
        Intent intent = null;
        switch (v.getId()) {
        case R.id.smart_mode_txt:
            // Without a session the user is sent to log in rather than to the scene list.
            if (UserSession.isLoggedIn()) {
                intent = new Intent(activity, SmartSceneListActivity.class);
            } else {
                intent = new Intent(getActivity(), LoginActivity.class);
            }
            break;
        case R.id.scan_txt:// 绑定新设备
            if (UserSession.isLoggedIn()) {
                intent = new Intent(getActivity(), ScanCodeActivity.class);
                // Tells ScanCodeActivity it was opened from this screen, with the value 1.
                intent.putExtra("from_service", 1);
            } else {
                intent = new Intent(getActivity(), LoginActivity.class);
            }
            break;
        case R.id.sailed_service_txt:// 售后服务
            // ServiceHelper is set up with the cached activity before the after-sales screen
            // opens.
            ServiceHelper.init(activity);
            intent = new Intent(getActivity(), SailedServiceActivity.class);
            break;
        case R.id.help_txt:// 帮助
            intent = new Intent(activity, ShowManualActivity.class);
            // Help and manual share ShowManualActivity: manual_type "0" selects help and "1"
            // selects the manual, and the title comes from a string resource.
            intent.putExtra("manual_type", "0");
            intent.putExtra("title", getString(R.string.device_help));
            break;
        case R.id.manual_txt:// 说明书
            intent = new Intent(activity, ShowManualActivity.class);
            intent.putExtra("manual_type", "1");
            intent.putExtra("title", getString(R.string.manual));
            break;
        case R.id.video_txt:// 视频
            intent = new Intent(activity, QcloudVideoListActivity.class);
            break;

        default:
            break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle arg0) {
        // Cached so that onClick can build Intents with this activity as the context.
        activity = getActivity();
        super.onCreate(arg0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only on the first call keeps the same views and listeners when the fragment's
        // view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_find, null);
            initViews(rootView);
            bindClickListeners();
        } else {
            // A view may have only one parent, and Android throws when a view that still has a
            // parent is added again. Removing it lets the container attach the cached view.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }



}

/*
 * Lists product videos by title. A tap hands the matching URL to whichever installed app handles
 * video.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrevan.lib.core.BaseActivity;
import com.garrevan.zhongkongranbao.R;

/**
 * 视频: 产品使用视频列表, 点击后用系统播放器播放
 */
public class QcloudVideoListActivity extends BaseActivity {

    private ListView listView;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_video_list);
    }

    @Override
    protected void findViewById() {
        listView = (ListView) findViewById(R.id.video_list);
    }

    @Override
    protected void processLogic() throws Exception {
        // Titles and URLs are parallel resource arrays indexed by the same position. A title
        // without a URL throws ArrayIndexOutOfBoundsException when tapped.
        final String[] urls = getResources().getStringArray(R.array.video_urls);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.video_titles)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(urls[position]), "video/*");
                startActivity(intent);
            }
        });
    }
}

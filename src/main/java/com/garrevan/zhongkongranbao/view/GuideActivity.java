/*
 * Intro screen that plays looping music and cycles through three images and captions with fade and
 * zoom animations. Each time the image animation ends, onAnimationEnd swaps the pictures and
 * caption by pageIndex modulo 3 and starts the next round. Music starts in onStart, pauses in
 * onStop and stops in onDestroy. A click on the enter button opens MainActivity, and the back key
 * unbinds the cloud service and kills the app's process.
 */
package com.garrevan.zhongkongranbao.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.zhongkongranbao.R;

public class GuideActivity extends BaseActivity implements View.OnClickListener, Animation.AnimationListener {
    private Button enterBtn;// 进入
    private ImageView frontImg;
    private ImageView backImg;
    /**
     * Counts finished rounds; pageIndex % 3 picks the next images and caption.
     */
    private int pageIndex = 0;
    private TextView guideText1; // 第一张
    private TextView guideText2; // 第二张
    private TextView guideText3; // 第三张
    private TextView currentGuideText;
    private MediaPlayer player;

    @Override
    protected void findViewById() {
        enterBtn = (Button) findViewById(R.id.btn_enter);
        frontImg = (ImageView) findViewById(R.id.img_guide_front);
        backImg = (ImageView) findViewById(R.id.img_guide_back);
        guideText1 = (TextView) findViewById(R.id.txt_guide1);
        guideText2 = (TextView) findViewById(R.id.txt_guide2);
        guideText3 = (TextView) findViewById(R.id.txt_guide3);
        // The first round animates the first caption.
        currentGuideText = guideText1;

    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_guide);
    }

    @Override
    public void onClick(View v) {
        gotoMain();
    }

    /**
     * 停止声音并进入主界面。
     */
    private void gotoMain() {
        startActivity(new Intent(GuideActivity.this, MainActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); // 屏幕滑出效果
        // 将声音停止
        player.pause();
        finish();
    }

    @Override
    protected void processLogic() throws Exception {
        // 装载音乐
        player = MediaPlayer.create(GuideActivity.this, R.raw.guide);
        // 无限循环播放
        player.setLooping(true);

        startGuideAnimation();

    }

    /**
     * 图片放大并渐隐，文字渐显后渐隐
     */
    private void startGuideAnimation() {
        // The image grows from 1.0 to 1.4 around its centre over 3000 ms, while the fade runs from
        // 2000 ms to 4000 ms, so each round ends and onAnimationEnd fires at 4000 ms.
        ScaleAnimation sa = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        sa.setDuration(3000);
        // Fill-after holds the enlarged, faded state until the next round swaps the picture and
        // restarts.
        sa.setFillAfter(true);

        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(2000);
        aa.setStartOffset(2000);
        aa.setFillAfter(true);

        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new LinearInterpolator());
        set.addAnimation(sa);
        set.addAnimation(aa);
        // Only the image set has a listener, so it alone drives the cycle.
        set.setAnimationListener(this);

        frontImg.startAnimation(set);

        AnimationSet setText = new AnimationSet(true);
        // The caption fades in over the first 1000 ms, fades out from 2000 to 3000 ms, and stays
        // hidden until the next round.
        AlphaAnimation textAa1 = new AlphaAnimation(0.0f, 1.0f);
        textAa1.setDuration(1000);
        AlphaAnimation textAa2 = new AlphaAnimation(1.0f, 0.0f);
        textAa2.setDuration(1000);
        textAa2.setStartOffset(2000);
        setText.addAnimation(textAa1);
        setText.addAnimation(textAa2);
        setText.setFillAfter(true);

        currentGuideText.startAnimation(setText);

    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Round 0 moves on to picture 2 in front with 3 behind and caption 2, round 1 to 3 with 1
        // behind and caption 3, round 2 to 1 with 2 behind and caption 1, and then the cycle
        // repeats. As the front image fades, the back picture, which the next round puts in front,
        // shows through.
        if (pageIndex % 3 == 0) {
            frontImg.setBackgroundResource(R.drawable.ic_guide_2);
            backImg.setBackgroundResource(R.drawable.ic_guide_3);

            guideText1.setVisibility(View.GONE);
            guideText2.setVisibility(View.VISIBLE);
            guideText3.setVisibility(View.GONE);
            currentGuideText = guideText2;
        } else if (pageIndex % 3 == 1) {
            frontImg.setBackgroundResource(R.drawable.ic_guide_3);
            backImg.setBackgroundResource(R.drawable.ic_guide_1);

            guideText1.setVisibility(View.GONE);
            guideText2.setVisibility(View.GONE);
            guideText3.setVisibility(View.VISIBLE);

            currentGuideText = guideText3;

        } else if (pageIndex % 3 == 2) {
            frontImg.setBackgroundResource(R.drawable.ic_guide_1);
            backImg.setBackgroundResource(R.drawable.ic_guide_2);

            guideText1.setVisibility(View.VISIBLE);
            guideText2.setVisibility(View.GONE);
            guideText3.setVisibility(View.GONE);
            currentGuideText = guideText1;

        } else {
            return;
        }
        startGuideAnimation();
        this.pageIndex++;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    protected void setListener() {
        enterBtn.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The cloud service is unbound before the process is killed.
        if (CloudWindowApp.cloudServiceClient != null) {
            CloudWindowApp.cloudServiceClient.unbindCloudService();
        }
        exitApp();
        finish();
    }

    /**
     * Kills the package's background processes and then this process.
     */
    public void exitApp() {
        String packName = this.getPackageName();
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(packName);
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }


    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        // Each of these messages closes the dialog and leaves the page.
        case 1007:
        case 1008:
        case 1010:
            closeDialog();
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing here and starting in onStart keeps the music playing only while the screen is
        // visible.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            player.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
        }
    }

}

/*
 * Draws a liquid-fill progress view: two translucent wave shapes rise to a level set by progress
 * between min and max, and bitmap bubbles jitter above them. Each wave is a chain of quadratic
 * Bézier curves through points spaced a quarter wavelength apart. refreshView rebuilds both point
 * lists from the current size and progress, then start schedules a timer task every 50 ms that
 * shifts the two waves in opposite directions and posts a redraw. The point lists are shared
 * between the timer thread and callers and are guarded by the view's monitor. end stops the timer
 * and runs on detach.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class WaterWave extends View{
    /**
     * Used only by dip2px to read the display density.
     */
    private Context context;
    private float mWidth; //屏幕宽度(自身的宽度)
    private float mHeight; //屏幕高度(自身高度)
    /**
     * Parsed with Color.parseColor on every draw, so an unparseable string passed to setColor
     * throws at draw time.
     */
    private String color = "#fa6745";

    //进度条的最大值和最小值
    private int max = 100;
    private int min = 0;
    /**
     * Wave one's points: indices 0 and 2 mod 4 sit on levelLine, 1 mod 4 one wave height below it,
     * 3 mod 4 one above; odd indices are curve controls and even ones curve ends.
     */
    private List<Point> mPointsList;  //波纹点集合
    private List<Point> mPointsList2;
    private Path wavePath;
    private Path wavePath2;

    public int puppleSpeed = 1;  //气泡移动速度
    /**
     * Each bubble is a single-entry map from its bitmap to an {x, y} pixel position that
     * drawPupples rewrites every frame.
     */
    private List<Map<Bitmap,int[]>> puppleList;  //气泡图片集合
    private Rect puppleRect;

    //mWaveHeight = 波纹高度
    //mWaveWidth = 波纹宽度
    private float mWaveHeight = 30f, mWaveWidth = 380f;
    /**
     * Counts how far wave one has moved; once past one wavelength the points are snapped back so
     * the coordinates stay bounded.
     */
    private float mMoveLen1; //移动长度1(自增量)
    private float leftSide1;//最左侧波纹点位置1
    private float mMoveLen2; //移动长度2(自增量)
    private float leftSide2;//最左侧波纹点位置2
    private int progress = 100;  //进度(用来计算液面)
    private float levelLine;  //计算后用来设置液面高度
    private Paint paint;
    private MyTimerTask task;
    private Timer timer;
    public float speed1 = 8;   //波浪移动速度
    public float speed2 = 8;
    private Random random;

    //替换所有气泡的图片, 位置不变
    public void changePupple(Drawable drawable){
        if(puppleList == null){
            return;
        }
        List<Map<Bitmap,int[]>> tempList = new ArrayList<>();
        // Throws ClassCastException for any drawable that is not a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap(); //drawable转成bitmap
        Matrix matrix = new Matrix();
        matrix.postScale(0.7f, 0.7f);//  图片缩放0.7倍
        // One scaled copy is shared by every bubble, and each new map reuses the bubble's existing
        // position array.
        Bitmap ges_Bitmap= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        for(int i = 0; i<puppleList.size(); i++){
            for(Map.Entry<Bitmap,int[]> entry : puppleList.get(i).entrySet()){
                //修改原有的图片
                Map<Bitmap,int[]> map = new HashMap<>();
                map.put(ges_Bitmap,entry.getValue());
                tempList.add(map);
            }
        }
        puppleList.clear();
        puppleList.addAll(tempList);
    }
    public WaterWave(Context context) {
        this(context, null);
    }

    public WaterWave(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterWave(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initObj();
    }

    public void setPuppleList(Drawable drawable,int count ){
        List<Map<Bitmap,int[]>> tempList = new ArrayList<>();
        // Growing keeps all current bubbles and appends count minus size new ones, e.g. size 3 and
        // count 5 adds two; puppleList is not touched in the loop, so its bound stays fixed.
        if(count >= puppleList.size()){
            tempList.addAll(puppleList);
            for(int a = 0;a<count-puppleList.size();a++){
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap(); //drawable转成bitmap
                if(random.nextBoolean()){
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.7f, 0.7f);//  图片缩放0.7倍  随机
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                int x_ran = random.nextInt(Math.max(1, (int)mWidth)); // 未测量或很矮的视图: 气泡放在起始处
                // With height 800, the default wave height 30 and a 60 px bitmap, the bound is
                // 800-120-60 = 620, so y falls in 60..679; Math.max keeps nextInt's bound
                // positive.
                int y_ran = random.nextInt(Math.max(1, (int)mHeight-(int)mWaveHeight*4-bitmap.getHeight()))+(int)mWaveHeight*2;

                Map<Bitmap,int[]> map = new HashMap<>();
                int[] a_i = {x_ran,y_ran};
                map.put(bitmap,a_i);
                tempList.add(map);
            }
        } else{
            // Shrinking drops the first size minus count entries, the oldest, and keeps the newest
            // count bubbles.
            tempList.addAll(puppleList);
            List<Map<Bitmap,int[]>> removeList = new ArrayList<>();
            for(int b=0;b<puppleList.size()-count;b++){
                removeList.add(puppleList.get(b));
            }
            tempList.removeAll(removeList);
        }
        // Refilling in place keeps the same list object that drawPupples iterates.
        puppleList.clear();
        puppleList.addAll(tempList);
    }



    private void drawPupples(Canvas canvas) {
        if(puppleList == null)
            return;
        if(puppleList.size() == 0){
            return;
        }
        for(int i =0;i<puppleList.size();i++){
            for(Map.Entry<Bitmap,int []> entry : puppleList.get(i).entrySet()){
                int x = entry.getValue()[0];
                int y = entry.getValue()[1];
                int new_x;
                int new_y;
                // Each axis independently steps puppleSpeed forward or back at random, so bubbles
                // jitter rather than drift; x stays within 0..width.
                if(random.nextBoolean()){
                    new_x = x+ puppleSpeed;
                    if(new_x > mWidth){
                        new_x = (int)mWidth;
                    }
                } else {
                    new_x = x - puppleSpeed;
                    if(new_x < 0){
                        new_x = 0;
                    }
                }

                if(random.nextBoolean()){
                    new_y = y + puppleSpeed;
                    if(new_y > mHeight){
                        new_y = (int)mHeight;
                    }
                } else{
                    new_y = y - puppleSpeed;
                    // Bubbles may not rise above two wave heights from the top, the same limit
                    // setPuppleList uses; the int cast binds before the multiply.
                    if(new_y < (mWaveHeight*2)){
                        new_y = (int)mWaveHeight*2;
                    }
                }
                entry.setValue(new int[]{new_x,new_y});
                // The drawn size is half the bitmap's size converted as if it were dp: a 60 px
                // bitmap at density 2.0 gives 120, then 60 px.
                puppleRect.set(new_x,new_y,new_x+(dip2px(context,entry.getKey().getWidth()))/2,new_y+(dip2px(context,entry.getKey().getHeight()))/2);
                // drawProgress leaves the shared paint at alpha 178, so full opacity is restored
                // for the bitmaps.
                paint.setAlpha(255);
                canvas.drawBitmap(entry.getKey(), null, puppleRect, paint);  //画气泡
            }
        }
    }

    public  int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to nearest: 11 dp at density 1.5 is
        // 16.5, giving 17.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Sets the sizes without a measure pass; onMeasure overwrites both later, and refreshView must
     * run afterwards for the points to use them.
     */
    public void init(float width, float height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    //画出当前进度, 即液面
    private void drawProgress(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(color));
        // 178 of 255 is about 70% opaque, so where the two waves overlap the colour looks denser.
        paint.setAlpha(178);

        if (mPointsList != null && mPointsList.size() > 0) {
            wavePath.reset();  //重置
            //起点
            wavePath.moveTo(mPointsList.get(0).getX() - mWaveWidth, mPointsList.get(0).getY());
            int i;

            // quadTo(x1, y1, x2, y2) : 二阶贝塞尔曲线  (x1y1为控制点, x2y2为终点)
            for (i = 0; i < mPointsList.size() - 2; i = i + 2) {
                wavePath.quadTo(mPointsList.get(i+ 1).getX(),mPointsList.get(i + 1).getY(),mPointsList.get(i + 2).getX(),mPointsList.get(i + 2).getY());
            }
            //填充矩形，覆盖水波底部
            wavePath.lineTo(mPointsList.get(i).getX(), mHeight);
            // leftSide1 runs from one wavelength down toward 0, so its negation puts this bottom
            // corner at or left of the view's edge.
            wavePath.lineTo(-leftSide1, mHeight);
            wavePath.close();
            canvas.drawPath(wavePath, this.paint);
        }

        if (mPointsList2 != null && mPointsList2.size() > 0) {
            wavePath2.reset();  //重置
            //起点
            wavePath2.moveTo(mPointsList2.get(0).getX(), mPointsList2.get(0).getY());
            int i2;

            for (i2 = 0; i2 < mPointsList2.size() - 2; i2 = i2 + 2) {
                wavePath2.quadTo(mPointsList2.get(i2+ 1).getX(),mPointsList2.get(i2 + 1).getY(),mPointsList2.get(i2 + 2).getX(),mPointsList2.get(i2 + 2).getY());
            }
            wavePath2.lineTo(mPointsList2.get(i2).getX(), mHeight);
            wavePath2.lineTo(leftSide2, mHeight);
            wavePath2.close();
            canvas.drawPath(wavePath2,this.paint);
        }
    }


    private void initObj() {
        paint = new Paint();
        paint.setAntiAlias(true);
        wavePath = new Path();
        wavePath2 = new Path();
        timer = new Timer();
        mPointsList = new ArrayList<Point>();
        mPointsList2 = new ArrayList<Point>();
        puppleRect = new Rect();
        puppleList = new ArrayList<>();
        random = new Random();
    }

    //开始波动, 定时移动波纹点
    private void start() {
        // A live task means the waves are already moving; a second task would double the step
        // rate.
        if (task != null) {
            return;
        }
        task = new MyTimerTask();
        // end() cancels and nulls the timer, and a cancelled Timer accepts no more tasks, so a
        // fresh one is needed.
        if (timer == null) {
            timer = new Timer();
        }
        // First step runs at once, then every 50 ms, 20 steps a second; at speed 8 that is 160 px
        // per second.
        timer.schedule(task, 0, 50);
    }

    //每次移动一定距离后重置波纹坐标
    private void resetPoints1() {
        // Snaps wave one to x = i·W/4 from 0 and its fill corner to one wavelength; the y pattern
        // repeats every four points, one wavelength.
        leftSide1 = mWaveWidth;
        for (int i = 0; i < mPointsList.size(); i++) {
            mPointsList.get(i).setX(i * mWaveWidth / 4f);
        }
    }
    private void resetPoints2() {
        // Puts wave two back where refreshView first placed it, one wavelength left of 0.
        leftSide2 = -mWaveWidth;
        for (int i = 0; i < mPointsList2.size(); i++) {
            mPointsList2.get(i).setX(i * mWaveWidth / 4f-mWaveWidth);
        }
    }



    /**
     * 波纹点坐标
     */
    class Point {
        private float x;
        private float y;

        public Point(float x, float y) {
            super();
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }
    }
    class MyTimerTask extends TimerTask {

        public MyTimerTask() {
        }

        @Override
        public void run() {
            //波一和波二反向移动
            mMoveLen1 -= speed1;
            //最左侧坐标自减，形成移动效果
            leftSide1 -= speed1;

            mMoveLen2 += speed2;
            leftSide2 +=speed2;

            // Same lock as setProgress and refreshView, so the lists are not cleared or rebuilt
            // during this loop; the move lengths above are updated outside it.
            synchronized (WaterWave.this) {
            //改变每个点的x，y坐标
            int count = Math.min(mPointsList.size(),mPointsList2.size());
            for(int i =0;i<count;i++){
                mPointsList.get(i).setX(mPointsList.get(i).getX()-speed1);
                mPointsList2.get(i).setX(mPointsList2.get(i).getX()+speed2);
                // y is recomputed from levelLine every tick, so a new level reaches existing
                // points; larger y is lower on screen, making 1 mod 4 a trough and 3 mod 4 a
                // crest.
                switch (i % 4) {
                    case 0:
                    case 2:
                        mPointsList.get(i).setY(levelLine);
                        mPointsList2.get(i).setY(levelLine);
                        break;
                    case 1:
                        mPointsList.get(i).setY(levelLine + mWaveHeight);
                        mPointsList2.get(i).setY(levelLine + mWaveHeight);
                        break;
                    case 3:
                        mPointsList.get(i).setY(levelLine - mWaveHeight);
                        mPointsList2.get(i).setY(levelLine - mWaveHeight);
                        break;
                    default:
                        break;
                }
            }
            // At speed 8 and wavelength 380, the 48th tick takes mMoveLen1 to -384, past -380,
            // triggering the reset.
            if (mMoveLen1 < -mWaveWidth) {
                mMoveLen1 = 0;
                resetPoints1();
            }
            if(mMoveLen2 >= mWaveWidth){
                mMoveLen2 = 0;
                resetPoints2();
            }
            }
            // run executes on the Timer's thread, so the redraw is posted to the UI thread rather
            // than invalidated directly.
            postInvalidate();
        }

    }

    //回收timer task
    public void end() {
        // Nulling both lets start build a new timer and task later.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer thread posting redraws once the view leaves the window.
        end();//关闭timer和TimerTask
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public float getmWaveHeight() {
        return mWaveHeight;
    }

    public void setmWaveHeight(float mWaveHeight) {
        this.mWaveHeight = mWaveHeight;
    }

    public float getmWaveWidth() {
        return mWaveWidth;
    }

    public void setmWaveWidth(float mWaveWidth) {
        this.mWaveWidth = mWaveWidth;
    }
    public void setColor(String color) {
        this.color = color;
    }

    //设置进度, 并重绘
    public synchronized void setProgress(int progress) {
        // Values outside min..max are ignored and nothing changes.
        if (progress > max) {
            return;
        } else if (progress < min) {
            return;
        } else {
            // A cancelled TimerTask can't be rescheduled, so it is dropped and refreshView's start
            // makes a new one.
            if (task != null) {
                task.cancel();
                task = null;
            }
            mPointsList.clear();
            mPointsList2.clear();
            this.progress = progress;
            refreshView();
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the spec sizes; the wave points pick them up only on the next refreshView.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Waves first so the bubbles draw on top of them.
        drawProgress(canvas);
        drawPupples(canvas);
    }
    //重新计算波纹点, 刷新视图
    public synchronized void refreshView(){
        mPointsList.clear();
        mPointsList2.clear();
        // 1-[(当前值-最小值) / (最大值-最小值)]
        levelLine = mHeight - (mHeight * (float) (progress - min) / (float) (max - min)) + mWaveHeight;
        leftSide1 = mWaveWidth;
        leftSide2 = -mWaveWidth;
        //每个波长4段, 点数覆盖屏幕宽度再多一个波长
        int i = (int) Math.round(mWidth / mWaveWidth + 0.5);
        for (int j = 0; j < 4 * i + 5; j++) {
            // y坐标由振幅决定。基础高度为水位高度
            float y1;
            float y2;
            // With 17 points, wave one spans 380..1900 and wave two -380..1140, so each covers the
            // view while the two move in opposite directions.
            float x1 = j * mWaveWidth / 4f + mWaveWidth;
            float x2 = j * mWaveWidth / 4f - mWaveWidth;
            switch (j % 4) {
                case 0:
                case 2:
                    y1 = levelLine;
                    y2 = levelLine;
                    break;
                case 1:
                    y1 = levelLine + mWaveHeight;
                    y2 = levelLine + mWaveHeight;
                    break;
                case 3:
                    y1 = levelLine - mWaveHeight;
                    y2 = levelLine - mWaveHeight;
                    break;
                default:
                    y1 = 0;
                    y2 = 0;
                    break;
            }
            mPointsList.add(new Point(x1, y1));
            mPointsList2.add(new Point(x2, y2));
        }
        // 重绘
        invalidate();

        start();
    }
}

/*
 * Draws the scanning overlay on top of the camera preview: a mask around the framing rectangle
 * taken from ScanManager, corner marks, a moving gradient scan line, a hint text and candidate
 * result points. Points arrive through addPossiblePoint between frames. Each onDraw draws the
 * current batch as large dots, then moves that batch into lastPossiblePoints so it is drawn again
 * as small dots on the next frame. While ScanManager reports previewing, onDraw schedules a redraw
 * of the frame area every 10 ms, and each redraw moves the line down 5 px. When resultBitmap is
 * set, that bitmap replaces the corners, line, text and points, and the mask switches to
 * resultColor.
 */
package com.garrevan.scanlib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.garrevan.scanlib.camera.ScanManager;
import com.garrevan.scanlib.R;

import java.util.Collection;
import java.util.HashSet;

/**
 * 扫描的view
 */
public final class ViewfinderView extends View {

    private int cornerColor = Color.parseColor("#4ba533");
    /**
     * Static, so every instance shares it and each construction overwrites it; it scales the
     * corner length and the text size and offset.
     */
    private static float density;
    private int screenWidth;
    /**
     * Corner arms are 20 dp long, for example 60 px at density 3.
     */
    private int cornerLength;

    private final int maskColor;
    private final int resultColor;
    private final int pointColor;
    private Paint paint;
    private Bitmap resultBitmap;
    private Collection<ResultPoint> possiblePoints;
    private Collection<ResultPoint> lastPossiblePoints;
    // Set the base color and the transparent color
    private int[] lineColors = {Color.parseColor("#004ba533"),
            Color.parseColor("#FF4ba533"),
            Color.parseColor("#004ba533")};

    /**
     * Rebuilt on every frame because its end points follow scanLineY.
     */
    private LinearGradient lineGradient;
    /**
     * The first onDraw that gets a non-null frame sets this flag and places the line at frame.top.
     */
    boolean scanLineStarted;
    /**
     * Canvas y of the scan line's centre, advanced 5 px per drawn frame.
     */
    private int scanLineY;
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);


        // Initialize these once for performance rather than calling them every
        // time in onDraw
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        cornerLength = (int) (20 * density);
        paint = new Paint();
        Resources resources = getResources();

        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        pointColor = resources.getColor(R.color.possible_result_points);


        // A set, so points that are equal under ResultPoint.equals are kept only once per batch.
        possiblePoints = new HashSet<ResultPoint>(5);
    }


    /**
     * 是否显示扫描线
     */
    private boolean showLine = true;


    /**
     * 开始绘制扫描线
     */
    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {

        // Without a framing rectangle nothing is drawn and no redraw is scheduled, so drawing
        // resumes only after something else invalidates the view.
        Rect frame = ScanManager.getInstance().getFramingRect();
        if (frame == null) {
            return;
        }
        if (!scanLineStarted) {
            scanLineStarted = true;
            scanLineY = frame.top;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setColor(resultBitmap != null ? resultColor : maskColor);

        // Four bands cover everything outside the frame: top full width, left strip, right strip
        // and bottom full width. The +1 offsets start the mask one pixel past frame.right and
        // frame.bottom.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,
                paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(255);
            // Drawn unscaled with its top-left corner at the frame's top-left corner.
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            paint.setColor(cornerColor);
            // Each pair of rectangles forms one L-shaped corner inside the frame: a horizontal arm
            // 6 px thick and a vertical arm 6 px wide, each cornerLength long.
            canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + 6, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + 6, frame.top + cornerLength, paint);
            canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + 6, paint);
            canvas.drawRect(frame.right - 6, frame.top, frame.right, frame.top + cornerLength, paint);
            canvas.drawRect(frame.left, frame.bottom - 6, frame.left + cornerLength, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + 6, frame.bottom, paint);
            canvas.drawRect(frame.right - cornerLength, frame.bottom - 6, frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - 6, frame.bottom - cornerLength, frame.right, frame.bottom, paint);


            // The line wraps back to the top when it reaches the bottom. With top 100 and bottom
            // 400 it reaches 400 after 60 frames and restarts at 100.
            scanLineY += 5;
            if (scanLineY >= frame.bottom) {
                scanLineY = frame.top;
            }
            if(showLine) {
                // The gradient runs across the frame width with the colours transparent, opaque,
                // transparent, so the 2 px tall line fades out at both ends.
                lineGradient = new LinearGradient(frame.left + 0, scanLineY - 1, frame.right + 0, scanLineY + 1, lineColors, null,
                        Shader.TileMode.MIRROR);
                paint.setShader(lineGradient);
                canvas.drawRect(frame.left + 0, scanLineY - 1, frame.right + 0, scanLineY + 1, paint);
                // The shader is cleared so later fills with the same paint use plain colours.
                paint.setShader(null);
            }

            drawScanText(canvas, frame);

            // Draw the current and the previous possible result points
            Collection<ResultPoint> currentPossible = possiblePoints;
            Collection<ResultPoint> currentLast = lastPossiblePoints;
            // If no new points arrived, the old batch is dropped, so the small dots vanish one
            // frame after detection stops.
            if (currentPossible.isEmpty()) {
                lastPossiblePoints = null;
            } else {
                // New points go into a fresh set while the drawn batch becomes the previous batch
                // for the next frame.
                possiblePoints = new HashSet<ResultPoint>(5);
                lastPossiblePoints = currentPossible;
                paint.setAlpha(255);
                paint.setColor(pointColor);
                for (ResultPoint point : currentPossible) {
                    // Point coordinates are treated as relative to the frame's top-left corner.
                    canvas.drawCircle(frame.left
                            + point.getX(), frame.top
                            + point.getY(), 6.0f, paint);
                }
            }
            if (currentLast != null) {
                paint.setAlpha(255 / 2);
                paint.setColor(pointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left
                            + point.getX(), frame.top
                            + point.getY(), 3.0f, paint);
                }
            }

            // Request another update at the animation interval, but only
            // repaint the laser line,
            // not the entire viewfinder mask.
            if (ScanManager.getInstance().isPreviewing()) {
                // Only the frame area is invalidated, and only while previewing, so the animation
                // stops when the preview stops.
                postInvalidateDelayed(10, frame.left,
                        frame.top, frame.right, frame.bottom);
            }

        }
    }


    /**
     * 设置角的颜色
     * @param color
     */
    public void setCornerColor(int color) {
        cornerColor = color;
    }

    /**
     * 是否开启扫描线
     * @param v
     */
    public void setIsShowLine(boolean v) {
        this.showLine = v;
    }

    /**
     * 设置扫描线的颜色
     * @param color
     */
    public void setLineColors(int[] color) {
        this.lineColors = color;
    }

    /**
     * 设置扫描线的颜色 传入ffffff 自己补齐头尾
     * @param color
     */
    public void setlineColors(String color) {
        // Expects six hex digits without '#'. For example, "ff0000" gives #00ff0000 at both ends
        // and #FFff0000 in the middle. Writes into the current array, so it needs at least three
        // entries, and it changes any array passed to setLineColors.
        this.lineColors[0] = Color.parseColor("#00" + color);
        this.lineColors[1] = Color.parseColor("#FF" + color);
        this.lineColors[2] = Color.parseColor("#00" + color);
    }

    /**
     * 绘制提示文字
     * @param canvas
     * @param rect
     */
    private void drawScanText(Canvas canvas, Rect rect) {
        // 扫描平行线下面文字
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.scan_text));
        // Text is 15 dp, laid out screenWidth wide and centred from x = 0, with 1.2 line spacing.
        textPaint.setTextSize(15 * density);
        textPaint.setTypeface(Typeface.create("System", Typeface.NORMAL));
        textPaint.setAntiAlias(true);
        String text = getResources().getString(R.string.scan_text);
        StaticLayout layout = new StaticLayout(text, textPaint,
                screenWidth, Layout.Alignment.ALIGN_CENTER, 1.2f, 0.0f, true);
        // Save and restore keep the translation from moving anything drawn afterwards.
        canvas.save();

        // Places the text 15 dp below the frame's bottom edge.
        canvas.translate(0, rect.bottom + 15 * density);
        layout.draw(canvas);
        canvas.restore();
    }

    public void clearResultBitmap() {
        resultBitmap = null;
        // Invalidates the whole view so the mask and corners are redrawn in normal colours.
        invalidate();
    }


    /**
     * A small green circle dot indicating a possible finder pattern.
     * @param point
     */
    public void addPossiblePoint(ResultPoint point) {
        // The point is held until the next onDraw swaps out the set.
        possiblePoints.add(point);
    }

}

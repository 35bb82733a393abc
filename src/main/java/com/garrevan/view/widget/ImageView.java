package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.util.ParserUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片控件
 * 
 */
public class ImageView extends BaseView {
	/**
	 * Message code for a downloaded bitmap; the handler ignores any other code.
	 */
	private static final int SUCCESS = 1;

	private String url;//图片的url
	private String tint;//着色的颜色
	private String fit;

	public ImageView(Context context) {
		super(context);
		view = new android.widget.ImageView(context);
		view.setId(id);
	}
	
	/**
	 * Created with no Looper argument, so it runs handleMessage on the looper of the thread that
	 * constructs this widget.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				if (view != null) {
					((android.widget.ImageView) view).setImageBitmap((Bitmap) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 后台加载图片
	 */
	private void getBitmapFromUrl(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL mUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
					conn.setDoInput(true);
					conn.connect();
					// decodeStream returns null for data it cannot decode, and that null is still
					// sent, so setImageBitmap then clears the image.
					Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
					Message msg = new Message();
					msg.what = SUCCESS;
					msg.obj = bitmap;
					// The bitmap goes through the handler because a view may be changed only on
					// the thread that owns it.
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("Exception", e.getMessage());
				}
			}
		}.start();
	}
	
	@Override
	public void setImg(String picName, boolean flag) {
		super.setImg(picName, flag);
		// A null name, or a name loadImg cannot resolve, leaves the current image in place.
		if (picName != null) {
			android.widget.ImageView iv = (android.widget.ImageView) view;
			Drawable drawable = loadImg(picName);
			if (drawable != null) {
				iv.setImageDrawable(drawable);
			}
		}
	}
	
	/**
	 * 设置网络图片url
	 * 
	 * @param picUrl
	 */
	public void setUrl(String picUrl) {
		url = picUrl;
		if (url != null) {
			picUrl = ParserUtil.explainVariable(xmlContainer, url);
			if (picUrl.startsWith("http://")) {
				getBitmapFromUrl(picUrl);
			}
		}
	}

	@Override
	public void show() {
		super.show();
		android.widget.ImageView iv = (android.widget.ImageView) view;
		if (img != null) {
			iv.setImageDrawable(loadImg(ParserUtil.explainVariable(xmlContainer, img)));
		}

		if (fit != null && fit.equals("xy")) {
			iv.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		}

		// Fetches again on every show(), even when setUrl already loaded the same address.
		if (url != null) {
			String picUrl = ParserUtil.explainVariable(xmlContainer, url);
			if (picUrl.startsWith("http://")) {
				getBitmapFromUrl(picUrl);
			}
		}

		// Only values starting with "#" are applied as a colour filter.
		if (tint != null && tint.startsWith("#")) {
			iv.setColorFilter(Color.parseColor(tint));
		}
	}

	/**
	 * 播放帧动画
	 * 
	 * @param durationMillis 动画播放间隔时间，单位为毫秒
	 * @param loop 是否循环播放
	 * @param args 图片资源
	 */
	public void startFrameAnim(int durationMillis, boolean loop, Drawable[] args) {
		if (args == null)
			return;
		AnimationDrawable anim = new AnimationDrawable();
		// Null frames are skipped, and each frame lasts durationMillis. An empty or all-null array
		// gives an animation with no frames.
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null) {
				anim.addFrame(args[i], durationMillis);
			}
		}

		anim.setOneShot(!loop);
		android.widget.ImageView image = (android.widget.ImageView)view;
		// The frames play on the background, so the foreground image is cleared to keep it from
		// covering them.
		Util.setBackgroundCompatible(image, anim);
		image.setImageDrawable(null);
		anim.start();
	}

	@Override
	public View updateView(View v) {
		// A null view is replaced with a new platform ImageView before the base class updates it.
		if (v == null) {
			v = new android.widget.ImageView(context);
		}
		return super.updateView(v);
	}
}

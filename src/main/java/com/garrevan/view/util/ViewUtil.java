/*
 * Static helpers for the view layer: date formatting, DvidInfo lookup, picture-name trimming,
 * string resources, device-type and numeric-string checks, tinting, and toasts. Tinting branches
 * on API level: below 21, the background or image drawable is wrapped through DrawableCompat and
 * set back, and from 21 on, the view's tint list is set directly. Every showToast overload ends in
 * the Context-and-String version, which reuses one shared Toast, and the overloads without a
 * Context use Global.context.
 */
package com.garrevan.view.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.core.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Global;
import com.garrevan.view.container.ConfigLoader;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Config;
import com.garrevan.view.domain.DvidInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class ViewUtil {

    private static final String TAG = "ViewUtil";
    /**
     * Shared across all showToast calls, so a new message replaces the text of the current toast
     * instead of queueing another one.
     */
    private static Toast mToast;

    /**
     * 利用SimpleDateFormat格式化时间 <br>
     *
     * @param time 时间戳
     * @param pattern 格式
     * @return String 字符窜格式时间
     */
    public static String formatTime(long time, String pattern) {
        // A new formatter is built on each call, using the default locale and time zone; for
        // example pattern "HH:mm" gives the hour and minute of time.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /**
     * 根据dvid获得DvidInfo对象
     *
     * @param container
     * @return DvidInfo
     */
    public static DvidInfo getDvid(XmlContainer container, String _dvid) {
        // The container's own DvidInfo is tried first; only when it has none is the model config
        // for the container's device consulted.
        if (container != null) {
            DvidInfo dvid = container.getDvidInfo(_dvid);
            if (dvid != null) {
                return dvid;
            }
        }
        if (container != null) {
            // Without a device there is no model id for finding a config, so the lookup ends with
            // null.
            if (container.getDevice() == null) {
                return null;
            }
            Config config = ConfigLoader.findConfig(container.getDevice().getModelId());
            if (config == null) {
                return null;
            }
            return config.getDvid(_dvid);
        } else {
            return null;
        }
    }

    public static String getSimpleNameOfPic(String src) {
        String result = src;
        if (src == null) {
            return null;
        }
        // A dot at index 0 fails this check, so ".png" is returned unchanged; "icon.png" gives
        // "icon" and "a.b.png" gives "a.b", with ".png" checked before ".jpg".
        if (src.indexOf(".") > 0) {
            if (src.contains(".png")) {
                result = src.substring(0, src.indexOf(".png"));
            } else if (src.contains(".jpg")) {
                result = src.substring(0, src.indexOf(".jpg"));
            }
        }
        return result;
    }

    public static String getString(int id) {
        return Global.context.getString(id);
    }

    public static String getString(int id, Object... formatArgs) {
        return Global.context.getString(id, formatArgs);
    }

    /**
     * 判断设备是否为16A插座类型
     */
    public static boolean is16ASocketType(Device device) {
        if (device == null) {
            return false;
        }
        String product = device.getProduct();
        // The model id is tested as a substring of the comma-joined list, so any of the three
        // listed ids matches; product "040" also matches.
        return "ttuzor,hajkbn,yzpvhl".contains(device.getModelId()) || "040".equals(product) ? true : false;
    }

    public static boolean isDigit(String varValue) {
        if (varValue == null) {
            return false;
        }
        // Requires at least one leading digit: "-12.5" and "7" match, while ".5" and "" do not.
        String regex = "-?[0-9]+\\.*[0-9]*";
        Pattern p = Pattern.compile(regex);
        return p.matcher(varValue).matches();
    }

    public static void setBackgroundByTint(View view, ColorStateList tint) {
        // Below API 21, the background is replaced with a tinted wrapper, and a view with no
        // background is left as it is.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable drawable = view.getBackground();
            if (drawable != null) {
                Drawable newDrawable = tintDrawable(drawable, tint);
                setBackgroundCompatible(view, newDrawable);
            }
        } else {
            view.setBackgroundTintList(tint);
        }
    }

    public static void setBackgroundCompatible(View view, Drawable drawable) {
        // setBackground does not exist below API 16, so the older setBackgroundDrawable is used
        // there.
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * 对Drawable着色
     *
     * @param imageView
     * @param tint
     */
    public static void setDrawableByTint(ImageView imageView, ColorStateList tint) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // The wrapper returned by tintDrawable must be set back on the view, because the tint
            // is applied to the wrapper.
            Drawable newDrawable = tintDrawable(drawable, tint);
            imageView.setImageDrawable(newDrawable);
        }
    }

    public static void showToast(int resId) {
        showToast(Global.context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        String text = context.getResources().getString(resId);
        showToast(context, text, duration);
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, int duration) {
        // The first call's context creates the toast, and later calls reuse that toast and ignore
        // their own context.
        if (mToast == null) {
            mToast = Toast.makeText(context, text, duration);
        } else {
            mToast.setText(text);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

    public static void showToast(String text) {
        showToast(Global.context, text, Toast.LENGTH_SHORT);
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
        // DrawableCompat.wrap gives a drawable that accepts a tint list on all API levels, and
        // callers show the returned wrapper instead of the original.
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, tint);
        return wrappedDrawable;
    }

}

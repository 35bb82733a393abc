/*
 * Wraps a SplashImage widget, stored in the inherited view field, as a BaseView. show() sizes it
 * from the rounded w and height, then applies any non-empty pointer size, speed and pointer image,
 * copies value into operaValue and redraws it. setEventListener() forwards touch callbacks to
 * listeners whose type is "stop" or "move" by running their condition through ActionUtil against
 * xmlContainer. getValue() returns operaValue, so it reports value as of the last show().
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.Util;
import com.garrevan.view.custom.SplashImage;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;

public class SplashImageView extends BaseView {
    private String pointerWidth;
    private String pointerHeight;
    private String pointer;
    private String speed;

    public SplashImageView(Context context) {
        super(context);
        // Later methods cast view back to SplashImage, so it must stay this type.
        view = new SplashImage(context);
        view.setId(id);

    }

    @Override
    public String getValue() {
        return operaValue;
    }

    @Override
    public void setColor(String color, boolean parents) {
        super.setColor(color, parents);
    }

    @Override
    public void setEventListener() {
        ((SplashImage) view)
                .setSplashListener(new SplashImage.OnSplashChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SplashImage seekBarPark,
                                                    boolean fromUser) {
                        // Stop events are dropped when no listeners are set or the touch did not
                        // come from the user, so changes made in code fire no "stop" actions.
                        if (listeners == null)
                            return;
                        if (!fromUser)
                            return;
                        for (Listener listener : listeners) {
                            if (listener.getType().equals("stop")) {
                                ActionUtil.performAction(xmlContainer,
                                        listener.getCondition());
                            }
                        }
                    }

                    @Override
                    public void onProgressTrackingTouch(SplashImage seekBarPark,
                                                        int progress) {
                        // There is no user check here, so every progress update runs each "move"
                        // listener; the progress value itself is not passed on.
                        if (listeners == null)
                            return;
                        for (Listener listener : listeners) {
                            if (listener.getType().equals("move")) {
                                ActionUtil.performAction(xmlContainer,
                                        listener.getCondition());
                            }
                        }
                    }
                });
    }

    @Override
    public void show() {
        super.show();
        SplashImage splashImage = ((SplashImage) view);
        // init is called first with the rounded sizes; the optional setters follow, and
        // refreshView redraws last.
        splashImage.init(Util.getRound(w), Util.getRound(height));
        // Each optional attribute is applied only when non-empty; size strings go through
        // xmlContainer.scaleWidth and the int cast truncates the result.
        if (!TextUtils.isEmpty(pointerWidth)) {
            splashImage.setPointerWidth((int) xmlContainer
                    .scaleWidth(pointerWidth));
        }
        if (!TextUtils.isEmpty(pointerHeight)) {
            splashImage.setPointerHeight((int) xmlContainer
                    .scaleWidth(pointerHeight));
        }
        if (!TextUtils.isEmpty(speed)) {
            splashImage.setSpeed((int) xmlContainer
                    .scaleWidth(speed));
        }
        if (!TextUtils.isEmpty(pointer)) {
            splashImage.setDrawable(loadImg(pointer));
        }

        // getValue reads operaValue, so it reflects value from this call until show runs again.
        operaValue = value;
        splashImage.refreshView();
    }

}

/*
 * Shows a toast: a tip beginning with @ is looked up as localized device text, any other tip is
 * evaluated with decimal 0 rounding down. A null text skips the toast, and both paths return
 * false.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.Util;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.container.XmlContainer;

public class TipAction extends BaseAction {
    private String tip;
    private String decimal = "0";
    private String round = "down";
    @Override
    public boolean perform(XmlContainer container, Context context, Object... args) {
        String text = tip;
        if(tip.startsWith("@")){
            text = DeviceResources.getLocalizedText(container.getDevice(), tip);
        }else{
            text = getRealValue(container, tip, decimal, round, args);
        }
        if(text==null){
            return false;
        }
        Util.showToast(context, text);
        return false;
    }
}

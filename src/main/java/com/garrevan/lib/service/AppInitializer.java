package com.garrevan.lib.service;

import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.lib.AppResource.StringRes;
import com.garrevan.view.util.ViewGlobal;

public class AppInitializer {

    private static String TAG = "a";

    public static boolean initialize(String appkey, String catalogId) {

        // Without the sdcard, this returns false before any request or setup below has run.
        if (!FileUtil.initSdcard()) {
            Log.i(TAG, Global.context.getResources().getString(StringRes.tip_sdcard_not_exists));
            return false;
        }

        RequestSender.requestAppInfo(appkey, catalogId);

        Errors.instance().initErrors(appkey);

        ProductCatalog.getInstance().setCatalogId(catalogId);

        ViewGlobal.viewAction = DeviceActionSender.getInstance();

        return true;

    }

}

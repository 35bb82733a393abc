/*
 * Gathers static helpers used across the app: text parsing and validation, bitmap recoloring and
 * merging, building byte frames that start with 0xAA 0xBB and carry an additive checksum, MD5
 * hashing, RSA signing, system and network queries, and toast display. The methods stand alone
 * except for short chains, such as getParserString calling getTimeStr, makeData calling encrypt,
 * and every showToast and showLongToast overload ending in showToast(Context, String, int). The
 * only mutable state is the cached Toast in mToast. Several helpers read Global.context, so it
 * must be set before they run, and foundSSIDByModel, isSSIDAvailable and getClientIp block the
 * calling thread.
 */
package com.garrevan.base.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.base.define.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi lint warnings are silenced for the whole class; removeJsonArrayItem and
 * setBackgroundCompatible guard their newer calls with Build.VERSION.SDK_INT checks instead.
 */
@SuppressLint("NewApi")
public class Util {

    /**
     * Log tag for this class's messages; getStatusBarHeight declares a local of the same text.
     */
    private static final String TAG = Util.class.getSimpleName();

    /**
     * Renders each byte as a space followed by two uppercase hex digits, so the result starts with
     * a space: {0x0A, 0xFF} gives " 0A FF". Masking with 0xFF turns negative bytes into 0..255
     * before toHexString. An empty array gives "".
     */
    public static String byteToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        String stmp = "";
        for (int n = 0; n < data.length; n++) {
            stmp = Integer.toHexString(data[n] & 0xFF);
            sb.append((stmp.length() == 1) ? " 0" : " ");
            sb.append(stmp);

        }
        return sb.toString().toUpperCase();
    }

    /**
     * Maps each ASCII digit to its Chinese numeral character one for one and copies every other
     * character unchanged, so "a10" becomes "a一零"; there is no place-value conversion. Null or
     * empty input returns null.
     */
    public static String changArabicToCNNumeric(String number){
        Map<Character, Character> maps = new HashMap<Character, Character>();
        maps.put('0', '零');
        maps.put('1', '一');
        maps.put('2', '二');
        maps.put('3', '三');
        maps.put('4', '四');
        maps.put('5', '五');
        maps.put('6', '六');
        maps.put('7', '七');
        maps.put('8', '八');
        maps.put('9', '九');
        StringBuffer temp = null;
        if (number != null && number.length() != 0) {
            temp = new StringBuffer();
            for (char c : number.toCharArray()) {
                if ((c >= '0' && c <= '9')) {
                    temp.append(maps.get(c));
                } else {
                    temp.append(c);
                }
            }
        }
        if(temp != null){
            return temp.toString();
        }
        return null;
    }

    /**
     * Works on a mutable copy, so the input bitmap is left untouched. Each pixel keeps its own
     * alpha byte and takes the red, green and blue of color, so shape and transparency survive
     * while the hue changes: pixel 0x80123456 with color 0xFFFF0000 becomes 0x80FF0000.
     */
    public static Bitmap changeImgColor(Bitmap bitmap, int color){
        if(bitmap == null){
            return null;
        }
        Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
        for(int h = 0; h < copy.getHeight(); h++){
            for(int w = 0; w < copy.getWidth(); w++){
                copy.setPixel(w, h, copy.getPixel(w, h)&0xff000000|color&0x00ffffff);
            }
        }
        return copy;
    }

    /**
     * Recolors only the pixels whose RGB equals replaceColor's, on a mutable copy so the input
     * stays untouched; matched pixels keep their own alpha and take targeColor's RGB, and all
     * others stay as they are.
     */
    public static Bitmap changeImgColor(Bitmap bitmap, int replaceColor, int targeColor){
        if(bitmap == null){
            return null;
        }
        // Shifting left by 8 pushes the alpha byte out, so pixels are compared by RGB alone:
        // replaceColor 0xFFFF0000 and a pixel 0x40FF0000 both become 0xFF000000 and match.
        replaceColor = replaceColor<<8;
        Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
        for(int h = 0; h < copy.getHeight(); h++){
            for(int w = 0; w < copy.getWidth(); w++){
                int currentColor = copy.getPixel(w, h);
                if(currentColor<<8 == replaceColor){
                    copy.setPixel(w, h, currentColor&0xff000000|targeColor&0x00ffffff);
                }
            }
        }
        return copy;
    }

    /**
     * Attaches a listener that strips the characters stringFilter rejects for the given tag
     * whenever the text changes, so typed or pasted characters outside the allowed set vanish at
     * once. A null editText is ignored.
     */
    public static void checkEditText(final EditText editText, final int tag) {
        if (editText == null)
            return;
        TextWatcher text = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Reads the text from the EditText itself rather than the changed range, so every
                // edit re-filters the full content.
                String editable = editText.getText().toString();
                String str = Util.stringFilter(editable.toString(), tag);
                // The equality check ends the recursion: setText fires onTextChanged again, but
                // the filtered text then passes unchanged, so the second pass does nothing.
                // setSelection moves the cursor to the end because setText does not keep the old
                // cursor position.
                if (!editable.equals(str)) {
                    editText.setText(str);
                    editText.setSelection(str.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editText.addTextChangedListener(text);
    }

    /**
     * Accepts 6 to 16 ASCII letters and digits that are neither all digits nor all letters,
     * through the two negative lookaheads: "abc123" passes, while "123456", "abcdef" and "ab12"
     * fail. psw must not be null, since Pattern.matcher throws on null.
     */
    public static boolean checkPassWord(String psw) {
        String pattern = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(psw);
        return m.matches();
    }

    /**
     * Deletes every character listed in the class, ASCII and full-width punctuation alike, in one
     * replaceAll pass; txt must not be null.
     */
    public static String clearPunctuation(String txt) {
        return  txt.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]", "");
    }

    /**
     * Uses the same class as clearPunctuation minus '.' and '-', so "3.5" and "-2" keep their
     * decimal point and sign while other punctuation is removed.
     */
    public static String clearPunctuationExceptDecimalPoint(String txt) {
        return  txt.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|]", "");
    }

    /**
     * Returns 1 when startTime's month is earlier than endTime's, -1 when it is later and 0 when
     * they are equal, so the sign is the reverse of compareTo. Both strings are parsed as
     * "yyyy-MM" in the default locale, and parse(String) stops after the pattern, so a trailing
     * day part is ignored. A parse failure is printed and yields 0, the same as equal months.
     */
    public static int compareDate(String startTime, String endTime){
        int res = 0;
        DateFormat df = new SimpleDateFormat("yyyy-MM");
        Date s=null;
        Date e=null;
        try {
            s = df.parse(startTime);
            e = df.parse(endTime);
            if(s.getTime()>e.getTime()){
                res = -1;
                Log.i(TAG, startTime + "在" + endTime + "后");
            }else if(s.getTime()<e.getTime()){
                res = 1;
                Log.i(TAG, startTime + "在" + endTime + "前");
            }else if(s.getTime()==e.getTime()){
                res = 0;
                Log.i(TAG, startTime + "无法与" + endTime + "比较或相同");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return res;
    }

    /**
     * Turns every double quote into a single quote, so {"a":1} becomes {'a':1}; null passes
     * through as null.
     */
    public static String convertJsonStrToMoudleType(String str){
        if(str == null){
            return null;
        }
        str=str.replaceAll("\"", "'");
        return str;
    }


    /**
     * Measuring with UNSPECIFIED on both axes lets the view take its own wanted size, and layout
     * at (0, 0) applies that size before the drawing cache is built. The returned bitmap is the
     * view's own drawing cache, and caching stays enabled afterwards.
     */
    public static Bitmap convertViewToBitmap (View v){
        v.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    /**
     * Builds "cw_" + phone + two random digits from getRandomNum, so phone "123" may give
     * "cw_12307"; the suffix can start with 0, and two calls for one phone can produce the same
     * name.
     */
    public static String createUserNameByPhone(String phone){
        return "cw_"+ phone + getRandomNum(2);
    }


    /**
     * Requires a 32-character key: its first 16 and last 16 characters, as bytes in the default
     * charset, go to AESCoder.decrypt as its two arguments. Wrong input is logged and yields null,
     * and any exception from AESCoder is printed and also yields null.
     */
    public static byte[] decrypt(byte[] src, String key) {
        if ((src == null) || (key == null) || key.length() != 32) {
            Log.e(TAG, "解密输入信息有误.");
            return null;
        }

        byte[] result = null;
        try {
            result = AESCoder.decrypt(src, key.substring(0, 16).getBytes(),
                    key.substring(16).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Adds 0.5 away from zero before truncating, so rounding is symmetric: density 1.5 maps 3 dp
     * to 4.5 + 0.5 = 5 px and -3 dp to -4.5 - 0.5 = -5 px.
     */
    public static int dp2px(Context context, int dpValue){
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + (dpValue>=0?1:-1)*0.5f);
    }

    /**
     * Applies the same 32-character key check as encrypt, but passes characters 16 to 31 as both
     * AESCoder.encrypt arguments and returns the result as a hex string from Hex.encodeHexStr;
     * failures return null.
     */
    public static String encodeHexStr(byte[] src, String key) {
        if ((src == null) || (key == null) || key.length() != 32) {
            Log.e(TAG, "加密输入信息有误.");
            return null;
        }

        String result = null;
        try {
            byte[] temp = AESCoder.encrypt(src, key.substring(16, 32)
                    .getBytes(), key.substring(16, 32).getBytes());
            result = Hex.encodeHexStr(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Mirror of decrypt: the first and last 16 key characters go to AESCoder.encrypt. A key not
     * exactly 32 characters long, or null input, is logged and returns null, as does any
     * exception; makeData relies on this null to abort frame building.
     */
    public static byte[] encrypt(byte[] src, String key) {
        if ((src == null) || (key == null) || key.length() != 32) {
            Log.e(TAG, "加密输入信息有误.");
            return null;
        }

        byte[] result = null;
        try {
            result = AESCoder.encrypt(src, key.substring(0, 16).getBytes(),
                    key.substring(16).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Walks a device-type tree recursively and keeps only nodes whose publishFlag equals pubstate,
     * copying name, desc, id and icon plus whichever optional fields are present. A null or empty
     * array returns null. An item missing publishFlag, name, id or icon throws JSONException
     * inside its own try, so only that item is skipped. A node that fails the filter drops its
     * whole subtree, while a kept node whose children all fail still gets an empty children array,
     * since null comes back only for an empty list.
     */
    public static JSONArray filterDeviceType(JSONArray jsonArray, int pubstate) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                JSONObject filterObject = new JSONObject();
                if (pubstate == object.getInt("publishFlag")) {
                    filterObject.put("name", object.getString("name"));
                    filterObject.put("desc", object.optString("desc"));
                    filterObject.put("id", object.getInt("id"));
                    filterObject.put("icon", object.getString("icon"));
                    if (object.has("addType")) {
                        filterObject.put("addType", object.getString("addType"));
                    }
                    if (object.has("firm")) {
                        filterObject.put("firm", object.getString("firm"));
                    }
                    if (object.has("model")) {
                        filterObject.put("model", object.getString("model"));
                    }
                    if (object.has("modelId")) {
                        filterObject.put("modelId", object.getString("modelId"));
                    }
                    if (object.has("product")) {
                        filterObject.put("product", object.getString("product"));
                    }
                    if (object.has("children")) {
                        JSONArray array = filterDeviceType(object.getJSONArray("children"), pubstate);
                        if (array != null) {
                            filterObject.put("children", array);
                        }
                    }
                    result.put(filterObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Formats epoch milliseconds with the given pattern and the locale from Global.locale(); a new
     * SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    public static String formatTime(long time, String format) {
        SimpleDateFormat fmt = new SimpleDateFormat(format, Global.locale());

        return fmt.format(new Date(time));
    }

    /**
     * Looks up an SSID for model and falls back to backup, then retries both once per second up to
     * 30 more times, blocking the calling thread for about 30 seconds at most; null means neither
     * matched. An interrupt is printed and the loop keeps going.
     */
    public static String foundSSIDByModel(WifiUtil wifiUtil, String model, String backup) {
        String ssid = wifiUtil.foundSSIDByModel(model);
        if (ssid == null) {
            ssid = wifiUtil.foundSSIDByModel(backup);
        }
        int waitTime = 0;
        while (ssid == null && waitTime < 30) {
            ++waitTime;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ssid = wifiUtil.foundSSIDByModel(model);
            if (ssid == null) {
                ssid = wifiUtil.foundSSIDByModel(backup);
            }
        }

        return ssid;
    }

    /**
     * Asks the server at Server.httpServer plus "/v2.0/app/ip" for the client address with a plain
     * GET on the calling thread, so it cannot run on the Android main thread. Only HTTP 200 with
     * JSON code 0 yields the "ip" field; any other status, an empty body, bad JSON or an
     * IOException gives null. A body with no code field counts as code 0, and a missing ip gives
     * "".
     */
    public static String getClientIp() {
        String result = null;
        String urlstr = Server.httpServer + "/v2.0/app/ip";

        try {
            URL url = new URL(urlstr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
                final StringBuilder response = new StringBuilder();
                String oneline = null;
                while ((oneline = reader.readLine()) != null) {
                    response.append(oneline + "\n");
                }
                input.close();
                if (response.length() > 0) {
                    // Every line was given a trailing newline; replaceFirst removes only the first
                    // one, so a one-line JSON body arrives exactly as sent.
                    String strReadLine = response.toString().replaceFirst("\n", "");
                    try {
                        JSONObject obj = new JSONObject(strReadLine);
                        if (obj.optInt("code") == 0) {
                            result = obj.optString("ip");
                        } else {
                            Log.e(TAG, "Get client ip fail:" + obj.optString("code"));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Get client ip fail: msg format error from server");
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "Get client ip fail: no response from server");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "获取手机外网ip地址出错");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Defaults to a 24-hour "yyyy-MM-dd HH:mm:ss" stamp of the device clock in the default locale,
     * passing through the two overloads below.
     */
    public static String getCurrentDate() {
        return getCurrentDate( "yyyy-MM-dd HH:mm:ss");
    }

    public static String getCurrentDate(String format) {
        return getCurrentDate(format, Locale.getDefault());
    }

    public static String getCurrentDate(String format,Locale locale) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    /**
     * DecimalFormat "0.00" always prints two decimals and at least one integer digit, with
     * half-even rounding and the default locale's symbols: 3.14159f gives "3.14" and 0.5f gives
     * "0.50".
     */
    public static String getFloat2String(float num){
        String forPart = "0.00";
        DecimalFormat df = new DecimalFormat(forPart);
        return df.format(num);
    }

    /**
     * Reads four bytes from offset as a big-endian signed int; masking each with 0xFF stops sign
     * extension, so {0x00, 0x00, 0x01, 0x02} gives 258 and four 0xFF bytes give -1. offset + 3
     * must lie inside b.
     */
    public static int getInt(byte[] b, int offset) {
        return (0xFF & (b[offset + 0])) << 24 | (0xFF & (b[offset + 1])) << 16
                | (0xFF & (b[offset + 2])) << 8 | (0xFF & (b[offset + 3]));
    }

    /**
     * Pairs keys in str1 with values in str2 by index into a JSON object string; arrays of
     * different length give null. Entries whose value is null are skipped, so the key is absent
     * rather than JSON null, and a repeated key keeps its last value.
     */
    public static String getJsonString(String[] str1, Object[] str2) {
        if (str1.length != str2.length) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < str1.length; i++) {
                if (str2[i] != null) {
                    json.put(str1[i], str2[i]);
                }
            }

            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Reads the MAC address of the current Wi-Fi connection through the WifiManager obtained from
     * Global.context.
     */
    public static String getMacAddress() {
        WifiManager wifi = (WifiManager) Global.context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * Returns the current year and month as "yyyy-MM" with the month zero-padded, month 3 becoming
     * "03"; Calendar.MONTH counts from 0, hence the + 1. This is the format compareDate parses.
     */
    public static String getMonth() {
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        return year + "-" + (month < 10 ? "0" + month : month);
    }

    public static byte[] getOrderA(byte order1, byte order2, byte[] data) {
        // 0xAA 0xBB, length, two order bytes, data, one checksum byte
        int length = 2 + 3 + data.length + 1;
        byte start0 = (byte) 0xAA;
        byte start1 = (byte) 0xBB;
        // The length byte counts the two order bytes plus the data, so three data bytes give 5;
        // only its low 8 bits are kept.
        byte mld = (byte) (data.length + 2);
        byte[] msg = new byte[length];
        msg[0] = start0;
        msg[1] = start1;
        msg[2] = mld;
        msg[3] = order1;
        msg[4] = order2;
        System.arraycopy(data, 0, msg, 5, data.length);
        // The checksum is the low byte of the sum of every byte before it: order bytes 0x01 0x02
        // with data {0x03} give 0xAA + 0xBB + 0x05 + 0x01 + 0x02 + 0x03 = 0x170, stored as 0x70.
        byte checkNumBase = (byte) (msg[0] + msg[1] + msg[2] + msg[3] + msg[4]);
        int index = 0;
        while (index < data.length) {
            checkNumBase += data[index++];
        }
        msg[length - 1] = checkNumBase;
        return msg;
    }

    /**
     * Frame: 0xAA 0xBB, a length byte, the type code, four device-id bytes, order and sub-order
     * bytes, the data, then a checksum byte, for 11 + data.length bytes in all. A device id not
     * exactly four bytes long is logged and returns null.
     */
    public static byte[] getOrderB(byte mTypeCode, byte[] deviceId,
            byte orderId, byte subOrderId, byte[] data) {

        if (deviceId.length != 4) {
            Log.i(TAG, "model length is not right: " + deviceId.length);
            return null;
        }

        byte start0 = (byte) 0xAA;
        byte start1 = (byte) 0xBB;
        // The length byte is 7 + data.length, counting the type code, the four device-id bytes and
        // the two order bytes plus the data.
        byte mld = (byte) (2 + 3 + 2 + data.length);

        int length = 2 + 3 + 4 + 2 + data.length;
        byte[] msg = new byte[length];
        msg[0] = start0;
        msg[1] = start1;
        msg[2] = mld;
        msg[3] = mTypeCode;
        System.arraycopy(deviceId, 0, msg, 4, deviceId.length);
        msg[deviceId.length + 4] = (byte) orderId;
        msg[deviceId.length + 5] = (byte) subOrderId;

        System.arraycopy(data, 0, msg, deviceId.length + 6, data.length);
        // As in getOrderA, the checksum is the low byte of the sum of every byte from 0xAA through
        // the last data byte, built up from the header, device id, order bytes and data in turn.
        byte checkNumBase = (byte) (msg[0] + msg[1] + msg[2] + msg[3]);

        int i = 0;
        while (i < deviceId.length) {
            checkNumBase += deviceId[i];
            ++i;
        }
        checkNumBase += msg[deviceId.length + 4] + msg[deviceId.length + 5];
        i = 0;
        while (i < data.length) {
            checkNumBase += data[i];
            ++i;
        }

        msg[length - 1] = checkNumBase;
        return msg;
    }

    /**
     * A string wrapped in '#' at both ends is treated as a time code and rendered by getTimeStr,
     * so "#H3725#" becomes "01:02:05". Anything else, including strings that only start or only
     * end with '#', is returned as is; str must not be null.
     */
    public static String getParserString(String str) {
        if (str.startsWith("#") && str.endsWith("#")) {
            String sub = str.substring(1, str.length() - 1);
            str = getTimeStr(sub);
        }
        return str;
    }

    /**
     * Returns the TelephonyManager device id, or null when context or the telephony service is
     * missing.
     */
    public static String getPhoneIMEI(Context context) {
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getDeviceId();
            }
        }
        return null;
    }

    /**
     * Concatenates the HanziToPinyin tokens, taking the converted text for type-2 tokens and the
     * source text for the rest, then lowercases in the default locale; null or empty tokens give
     * "".
     */
    public static String getPinYin(String hanzi) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance()
                .get(hanzi);
        StringBuilder sb = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                // type 2 marks a token converted to pinyin
                if (2 == token.type) {
                    sb.append(token.target);
                } else {
                    sb.append(token.source);
                }
            }
        }
        return sb.toString().toLowerCase(Locale.getDefault());
    }


    /**
     * Builds num independent digits from 0 to 9, so the string may begin with '0', such as "07"
     * for num 2, and should be kept as text; zero or negative num returns null.
     */
    public static String getRandomNum(int num) {
        if(num <=0){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        char[] beforeShuffle = new char[] { '0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9' };
        for (int i = 0; i < num; i++) {
            Random r = new Random();
            sb.append(beforeShuffle[r.nextInt(beforeShuffle.length)]);
        }

        return sb.toString();
    }

    /**
     * Rounds half away from zero: 2.5f gives 3, -2.5f gives -3 and 2.4f gives 2, and BigDecimal
     * keeps the float's exact binary value. The isDigit guard sees Float.toString output, which
     * uses an exponent for magnitudes of 10^7 and above or below 10^-3 and writes NaN and Infinity
     * as words; all of those fail the pattern and return 0.
     */
    public static int getRound(float x) {
        if (!isDigit("" + x)) {
            Log.e(TAG, "illeagle number to round:" + x);
            return 0;
        }
        BigDecimal decimal = new BigDecimal(x);
        return decimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    /**
     * Reads two bytes as a big-endian unsigned 16-bit value in 0..65535: {0xFF, 0xFE} gives 65534,
     * not a negative number.
     */
    public static int getShort(byte[] b, int offset) {
        return (b[offset + 0] & 0xFF) << 8 | b[offset + 1] & 0xFF;
    }


    /**
     * Cuts the name at the first ".png", or failing that the first ".jpg": "a.png" gives "a" and
     * "x.png.bak" gives "x". Names whose first dot is missing or at position 0, and names with any
     * other extension, come back unchanged; null gives null.
     */
    public static String getSimpleNameOfPic(String name) {
        if (name == null)
            return null;

        if (name.indexOf(".") > 0) {
            if (name.contains(".png")) {
                return name.substring(0, name.indexOf(".png"));
            } else if (name.contains(".jpg")) {
                return name.substring(0, name.indexOf(".jpg"));
            } else {
                return name;
            }
        } else {
            return name;
        }
    }

    /**
     * Takes the top edge of the window's visible display frame as the height. When that is 0, it
     * falls back to the internal dimension status_bar_height read by reflection and resolved
     * through the activity's resources; a reflection failure is logged and 0 is returned.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusHeight = frame.top;
        if (frame.top == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(o).toString());
                statusHeight = activity.getResources().getDimensionPixelSize(x);
            } catch (Exception e1) {
                String TAG = "Util";
                Log.e(TAG, e1.getMessage());
            }
        }
        return statusHeight;
    }


    /**
     * Both getString overloads resolve through Global.context, so they need no caller Context but
     * require Global.context to be set.
     */
    public static String getString(int resId) {
        return Global.context.getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return Global.context.getString(resId, formatArgs);
    }

    /**
     * Extracts the first number written with Arabic digits, Chinese numeral characters and a
     * decimal point, either '.' or '点', the latter stored as '.'. Characters before the number are
     * skipped, and the first unrelated character after it, or a second point, ends the scan. Null
     * or empty input returns null.
     */
    public static String getStringCNNumeric(String str) {
        StringBuffer temp = null;
        if (str != null && str.length() != 0) {
            temp = new StringBuffer();
            char[] chars = str.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                // A digit 1 to 9 can open the number only when 百, 千, 万 or 亿 follows; any other
                // next character stops the scan with "", so "3.5" gives "". As the last character
                // with nothing collected it is skipped instead.
                if ((c >= '1' && c <= '9')) {
                    if(temp.length() == 0 && i+1 < chars.length)
                    {
                        if("百千万亿".contains(new StringBuffer().append(chars[i+1])))
                        {
                            temp.append(c);
                        }
                        else
                        {
                            break;
                        }
                    }
                    else if(temp.length() > 0)
                    {
                        temp.append(c);
                    }
                    else
                    {
                        continue;
                    }
                } else if (c == '0') {
                    // A 0 can open the number only before a point or as the last character, so
                    // "0点5" gives "0.5" while "05" gives "".
                    if(temp.length() == 0 && i+1 < chars.length && chars[i+1] != '.' && chars[i+1] != '点')
                    {
                        break;
                    }
                    temp.append(c);
                } else if (c == '.') {
                    if(temp.length() == 0)
                    {
                        continue;
                    }
                    else if(temp.indexOf(".") == -1)
                    {
                        temp.append(c);
                    }
                    else
                    {
                        break;
                    }
                } else if (c == '点') {
                    if(temp.length() == 0)
                    {
                        continue;
                    }
                    else if(temp.indexOf(".") == -1)
                    {
                        temp.append('.');
                    }
                    else
                    {
                        break;
                    }
                } else if (c == '儿') {
                    // '儿' needs something already collected and an index of at least 2; it is kept
                    // only right after '点' and otherwise skipped without ending the number.
                    if(temp.length() <= 0 || i-1 <= 0)
                    {
                        break;
                    }
                    if(chars[i-1] == '点')
                    {
                        temp.append(c);
                    }
                } else if(ChineseNumToArabic.isCNNumeric(c) != -1) {
                    temp.append(c);
                }
                else
                {
                    // Unrelated characters are skipped while nothing is collected and end the scan
                    // once the number has started.
                    if(temp.length() != 0)
                    {
                        break;
                    }
                    else
                    {
                        continue;
                    }
                }
            }
        }
        if(temp != null){
            return temp.toString();
        }
        return null;
    }

    /**
     * Returns the first run of digits with at most one '.', skipping anything before it:
     * "ab12.3.4" gives "12.3", and "x.5" gives ".5" because a leading point is kept. Text with no
     * digit or point gives "", and null or empty input gives null.
     */
    public static String getStringDouble(String str) {
        StringBuffer temp = null;
        if (str != null && str.length() != 0) {
            temp = new StringBuffer();
            for (char c : str.toCharArray()) {
                if ((c >= '0' && c <= '9')) {
                    temp.append(c);
                }
                else if(c == '.')
                {
                    if(temp.indexOf(".") != -1)
                    {
                        break;
                    }
                    else
                    {
                        temp.append(c);
                    }
                }
                else
                {
                    if(temp.length() != 0)
                    {
                        break;
                    }
                    else
                    {
                        continue;
                    }
                }
            }
        }
        if(temp != null){
            return temp.toString();
        }
        return null;
    }

    /**
     * Returns the first run of ASCII digits, "ab12cd34" giving "12", or "" when there is none; str
     * must not be null.
     */
    public static String getStringNumber(String str) {
        String temp = "";
        boolean flag = false;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                if (!flag)
                    flag = true;
                temp += str.charAt(i);
            } else if (flag)
                break;
        }
        return temp;
    }

    /**
     * Returns the line-1 number reported through TelephonyManager; the cast assumes the telephony
     * service is present.
     */
    public static String getTelephoneNumber(Context paramContext) {
        return ((TelephonyManager) paramContext
                .getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    }

    /**
     * Trims the text and maps a blank result to null, so callers can test for null alone.
     */
    public static String getText(TextView textView) {
        if (textView == null) {
            return null;
        }
        String filter = textView.getText().toString().trim();
        if ("".equals(filter)) {
            return null;
        }
        return filter;
    }

    /**
     * Formats the clock time minute minutes from now as zero-padded 24-hour "HH:mm"; the date is
     * dropped, so 23:50 plus 15 gives "00:05", and negative minutes count back.
     */
    public static String getTimeAfterSomeMinute(int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minute);
        return new StringBuilder()
                .append(
                        c.get(Calendar.HOUR_OF_DAY) < 10 ? "0"
                                + c.get(Calendar.HOUR_OF_DAY) : c
                                .get(Calendar.HOUR_OF_DAY)).append(":").append(
                        c.get(Calendar.MINUTE) < 10 ? "0" + c
                                .get(Calendar.MINUTE) : c.get(Calendar.MINUTE))
                .toString();
    }

    /**
     * Returns the seconds until today's hour:min less advance minutes, moved to tomorrow when that
     * moment has already passed. Seconds and milliseconds are kept from the current time. Example:
     * at 10:00:30 with 10, 30 and 5 the target is 10:25:30 and the result about 1500; at 10:40:30
     * the target moves to the next day and the result is about 85500.
     */
    public static long getTimeInterval(int hour, int min, int advance) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.add(Calendar.MINUTE, -advance);

        Calendar other = Calendar.getInstance();

        if (other.getTimeInMillis() > calendar.getTimeInMillis()) {
            Log.i(TAG, "输入时间跨天");
            calendar.add(Calendar.DATE, 1);
        }
        Log.i(TAG, "输入时间与当前时间：" + sdf.format(calendar.getTime()) + ","
                + sdf.format((other.getTime())));
        long res = (calendar.getTimeInMillis() - other.getTimeInMillis()) / 1000;
        Log.i(TAG, "输入时间与当前时间差值（s）:" + res);
        return res;
    }

    /**
     * sub is a unit letter followed by a count of seconds; a non-numeric remainder comes back
     * unchanged. 'H' gives "hh:mm:ss", 'M' gives "mm:ss" with whole hours dropped, and any other
     * letter gives "ss" alone: "M3725" gives "02:05" and "S65" gives "05". Hours are padded but
     * not capped, so "H90000" gives "25:00:00".
     */
    private static String getTimeStr(String sub) {
        String time = sub.substring(1);
        if (!isNumeric(time)) {
            return time;
        }
        long times = Long.parseLong(time);
        long hour = times / 3600;
        long minute = (times % 3600) / 60;
        long second = (times % 3600) % 60;
        StringBuilder sb = new StringBuilder();
        if (sub.startsWith("H")) {
            if (hour < 10) {
                sb.append("0");
            }
            sb.append(hour);
            sb.append(":");
            if (minute < 10) {
                sb.append("0");
            }
            sb.append(minute);
            sb.append(":");
        }
        if (sub.startsWith("M")) {
            if (minute < 10) {
                sb.append("0");
            }
            sb.append(minute);
            sb.append(":");
        }
        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }

    /**
     * Returns the app's versionName, or "" when the package lookup fails.
     */
    public static String getVersion(Context paramContext) {
        try {
            return paramContext.getPackageManager().getPackageInfo(
                    paramContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Returns the app's versionCode, or 0 when the package lookup fails.
     */
    public static int getVersionCode(Context paramContext) {
        try {
            return paramContext.getPackageManager().getPackageInfo(
                    paramContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reports the default display's height in pixels from its DisplayMetrics.
     */
    public static int getWindowHeight(WindowManager windowManager) {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static String intToIp(int ip) {
        return String.valueOf(ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "."
                + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }


    /**
     * Accepts an optional minus, one or more digits, then any dots and digits, so "-3", "12.5" and
     * "12." match while ".5", "1e3" and "" do not.
     */
    public static boolean isDigit(String string) {
        if (string == null) {
            return false;
        } else {
            String pattern = "-?[0-9]+\\.*[0-9]*";
            return Pattern.compile(pattern).matcher(string).matches();
        }
    }

    public static boolean isEmail(String paramString) {
        if (paramString == null) {
            return false;
        } else {
            String pattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
            return Pattern.compile(pattern).matcher(paramString).matches();
        }
    }

    /**
     * Returns true when any character lies in U+4E00 to U+9FA5, testing one character at a time;
     * paramString must not be null.
     */
    public static boolean isHaveChina(String paramString) {
        boolean mark = false;
        for (int i = 0; i < paramString.length(); i++)
            if (String.valueOf(paramString.charAt(i)).matches("[\u4E00-\u9FA5]"))
                mark = true;
        return mark;
    }

    /**
     * True when either the GPS or the network location provider is enabled.
     */
    public static boolean isLocServiceEnable(Context paramContext) {

        LocationManager locationManager = (LocationManager) paramContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsEnabled || isNetEnabled;

    }

    /**
     * Accepts 11 digits starting with 1, optionally preceded by "+86" or "86"; anything else,
     * including spaces or dashes, fails.
     */
    public static boolean isMobileNO(String paramString) {
        if (paramString == null) {
            return false;
        }
        String pattern = "^((\\+86)|(86))?1\\d{10}$";
        return Pattern.compile(pattern).matcher(paramString).matches();
    }

    /**
     * Allows digits only, and the '*' lets the empty string match, so isNumeric("") is true;
     * getTimeStr uses this check before parseLong.
     */
    public static boolean isNumeric(String string) {
        if (string == null) {
            return false;
        } else {
            String pattern = "[0-9]*";
            return Pattern.compile(pattern).matcher(string).matches();
        }
    }

    /**
     * Requires a digit 1 to 9 followed by at least four digits, so five or more digits with no
     * leading zero.
     */
    public static boolean isQQ(String qq) {
        if (qq == null) {
            return false;
        }
        String pattern = "[1-9][0-9]{4,}";
        return Pattern.compile(pattern).matcher(qq).matches();
    }


    /**
     * Finds the first running process whose name equals the package name and reports whether its
     * importance is IMPORTANCE_FOREGROUND; no such process gives false.
     */
    public static boolean isRunningForeground(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        for(RunningAppProcessInfo appProcess : appProcesses){
            if(appProcess.processName.equals(packageName)){

                if(appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    return true;
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Polls isSSIDEnable once per second, at most 30 times, blocking the calling thread; returns
     * true when the SSID became enabled before the counter reached 30 and false otherwise.
     */
    public static boolean isSSIDAvailable(WifiUtil wifiUtil, String ssid) {

        int waitTime = 0;
        while (!wifiUtil.isSSIDEnable(ssid) && waitTime < 30) {
            ++waitTime;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (waitTime < 30) {
            return true;
        }

        return false;
    }

    /**
     * Compares the package of the top activity of the most recent task from getRunningTasks(1)
     * with this app's package, printing the top package and logging the outcome either way.
     */
    public static boolean isTopActivity(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = ctx.getPackageName();
        List<ActivityManager.RunningTaskInfo> tasks;
        tasks = manager.getRunningTasks(1);
        if (tasks.size() > 0) {
            System.out.println("*********************curr packageName:" + tasks.get(0).topActivity.getPackageName());
            if (packageName.equals(tasks.get(0).topActivity.getPackageName())) {
                Log.e(TAG, "顶部");
                return true;
            }
        }
        Log.e(TAG, "非顶部");
        return false;
    }

    /**
     * True when any running process named processName has IMPORTANCE_FOREGROUND; an empty process
     * list gives false.
     */
    public static boolean isTopActivity(Context context, String processName)
    {
        List<RunningAppProcessInfo> procInfos = ((ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if(procInfos.size() == 0)
        {
            return false;
        }
        else
        {
            for (ActivityManager.RunningAppProcessInfo tmp : procInfos) {
                if(tmp.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && tmp.processName.equals(processName))
                    return true;
            }
            return false;
        }
    }

    /**
     * Returns true when an active network of any type is available and connected; false with no
     * active network or when Global.context is null.
     */
    public static boolean isWifiOpen() {
        boolean wifiConnected = false;
        if (Global.context != null) {
            ConnectivityManager cm = (ConnectivityManager) Global.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isAvailable()) {
                wifiConnected = activeNetwork.isConnected();
            }

        }
        return wifiConnected;
    }


    // Header: 0xAA 0xBB, command, plain data length, checksum, encrypted length (2 bytes);
    // followed by the plain data and the encrypted command block.
    public static byte[] makeData(byte command, int cmd, byte[] data2,
            byte[] data1, String key) {
        // Byte 4, the checksum, is filled last because it covers bytes 5 and 6, the encrypted
        // length, which is known only after encryption.
        int headerLength = 7;
        int dataLength1 = data1 == null ? 0 : data1.length;
        int dataLength2 = data2 == null ? 0 : data2.length;

        byte[] header = new byte[headerLength];
        header[0] = (byte) 0xAA;
        header[1] = (byte) 0xBB;
        header[2] = command;
        // Only the low 8 bits of data1's length fit in this byte.
        header[3] = (byte) dataLength1;
        // The command block is cmd as two big-endian bytes followed by data2; this block, not
        // data1, is what gets encrypted.
        byte[] cmdArray = new byte[2 + dataLength2];
        cmdArray[0] = (byte) ((cmd >> 8) & 0xFF);
        cmdArray[1] = (byte) (cmd & 0xFF);

        if (data2 != null) {
            System.arraycopy(data2, 0, cmdArray, 2, dataLength2);
        }
        // A null from encrypt, for a key not 32 characters long or a failure inside AESCoder,
        // aborts the whole frame.
        byte[] encData = encrypt(cmdArray, key);
        if (encData == null) {
            return null;
        }

        int encDataLength = encData.length;
        header[5] = (byte) ((encDataLength >> 8) & 0xFF);
        header[6] = (byte) (encDataLength & 0xFF);

        // The checksum is the low byte of the sum of the two length bytes, every data1 byte and
        // the command block before encryption. Example: no data, cmd 0x0102 and a 16-byte
        // ciphertext give 0x00 + 0x10 + 0x01 + 0x02 = 0x13.
        int total = (header[5] & 0XFF) + (header[6] & 0XFF);

        if (data1 != null) {
            for (byte b : data1) {
                total += (b & 0XFF);
            }
        }

        for (int i = 0; i < cmdArray.length; ++i) {
            total += (cmdArray[i] & 0XFF);
        }

        header[4] = (byte) (total & 0XFF);

        // The frame is the header, then data1 in plain form, then the ciphertext.
        int msgLength = headerLength + dataLength1 + encData.length;
        byte[] msg = new byte[msgLength];
        System.arraycopy(header, 0, msg, 0, headerLength);
        if (data1 != null) {
            System.arraycopy(data1, 0, msg, headerLength, dataLength1);
        }
        System.arraycopy(encData, 0, msg, headerLength + dataLength1,
                encData.length);

        return msg;
    }

    /**
     * Builds the same seven-byte header as makeData with both encrypted-length bytes set to 0 and
     * no encrypted block, so the frame is the header then data1. The checksum is the low byte of
     * the sum of data1's bytes: {0x01, 0xFF} sums to 0x100 and gives 0x00.
     */
    public static byte[] makeDataForLocal(byte command, byte[] data1) {
        int headerLength = 7;
        int dataLength1 = data1 == null ? 0 : data1.length;

        byte[] header = new byte[headerLength];
        header[0] = (byte) 0xAA;
        header[1] = (byte) 0xBB;
        header[2] = command;
        header[3] = (byte) dataLength1;
        header[5] = (byte) 0;
        header[6] = (byte) 0;

        int total = (header[5] & 0XFF) + (header[6] & 0XFF);

        if (data1 != null) {
            for (int i = 0; i < data1.length; ++i) {
                total += (data1[i] & 0XFF);
            }
        }

        header[4] = (byte) (total & 0XFF);

        int msgLength = headerLength + dataLength1;
        byte[] msg = new byte[msgLength];
        System.arraycopy(header, 0, msg, 0, headerLength);
        if (data1 != null) {
            System.arraycopy(data1, 0, msg, headerLength, dataLength1);
        }

        return msg;
    }

    /**
     * Streams the file in 1024-byte chunks into MD5 and returns 32 lowercase hex characters; a
     * null, missing or non-regular file and any exception return null.
     */
    public static String md5(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            return null;
        }
        // BigInteger drops leading zero nibbles, so a digest starting 0x0A prints only 31 digits;
        // the loop pads back to 32.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        String hashValue = bigInt.toString(16);
        int space = 32 - hashValue.length();
        while (space > 0) {
            hashValue = "0" + hashValue;
            space -= 1;
        }
        return hashValue;
    }

    /**
     * Hashes str's bytes in the default charset; length 32 gives the full lowercase hex digest, 16
     * gives its middle characters 8 to 23, and any other length gives null.
     */
    public static String md5(String str, int length) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer();
            for (int offset = 0; offset < b.length; offset++) {
                // Adding 256 turns a negative byte into 0..255, and values below 16 get a leading
                // "0" so each byte takes exactly two characters.
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            if (length == 16) {
                str = buf.toString().substring(8, 24);
            } else if (length == 32) {
                str = buf.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return str;
    }


    /**
     * Draws RepeatableBitamp, then scales bitamp so its width is 64/108 of the first's and centres
     * it on a new canvas the size of the first. With no mode, DST_OVER puts the second image
     * behind the pixels already drawn, so it shows only where the first is transparent. Example:
     * width 108 and bitamp width 50 give scale 1.28 and a 64-pixel-wide overlay.
     */
    public static Bitmap mergeImg(Bitmap RepeatableBitamp,Bitmap bitamp,PorterDuffXfermode mode){

        int width = RepeatableBitamp.getWidth();
        int height = RepeatableBitamp.getHeight();

        Bitmap newmap = Bitmap.createBitmap(width, height, RepeatableBitamp.getConfig());
        Paint paint = new Paint();
        Canvas canvas = new Canvas(newmap);

        canvas.drawBitmap(RepeatableBitamp, 0, 0, paint);

        if(mode == null){
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER) );
        }else{
            paint.setXfermode(mode);
        }
        Matrix mMatrix = new Matrix();
        float imgScale = ( width * 64f ) / (float) ( bitamp.getWidth() * 108);
        mMatrix.postScale(imgScale, imgScale);
        Bitmap newBitmap = Bitmap.createBitmap(bitamp, 0, 0, bitamp.getWidth(), bitamp.getHeight(), mMatrix, true);
        canvas.drawBitmap(newBitmap,width/2 - (newBitmap.getWidth()/2), height/2 - (newBitmap.getHeight()/2), paint);

        return newmap;
    }

    /**
     * Opens the system location settings; no FLAG_ACTIVITY_NEW_TASK is set, so context should be
     * an Activity.
     */
    public static void openLocation(Context context) {
        Intent localIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(localIntent);
    }

    /**
     * Finds the four-character marker and takes the six characters after it as the code, returning
     * them only when all six are digits; with the marker at index 3 the code is characters 7 to
     * 12. Null, a message under 10 characters, a missing marker or too few characters after it
     * give null.
     */
    public static String parseValidateCode(String sms) {
        if(sms!=null){
            if(sms.length()<10){
                return null;
            }
            int index = sms.indexOf("验证码为");
            if(index < 0 || index + 10 > sms.length()){
                return null;
            }
            String code = sms.substring(index+4,index+10);
            if(code.matches("\\d+")){
                return code;
            }
        }
        return null;
    }

    /**
     * Prints bytes offset through offset + length - 1 to standard output as uppercase two-digit
     * hex, each followed by a space, then a newline; the range must lie inside bs.
     */
    public static void printHex(byte[] bs, int offset, int length) {
        if (bs == null) {
            return;
        }

        for (int i = offset; i < offset + length; ++i) {
            String hex = Integer.toHexString(bs[i] & 0XFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex.toUpperCase() + " ");
        }
        System.out.println("");
    }

    /**
     * Uses the same formatting but appends to b, with a trailing space and no newline: {0x0A,
     * 0xFF} appends "0A FF ". byteToHex, by contrast, puts the space before each byte.
     */
    public static void printHex(byte[] bs, StringBuilder b) {
        if (bs == null) {
            return;
        }

        for (int i = 0; i < bs.length; ++i) {
            String hex = Integer.toHexString(bs[i] & 0XFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            b.append(hex.toUpperCase() + " ");
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest dp: density 2 maps 5 px to 2.5 + 0.5 = 3
     * dp.
     */
    public static int px2dp(Context context, float pxValue){
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Below API 19 builds a new array without index idx, leaving the input untouched;
     * getJSONObject there means every element must be a JSON object. From API 19 the item is
     * removed in place and the same array is returned, so callers should use the return value
     * either way.
     */
    public static JSONArray removeJsonArrayItem(JSONArray jsonArray, int idx)
            throws JSONException {
        if (Build.VERSION.SDK_INT < 19) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < jsonArray.length(); ++i) {
                if (i == idx) {
                    continue;
                }
                result.put(jsonArray.getJSONObject(i));
            }
            return result;
        } else {
            jsonArray.remove(idx);
            return jsonArray;
        }
    }

    /**
     * setBackground exists from API 16; older versions use setBackgroundDrawable.
     */
    public static void setBackgroundCompatible(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Moves the cursor to the end of the text; the Spannable cast holds because an EditText's text
     * is Editable.
     */
    public static void setCursorPosition(EditText txt) {
        if (txt == null) {
            return;
        }
        CharSequence text = txt.getText();
        if (text != null) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    /**
     * Centres the dialog and sets its height to 60% of the display height, a 1920 px display
     * giving 1152 px; the width in the attributes is left as it was.
     */
    public static void setDialogSize(Activity context, Dialog dialog) {
        Window dialogWindow = dialog.getWindow();
        LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager m = context.getWindowManager();
        Display d = m.getDefaultDisplay();
        p.height = (int) (d.getHeight() * 0.6);
        dialogWindow.setAttributes(p);
    }

    /**
     * Duration 1 here and 0 in the showToast overloads match Toast.LENGTH_LONG and
     * Toast.LENGTH_SHORT.
     */
    public static void showLongToast(Context context, int mess) {
        showToast(context, mess, 1);
    }

    public static void showLongToast(Context context, String mess) {
        showToast(context, mess,1);
    }

    public static void showLongToast(String string) {
        showToast(Global.context, string, 1);
    }

    public static void showToast(int mess) {
        showToast(Global.context, mess,0);
    }

    public static void showToast(Context context, int mess) {
        showToast(context, mess,0);
    }

    /**
     * Resolves the string resource through the given context before delegating to the String
     * overload.
     */
    public static void showToast(Context context, int mess,int time) {
        showToast(context, context.getResources().getString(mess),time);
    }

    public static void showToast(Context context, String mess) {
        showToast(context, mess,0);
    }

    /**
     * One Toast shared by every showToast call: the first call creates it with its context, and
     * later calls only change its text and duration, so a new message replaces the one on screen
     * instead of queueing behind it, and later contexts are ignored.
     */
    private static Toast mToast;
    public static void showToast(Context context, String mess,int time) {
        if (mToast == null) {
            mToast = Toast.makeText(context, mess, time);
        } else {
            mToast.setText(mess);
            mToast.setDuration(time);
        }
        mToast.show();
    }

    public static void showToast(String string) {
        showToast(Global.context, string,0);
    }



    /**
     * Decodes privateKey from Base64 as a PKCS#8 key through the "BC" provider, signs src's UTF-8
     * bytes with SHA1withRSA and returns the signature as unwrapped Base64; any failure, such as a
     * missing provider or a bad key, is printed and yields null.
     */
    public static String sign(String src, String privateKey) {
        try {
            RSAPrivateKey priKey = (RSAPrivateKey) KeyFactory.getInstance("RSA", "BC")
                    .generatePrivate(
                            new PKCS8EncodedKeySpec(Base64.decode(privateKey,
                                    Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(priKey);
            s.update(src.getBytes("UTF-8"));
            byte[] signedBytes = s.sign();
            return new String(Base64.encode(signedBytes, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes every character outside the set that type selects, then trims: 0 keeps letters,
     * digits and CJK characters U+4E00 to U+9FA5, 1 keeps letters and digits, 2 also keeps '_',
     * '@' and '.', and 3 keeps digits and '.'. For example type 1 turns "a-b c" into "abc".
     */
    public static String stringFilter(String str,int type) {
        String regEx =null;
        switch (type) {
            case 0:
                regEx="[^a-zA-Z0-9\u4E00-\u9FA5]";
                break;
            case 1:
                regEx="[^a-zA-Z0-9]";
                break;
            case 2:
                regEx="[^a-zA-Z0-9FA5_@.]";
                break;
            case 3:
                regEx="[^0-9.]";
                break;

            default:
                break;
        }
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Captures the window's decor view through convertViewToBitmap, so the result is the decor
     * view's drawing cache.
     */
    public static Bitmap takeScreenShot(Activity activity){
        View view = activity.getWindow().getDecorView();
        Bitmap bmp = convertViewToBitmap(view);
        return bmp;
    }

    /**
     * Accepts only a non-empty string of exactly 12 characters; its content is not checked.
     */
    public static boolean validateDeviceType(String deviceType){
        if(!TextUtils.isEmpty(deviceType) && deviceType.length() == 12){
            return true;
        }
        return false;
    }
}

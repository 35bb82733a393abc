/*
 * Keeps one device's daily appointment schedule as 48 half-hour slots. Depending on the type
 * attribute, it reloads one reported byte of the schedule, answers a query about a minute of the
 * day, or computes an add, delete or edit and hands the result on. perform restores the slots from
 * a static per-device map, resolves data into tempData, then branches. Only refreshBytes writes
 * the slots back to that map, so add, del and edit work on copies. Each result is put in value and
 * passed with condition and name to ActionUtil.performAction.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.Log;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ActionUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointAction extends BaseAction {
    /**
     * Set through setAttribute and selects the branch in perform: refresh, del, add, edit,
     * isAppointTime or nextAppointTime. Any other non-empty type does nothing and returns true.
     */
    private String type;
    /**
     * Expression that getRealValue resolves into tempData: minutes of the day, a start_end pair of
     * minutes, or for edit two such pairs joined by T.
     */
    private String data;
    /**
     * One-based number of the 8-slot group that refresh overwrites, so 1 covers slots 0 to 7 and 6
     * covers slots 40 to 47.
     */
    private String index;
    private Condition condition;
    /**
     * Slot i covers minutes i*30 up to i*30+30 of the day; 1 means booked and 0 free.
     */
    private int[] appointInts = new int[48];
    private String tempData;

    /**
     * Splits a byte into eight bits, most significant first, so 5 gives 0,0,0,0,0,1,0,1.
     * refreshBytes depends on this order to put the first bit into the earliest slot of a group.
     */
    private int[] byteToBits(byte b) {
        //高位在前
        int[] bits = new int[8];
        for (int i = 7; i >= 0; i--) {
            bits[bits.length - i - 1] = (b >> i) & 1;
        }
        return bits;
    }

    /**
     * Combines the first four array elements big-endian into one number, so the array needs at
     * least four elements.
     */
    private long bytesToLong(byte[] bytes) {
        long lon = 0;
        lon = lon + ((bytes[0] & 0xFF) << 24);
        lon = lon + ((bytes[1] & 0xFF) << 16);
        lon = lon + ((bytes[2] & 0xFF) << 8);
        lon = lon + ((bytes[3] & 0xFF));
        return lon;
    }

    /**
     * Reverses byteToBits: the last element counts 1, the one before it 2, and so on, so
     * 0,0,0,0,0,1,0,1 gives 5. The long result keeps the 2^24 products in updateValue within
     * range.
     */
    private long decodeBinaryString(int[] bits) {
        long sum = 0;
        for (int i = 0; i < bits.length; i++) {
            int n = bits[bits.length - 1 - i];
            sum += n * Math.pow(2, i);
            Log.i("ccj", "result: " + sum);
        }
        Log.i("ccj", "result All: " + sum);
        return sum;
    }


    /**
     * Last known slots per device id, stored as 48 comma-joined digits. Because it is static,
     * every instance working on the same device shares it.
     */
    private static Map<String, String> map = new HashMap<>();

    @Override
    public boolean perform(XmlContainer xmlContainer, Context context, Object... objects) {
        // With no type or no data there is nothing to do, and this is reported as failure.
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        if (data == null) {
            return false;
        }

        // The stored string is used only if it splits into exactly 48 entries; otherwise the slots
        // keep whatever this instance already held.
        if (map.get(xmlContainer.getDevice().getId()) != null) {
            String[] splitData = map.get(xmlContainer.getDevice().getId()).split(",");
            if (splitData.length == appointInts.length) {
                for (int i = 0; i < splitData.length; i++) {
                    appointInts[i] = Integer.parseInt(splitData[i]);
                }
            }
        }

        // Every branch below reads this resolved string, evaluated with default 0 and repeat mode
        // down.
        tempData = getRealValue(xmlContainer, data, "0", "down", objects);
        Log.i("ccj ", "perform tempData2: " + tempData);
        if ("refresh".equals(type)) {
            refreshBytes(xmlContainer);

            return true;
        }
        int[] tempInt;
        String[] temp;
        int first;
        int last;
        if ("del".equals(type)) {
            //需要设为0
            temp = tempData.split("_");
            // Input that is not exactly two parts leaves everything unchanged but still counts as
            // success.
            if (temp.length != 2) {
                return true;
            }
            tempInt = new int[48];
            System.arraycopy(appointInts, 0, tempInt, 0, tempInt.length);
            // Clears slots from start/30 up to, but not including, end/30; for example, 60_180
            // clears slots 2, 3, 4 and 5.
            first = Integer.valueOf(temp[0]) / 30;
            last = Integer.valueOf(temp[1]) / 30;
            for (int i = first; i < last; i++) {
                tempInt[i] = 0;
            }
            updateValue(xmlContainer, tempInt);
            return true;
        } else if ("add".equals(type)) {
            //需要设为1
            temp = tempData.split("_");
            if (temp.length != 2) {
                return true;
            }
            tempInt = new int[48];
            System.arraycopy(appointInts, 0, tempInt, 0, tempInt.length);
            // For 60_120, slots 2 and 3 are booked. If either is already booked, value error is
            // reported through the condition action, nothing is sent, and false is returned.
            first = Integer.valueOf(temp[0]) / 30;
            last = Integer.valueOf(temp[1]) / 30;
            for (int i = first; i < last; i++) {
                if (tempInt[i] == 0) {
                    tempInt[i] = 1;
                } else {
                    value = "error";
                    ActionUtil.performAction(xmlContainer, condition, name);
                    return false;
                }
            }
            updateValue(xmlContainer, tempInt);
            return true;
        } else if ("edit".equals(type)) {
            //先去掉新增前选择的时间段，再添加修改的时间段
            String[] str2 = tempData.split("T");
            // Old and new ranges come joined by T. For 60_120T90_150, slots 2 and 3 are cleared
            // first and then slots 3 and 4 are booked, so the new range may overlap the old one
            // but no other booking.
            if (str2.length != 2) {
                return true;
            }
            int[] modifyInts = new int[48];
            String[] str3 = str2[0].split("_");
            String[] str4 = str2[1].split("_");
            if (str3.length != 2 || str4.length != 2) {
                return true;
            }
            System.arraycopy(appointInts, 0, modifyInts, 0, modifyInts.length);
            int delStart = Integer.valueOf(str3[0]) / 30;
            int delEnd = Integer.valueOf(str3[1]) / 30;
            int addStart = Integer.valueOf(str4[0]) / 30;
            int addEnd = Integer.valueOf(str4[1]) / 30;
            for (int i = delStart; i < delEnd; i++) {
                modifyInts[i] = 0;
            }
            for (int i = addStart; i < addEnd; i++) {
                if (modifyInts[i] == 0) {
                    modifyInts[i] = 1;
                } else {
                    value = "error";
                    ActionUtil.performAction(xmlContainer, condition, name);
                    return false;
                }
            }
            updateValue(xmlContainer, modifyInts);
            return true;
        } else if ("isAppointTime".equals(type)) {
            // tempData is minutes of the day; 75 gives hour 1, minute 15 and slot 2.
            int temp2 = Integer.parseInt(tempData);
            int hour = temp2 / 60;
            int min = temp2 % 60;
            int newAppointmentTime = (hour * 2) + (min / 30);
            if (appointInts[newAppointmentTime] == 1) {
                value = "true";
            } else {
                value = "false";
            }
            ActionUtil.performAction(xmlContainer, condition, name);
            return true;
        } else if ("nextAppointTime".equals(type)) {
            int temp2 = Integer.parseInt(tempData);
            int hour = temp2 / 60;
            int min = temp2 % 60;
            int newAppointmentTime = (hour * 2) + (min / 30);
            int start = 0;
            int end = 0;
            // If the given slot is booked, value becomes the whole booked run around it. With
            // slots 4 to 6 booked and 150 minutes (slot 5), start is 4 and end is 7, giving
            // 120_210.
            if (appointInts[newAppointmentTime] == 1) {
                for (int i = newAppointmentTime; i >= 0; i--) {
                    // At slot 0 the run starts at 0 when that slot is booked; otherwise the zero
                    // check below gives start 1.
                    if (i == 0 && appointInts[0] == 1) {
                        start = i;
                        break;
                    }
                    if (appointInts[i] == 0) {
                        start = i + 1;
                        break;
                    }
                }
                for (int i = newAppointmentTime; i < appointInts.length; i++) {
                    // Reaching the last slot ends the run at 48 if that slot is booked, otherwise
                    // at 47.
                    if (i == appointInts.length - 1) {
                        if (appointInts[appointInts.length - 1] == 1) {
                            end = appointInts.length;
                        } else {
                            end = appointInts.length - 1;
                        }
                        break;
                    }
                    if (appointInts[i] == 0) {
                        end = i;
                        break;
                    }
                }
                value = (start * 30) + "_" + (end * 30);
                Log.i("ccj", "value change1: " + value);
            } else {
                // Otherwise value is the first booked run after the given slot. mark records that
                // a run has begun, and end stays 48 if the run lasts to the end of the day. If
                // there is no later booking, start and end stay 0, giving 0_0.
                boolean mark = false;
                for (int i = newAppointmentTime; i < appointInts.length; i++) {
                    if (appointInts[i] == 1) {
                        if (!mark) {
                            // A run that starts in slot 47 is closed at once as 1410_1440.
                            if (i == appointInts.length - 1) {
                                start = appointInts.length - 1;
                                end = appointInts.length;
                                break;
                            }
                            mark = true;
                            start = i;
                            end = appointInts.length;
                        }
                    } else if (appointInts[i] == 0) {
                        if (mark) {
                            end = i;
                            break;
                        }
                    }
                }
                value = (start * 30) + "_" + (end * 30);
                Log.i("ccj", "value change2: " + value);
            }
            ActionUtil.performAction(xmlContainer, condition, name);
            return true;
        }
        return true;
    }

    /**
     * Packs the 48 slots into two numbers of 24 slots each. Each number holds three 8-slot groups
     * from the most significant byte down, with a low byte of 85 for slots 0 to 23 and 170 for
     * slots 24 to 47.
     */
    private void updateValue(XmlContainer xmlContainer, int[] tempInt) {
        // An array that is not a full day of slots is ignored, and no action runs.
        if (tempInt.length != 48) {
            return;
        }
        int[] temp0 = new int[8];
        int[] temp1 = new int[8];
        int[] temp2 = new int[8];
        int[] temp3 = new int[8];
        int[] temp4 = new int[8];
        int[] temp5 = new int[8];
        System.arraycopy(tempInt, 0, temp0, 0, temp0.length);
        System.arraycopy(tempInt, 8, temp1, 0, temp1.length);
        System.arraycopy(tempInt, 16, temp2, 0, temp2.length);
        System.arraycopy(tempInt, 24, temp3, 0, temp3.length);
        System.arraycopy(tempInt, 32, temp4, 0, temp4.length);
        System.arraycopy(tempInt, 40, temp5, 0, temp5.length);

        Log.i("ccj ", "decodeBinaryString(bits0) " + decodeBinaryString(temp0));
        for (int i = 0; i < temp0.length; i++) {
            Log.i("ccj ", "decodeBinaryString i： " + temp0[i]);
        }

        Log.i("ccj ", "decodeBinaryString(bits1) " + decodeBinaryString(temp1));
        Log.i("ccj ", "decodeBinaryString(bits2) " + decodeBinaryString(temp2));
        // With only slots 0 and 1 booked, the first group is 11000000, which is 192, so value is
        // 192*16777216+85 = 3221225557.
        value = "" + ((decodeBinaryString(temp0) * 16777216) + (decodeBinaryString(temp1) * 65536) + (decodeBinaryString(temp2) * 256) + 85);
        Log.i("ccj", "value change before 12: " + value);
        // value is overwritten between the two performAction calls, so each call runs with its own
        // half of the day in value.
        ActionUtil.performAction(xmlContainer, condition, name);
        value = "" + ((decodeBinaryString(temp3) * 16777216) + (decodeBinaryString(temp4) * 65536) + (decodeBinaryString(temp5) * 256) + 170);
        Log.i("ccj", "value change after 12: " + value);
        ActionUtil.performAction(xmlContainer, condition, name);
    }


    /**
     * Overwrites one 8-slot group with the bits of tempData, rebuilds the booked ranges as JSON in
     * value, saves the slots to map, and fires the condition action.
     */
    private void refreshBytes(XmlContainer xmlContainer) {
        Log.i("ccj", "tempData: " + tempData + " index: " + index);

        // With no index, nothing changes and no action runs.
        if (TextUtils.isEmpty(index)) {
            return;
        }
        int indexTemp = Integer.parseInt(index);
        try {
            // The number is cut to its low byte, so 255 with index 2 books slots 8 to 15, with the
            // earliest slot taken from the most significant bit.
            byte data0 = (byte) Integer.parseInt(tempData);
            int[] temp0 = byteToBits(data0);
            for (int i = 0; i < temp0.length; i++) {
                appointInts[((indexTemp - 1) * 8) + i] = temp0[i];
            }
            int i = 0;
            JSONArray jsonArray = new JSONArray();
            boolean isChanged = false;
            int start = 0;
            // Each run of booked slots becomes an object whose s and e are minutes; slots 2 and 3
            // give s 60 and e 120.
            for (i = 0; i < appointInts.length; i++) {
                if (appointInts[i] == 1) {
                    if (!isChanged) {
                        // A new run starting in the final slot is emitted here as 1410 to 1440.
                        if (i == appointInts.length - 1) {
                            start = (appointInts.length - 1);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("s", start * 30);
                            jsonObject.put("e", appointInts.length * 30);
                            jsonArray.put(jsonObject);
                            continue;
                        }
                        isChanged = true;
                        start = i;
                        Log.i("ccj", "start i : " + i);
                    }
                } else if (appointInts[i] == 0) {
                    if (isChanged) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("s", start * 30);
                        jsonObject.put("e", i * 30);
                        jsonArray.put(jsonObject);
                        Log.i("ccj", "end i : " + i);
                        isChanged = false;
                    }
                }
            }
            // Closes a run that lasts until the end of the day.
            if (isChanged) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("s", start * 30);
                jsonObject.put("e", appointInts.length * 30);
                jsonArray.put(jsonObject);
            }
            Log.i("ccj", "jArray.toString(): " + jsonArray.toString());
            value = jsonArray.toString();
            Log.i("ccj", "value change3: " + value);

            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < appointInts.length; j++) {
                sb.append(appointInts[j]);
                sb.append(",");
            }
            // Drops the trailing comma; the string always holds 48 entries.
            sb.deleteCharAt(sb.length() - 1);
            // Stored under the device id, so the next perform on any instance for this device
            // restores these slots.
            map.put(xmlContainer.getDevice().getId(), sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even if building the JSON failed, in which case value keeps its earlier content.
        ActionUtil.performAction(xmlContainer, condition, name);
    }

    /**
     * This is the condition passed to every ActionUtil.performAction call. It is not a String, so
     * setAttribute cannot fill it.
     */
    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    @Override
    public String getValue() {
        Log.i("ccj", "getValue: " + value);
        return value;
    }

}

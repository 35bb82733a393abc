/*
 * Computes a local variable and stores it in ViewGlobal under the action name, the device id and
 * the negated isChild flag of the container. With timeFormat and timeType both set, calcTime
 * parses the evaluated value as a date and shifts it by step units. Otherwise the evaluated value
 * is stored as it is. Formats starting with @ are first replaced by localized device text.
 */
package com.garrevan.view.action;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garrevan.base.util.Log;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.util.ViewGlobal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 本地变量。
 * 
 * 保存到系统变量中。
 */
public class VarAction extends BaseAction {
	/**时间格式*/
	private String timeFormat;
	/**显示格式*/
	private String dispFormat;
	/**时间类型*/
	private String timeType;
	/**小数位数，四舍五入时有用*/
	private String decimal = "0";
	/**四舍五入类型*/
	private String round = "down";
	/**步进值*/
	private String step = "0";

	/**
	 * Parses dateVal with timeFormat, moves it by step days, months or years through Calendar.set,
	 * which rolls overflow into higher fields, and formats it with dispFormat. An unknown type
	 * formats the current time, and a bad number or date gives an empty string.
	 */
	@SuppressLint("SimpleDateFormat") 
	private String calcTime(String timeType, String timeFormat,
			String dispFormat, String dateVal) {

		Calendar cal = Calendar.getInstance();
		
		SimpleDateFormat sdfInput = new SimpleDateFormat(timeFormat);
		SimpleDateFormat sdfOutputt = new SimpleDateFormat(dispFormat);
		try {
			if ("day".equals(timeType)) {
				// 设置为输入的时间
				cal.setTime(sdfInput.parse(dateVal));
				cal.set(Calendar.DATE, cal.get(Calendar.DATE)
						+ Integer.valueOf(step));
			} else if ("week".equals(timeType)) {
				cal.setTime(sdfInput.parse(dateVal));

				// The year is read from the positions yyyy holds in timeFormat, so dateVal must
				// match the format character for character.
				int inputYear =  Integer.valueOf(dateVal.substring(
						timeFormat.indexOf("yyyy"),
						timeFormat.indexOf("yyyy") + 4));
				int inputWeek = cal.get(Calendar.WEEK_OF_YEAR);

				long curTime = cal.getTimeInMillis();
				curTime += ((long) Integer.valueOf(step) )
						* 7 * 24 * 3600 * 1000;// 一周时间的毫秒间隔
				cal.setTimeInMillis(curTime);
				// Corrects the year for weeks that cross a year boundary; for example, input week
				// 52 with step 1 lands in week 1, and since that number is smaller and the year
				// has not advanced past the input year, the year goes up by one.
				int setYear = cal.get(Calendar.YEAR);
				int setWeek = cal.get(Calendar.WEEK_OF_YEAR);
				// 跨年的周按所属周年份显示
				if(Integer.valueOf(step)>0){
					if(setWeek<inputWeek){
						if(setYear <= inputYear)
							setYear = setYear+1;
					}
				}else{
					if(setWeek>inputWeek){
						if(setYear >= inputYear)
							setYear = setYear-1; 
					}else{
						if(setYear < inputYear){
							setYear = inputYear;
						}
					}
				}
				String yearShow = dispFormat.replace("yyyy", String.valueOf(setYear));
				String format="ww";
				String str= "";
					
				// ww is zero-padded to two digits, so week 3 gives 03; otherwise w takes the plain
				// number, and quote marks are stripped afterwards.
				if(yearShow.contains("ww")){
					if(setWeek<10){
						str = "0"+setWeek;
					}else{
						str=""+setWeek;
					}
				}else{
					format = "w";
					str =String.valueOf(setWeek);
				}
				
				yearShow = yearShow.replace(format, str);
                if(yearShow.contains("'")){
                    try {
                        yearShow = yearShow.replace("'","");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
				return yearShow;
			} else if ("month".equals(timeType)) {
				cal.setTime(sdfInput.parse(dateVal));
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)
						+ Integer.valueOf(step));
			} else if ("year".equals(timeType)) {
				cal.setTime(sdfInput.parse(dateVal));
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)
						+ Integer.valueOf(step));
			} else if ("timeMillis".equals(timeType)) {
				// Ignores dateVal and returns the current time in milliseconds.
				return String.valueOf(cal.getTimeInMillis());
			}
			return sdfOutputt.format(cal.getTime());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			Log.e("VarAction","timeFormat="+timeFormat + 
					" dispFormat="+dispFormat);
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public boolean perform(XmlContainer container, Context context, Object... args) {
		String tempValue = value;
		if (timeFormat !=  null && timeType !=null) {
			// The default is written back to the field, so later runs reuse it.
			if (dispFormat == null) {
				dispFormat = timeFormat;
			}
			String showFormat = dispFormat;
			String inputFormat = timeFormat;
			if(dispFormat.startsWith("@")){
				showFormat = DeviceResources.getLocalizedText(container.getDevice(), dispFormat);
			}
			if(timeFormat.startsWith("@")){
				inputFormat = DeviceResources.getLocalizedText(container.getDevice(), timeFormat);
			}
			
			tempValue = calcTime(timeType, inputFormat, showFormat, getRealValue(container, tempValue,
					decimal, round, args));
		} else {
			tempValue = getRealValue(container, tempValue, decimal, round, args);
		}

		if(container!=null){
			ViewGlobal.instance().addVar(name, tempValue, container.getDevice().getId(), !container.isChild());
		}
		return true;
	}
}

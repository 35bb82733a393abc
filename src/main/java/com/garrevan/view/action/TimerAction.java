/*
 * Counts a value by a step on a java.util.Timer. It runs the condition on each tick, with the
 * interval in seconds, and the end condition when the value reaches the end value. perform
 * evaluates var and parses step and end, then starts a single timer whose first run is immediate.
 * While the timer runs, a further perform only resets the values. A partial wake lock is held from
 * start until clear or the final tick cancels the timer.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.os.PowerManager;

import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ParserUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 计时器。
 */
public class TimerAction extends BaseAction {
	private static final String TAG = TimerAction.class.getSimpleName();
	/**执行间隔时间。单位：秒*/
	private String interval = "1";
	/**变量，计时的值*/
	private String var = null;
	/**步进值*/
	private String step = null;
	/**结束值*/
	private String end = null;
	/**计时的值*/
	private long intVar = 1;
	/**步进值*/
	private int intStep = 1;
	/**结束值*/
	private long intEnd = 0;
	/**命令执行步骤*/
	private Condition condition = null;
	/**命令结束步骤*/
	private Condition endCondition = null;
	/**定时器*/
	private Timer timer = null;
	/**
	 * Set by clear so that a run already under way returns early after releasing the wake lock.
	 */
	private boolean stop = false;
	private Context context;
	
	/*************************** 自己管理终端电源锁 ***************************/
	/** 电源管理 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Acquires at most one lock, and only after perform has stored a context.
	 */
	private void acquireWakeLock() {
		if (null == wakeLock && context != null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					"PostLocationService");
			if (null != wakeLock) {
				wakeLock.acquire();
			}
		}
	}

	/**
	 * var is evaluated as an expression with no decimals and must give digits, else false; step
	 * and end keep their earlier values when null or not digits.
	 */
	private boolean initValue(XmlContainer container){
		Log.i(TAG, "Init timer value.");
		String realVar = ParserUtil.calcExpress(container, var, 0, "down");
		if (realVar == null || !Util.isDigit(realVar)) {
			Log.e(TAG, "timer 参数 var="+var+"格式错误");
			return false;
		}
		intVar = Long.parseLong(realVar);
		if (step != null && Util.isDigit(step)) {
			intStep = Integer.parseInt(step);
		}
		if (end != null && Util.isDigit(end)) {
			intEnd = Long.parseLong(end);
		}
		return true;
	}
	
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void clear() {
		if (timer != null) {
			releaseWakeLock();
			timer.cancel();
			timer = null;
			stop = true;
			Log.e(TAG, "Timer " + name + "销毁.");
		}
	}

	@Override
	public String getValue() {
		return String.valueOf(intVar);
	}

	public boolean isRunning() {
		return timer != null;
	}

	@Override
	public boolean perform(final XmlContainer container, Context context, Object... args) {
		if (var == null) {
			return false;
		}
		if (timer != null) {
			Log.e(TAG, "Timer 正在执行中.");
			if(!initValue(container)){
				return false;
			}
		} else {
			if(!initValue(container)){
				return false;
			}
		}
		this.context = context;
		
		int intInterval = Integer.parseInt(interval);
		
		if (timer == null) {
			timer = new Timer();
			stop = false;
			acquireWakeLock();
			// Example: var 0, default step 1, end 3, interval 1: runs at 0, 1 and 2 seconds set
			// the value to 1, 2 and 3, each runs condition, and the third also runs endCondition
			// and cancels.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(stop){
						releaseWakeLock();
						return;
					}
					// A value already at end runs condition once and stops without endCondition.
					if (intVar == intEnd) {
						releaseWakeLock();
						ActionUtil.performAction(container, condition);
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						return;
					}
					
					intVar += intStep;
					ActionUtil.performAction(container, condition);
					if (intVar == intEnd) {
						releaseWakeLock();
						ActionUtil.performAction(container, endCondition);
						if (timer != null) {
							timer.cancel();
						}
						timer = null;
						Log.e(TAG, "Timer因为时间到而销毁.");
					}
				}
			}, 0, intInterval * 1000);
		}
		
		return true;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setEndCondition(Condition endCondition) {
		this.endCondition = endCondition;
	}
}

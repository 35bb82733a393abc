/*
 * Repeating task kept once per name in CirculationTask: perform stores the container and adds the
 * task, each doAction call advances a counter and runs the condition every interval calls, and
 * clear removes it and runs the end condition.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ActionUtil;

/**
 * 循环任务。
 */
public class TaskAction extends BaseAction {
    /**检测时间间隔。*/
	private String interval = "100";

	/**
	 * perform presets this to interval, so the first doAction fires at once; with interval 100 it
	 * fires on that first call and then on every 100th call.
	 */
	private int count = 0;

	/**
	 * Number of times the condition ran, returned by getValue.
	 */
	private int doCount = 0;

	private Condition condition = null;

	private Condition endCondition = null;

	private XmlContainer container = null;

	/**
	 * Resets both counters before removing the task, then runs endCondition against the last
	 * stored container.
	 */
	@Override
	public void clear() {
		count = -1;
		doCount = 0;
		CirculationTask.instance().removeTask(this);
		ActionUtil.performAction(container, endCondition);
	}

	public void doAction() {
		count++;

		if (count >= Integer.parseInt(interval)) {
			count = 0;
			doCount++;
			ActionUtil.performAction(container, condition);
		}
	}

	public String getInterval() {
		return interval;
	}

	@Override
	public String getValue() {
		return String.valueOf(doCount);
	}

	public XmlContainer getXmlContainer() {
		return container;
	}

	@Override
	public boolean perform(XmlContainer container, Context context, Object... args) {
		this.container = container;
		if (!CirculationTask.instance().isTaskExists(name)) {
			count = Integer.parseInt(interval);
			CirculationTask.instance().addTask(this);
		}

		return true;
	}

	public void resetCount() {
		count = 0;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setEndCondition(Condition endCondition) {
		this.endCondition = endCondition;
	}
}

/*
 * Runs every registered TaskAction on one shared Timer that fires immediately and then every 10
 * milliseconds. The single instance holds the task list, and every access to it is synchronized on
 * the list itself, so a tick, an add and a removal never overlap. Adding a task starts the timer
 * when none exists, and removing the last task cancels it. clear empties the list and stops the
 * timer whether or not tasks remain.
 */
package com.garrevan.view.action;

import com.garrevan.base.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CirculationTask {
	private static final String TAG = "CirculationTask";

	private static CirculationTask circulationTask = new CirculationTask();

	public static CirculationTask instance() {
		return circulationTask;
	}

	private List<TaskAction> tasks = new ArrayList<TaskAction>();
	private Timer timer = null;

	private CirculationTask() {

	}

	public void addTask(TaskAction taskAction) {
		synchronized (tasks) {
			tasks.add(taskAction);

			if (timer == null) {
				perform();
			}
		}
	}

	public void clear() {
		synchronized (tasks) {
			tasks.clear();
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
			Log.e(TAG, "Task timer 销毁.");
		}
	}

	public boolean isTaskExists(String name) {
		synchronized (tasks) {
			for (TaskAction task : tasks) {
				// Tasks are matched by name here, whereas removeTask matches by identity.
				if (task.getName().equals(name)) {
					return true;
				}
			}

			return false;
		}
	}

	public boolean perform() {
		// 定时器只创建一次
		if (timer != null) {
			Log.e(TAG, "循环任务正在执行中.");
			return false;
		}

		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (tasks) {
					for (Iterator<TaskAction> iterator = tasks.iterator(); iterator.hasNext();) {
						TaskAction task = iterator.next();
						// Tasks run on the timer thread while the list lock is held, so a slow
						// doAction delays later tasks and blocks addTask and removeTask.
						task.doAction();
					}
				}
			}

		}, 0, 10);
		return true;
	}

	public void removeTask(TaskAction taskAction) {
		synchronized (tasks) {
			for (Iterator<TaskAction> iterator = tasks.iterator(); iterator.hasNext();) {
				TaskAction task = iterator.next();
				if (task == taskAction) {
					iterator.remove();
					break;
				}
			}

			// The timer is cancelled inside the lock, so a later addTask sees the null timer and
			// starts a new one.
			if (tasks.size() == 0 && timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}
}

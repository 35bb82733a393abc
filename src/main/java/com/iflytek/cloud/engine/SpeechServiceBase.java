/*
 * Adds shared engine session, context and worker-thread state on top of the parameter base. Flag
 * setting and readiness checks only reach the session when one has been assigned.
 */
package com.iflytek.cloud.engine;

import android.content.Context;
import android.os.HandlerThread;

import com.iflytek.cloud.log.SpeechLogger;

public abstract class SpeechServiceBase extends SpeechEngineBase {

	protected Object lock = null;
	protected volatile EngineSession engine = null;
	protected Context context = null;
	protected volatile HandlerThread workerThread = null;
	
	public SpeechServiceBase(){
	}
	
	protected String getTagName(){
		return this.getClass().toString();
	}
	
	public void setEngineFlag(boolean flag){
		if (null != engine){
			engine.setFlag(flag);
		}
	}
	
	
	protected HandlerThread startWorkerThread(String name){
		workerThread = new HandlerThread(name);
		workerThread.start();
		return workerThread;
	}
	protected boolean isEngineReady(){
		// False whenever no engine session is set.
		return ((null != engine) && engine.isReady());
	}

	@Override
	protected void finalize() throws Throwable {
		SpeechLogger.logDebug(getTagName() + " finalize called");
		super.finalize();
	}
}

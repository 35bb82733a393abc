/*
 * Keeps a per-engine parameter set and decides which engine type to use from the global setting,
 * the load state and the engine_type parameter. getParam, setParam and setParams read and edit the
 * same map that resolveEngineType consults.
 */
package com.iflytek.cloud.engine;

import android.text.TextUtils;

import com.iflytek.cloud.SpeechConfig;
import com.iflytek.cloud.params.SpeechParams;
import com.iflytek.msc.MSC;
import com.iflytek.speech.EngineConfig;

public abstract class SpeechEngineBase {
	
	protected SpeechParams 		params = new SpeechParams();
	
	public SpeechEngineBase(){
	}
	
	public static enum EngineType{
		MSC,
		PLUS,
		AUTO;
	}
	
	/**
	 * Checks run in order: no global setting gives MSC, and a non-AUTO setting wins. If MSC is not
	 * loaded the result is PLUS. engine_type local gives PLUS, and mix gives PLUS only with an
	 * available config. A tts engine with an available config also gives PLUS.
	 */
	protected EngineType resolveEngineType(String engineName, EngineConfig config){
		SpeechConfig setting = SpeechConfig.getInstance();
		if (null == setting){
			return EngineType.MSC;
		}
		
		if (setting.getEngineType() != EngineType.AUTO){
			return setting.getEngineType();
		}
		
		if (! MSC.isLoaded()){
			return EngineType.PLUS;
		}
		
		String op = this.getParam("engine_type");
		
		if ("local".equals(op)){
			return EngineType.PLUS;
		}else if ("mix".equals(op)){	
			if (null != config && config.isAvailable()){
				return EngineType.PLUS;
			}else{
				return EngineType.MSC;
			}
		}
		
		if ("tts".equals(engineName) && null != config && config.isAvailable()){
			return EngineType.PLUS;
		}
	
		return EngineType.MSC;
	}
	
	public String getParam(String key){
		String r = null;
		
		// The reserved key params returns the whole map serialized as key=value pairs.
		if ("params".equals(key)){
			r = this.params.toString();
		}else{
			r = this.params.get(key);
		}

		return r;
	}
	
	public boolean setParams(SpeechParams p){
		// Stores a copy, so later edits to p do not reach this engine.
		params = p.copy();
		return true;
	}
	
	
	public boolean setParam(String key, String val){
		if(TextUtils.isEmpty(key)){
			return false;
		}
		// For params, an empty value wipes every entry, and otherwise the pairs are merged in; for
		// other keys an empty value removes the key.
		if(key.equals("params")){
			//key为“params”时，批量传入
			if(TextUtils.isEmpty(val)){
				params.clear();
			}else{
				params.parseKeyValues(val);
			}
			return true;
		}else if(TextUtils.isEmpty(val)){
			return params.remove(key);
		}else{
			params.put(key, val);
			return true;
		}
	}
}

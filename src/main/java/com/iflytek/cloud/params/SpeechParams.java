/*
 * Maintains a string-to-string parameter map that is parsed from and serialized to comma-separated
 * key=value text, with typed getters that fall back to defaults. Keys can be renamed into aliases,
 * and values escaped so they survive the comma format. Other sets can be merged or copied in.
 * Writes through put ignore empty keys and values, while parseKeyValues stores whatever follows
 * the equals sign.
 */
package com.iflytek.cloud.params;

import android.text.TextUtils;

import com.iflytek.cloud.log.SpeechLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  Msc SDK 内部参数组维护类。
 */
public class SpeechParams {

	HashMap<String, String> map = new HashMap<String, String>();
	
	public SpeechParams(){
	}

	/**
	 * 
	 * @param params  "," 分割的参数串
	 * @param namesToHide 需要重命名的key array
	 */
	public SpeechParams(String params, String[][] namesToHide){
		// Parsing clears the map first, so the renames then act only on the parsed keys.
		setFromString(params);
		renameKeys(namesToHide);
	}
	
	
	
	/**
	 * 将字符串参数值中的元字符（逗号、换行、空格）替换为“|”
	 * @param val
	 * @return 修改后的字符串，输入为空时返回 null
	 */
	public static String escapeValue(String val){
		String rval = null;
		if (TextUtils.isEmpty(val)){
			rval = null;
		}else{
			// Replaces each comma, newline and space with a pipe, e.g. "a b,c" becomes "a|b|c", so
			// the value cannot split a pair in the toString output.
			rval = val.replaceAll("[,\n ]", "|");	
		}
		return rval;
	}	
	
	
	/**
	 * 获取存储在其中的整数值，如果没有就返回默认值
	 * @param key 
	 * @param def  默认值
	 * @return 整数值
	 */
	public int getInt(String key, int def){
		int val = 0;
		String s = map.get(key);
		if (null != s){
			try{
				// Text that is not a number, such as "12a", falls back to def instead of throwing.
				val = Integer.parseInt(s);
			}catch(Exception e){
				val = def;
			}
		}else{
			val = def;
		}
		
		return val;
	}
	
	
	/**
	 * 清理数据
	 */
	public void clear(){
		map.clear();
	}
	
	/**
	 * 合并内容
	 * @param p 
	 */
	public void merge(SpeechParams p){
		if (null == p){
			return ;
		}
		// Entries of p overwrite same-named entries here.
		map.putAll(p.getMap());
	}

	
	
	/**
	 * 拷贝某一个字段进来，使用原有的字段名
	 * @param p
	 * @param name 
	 */
	public void copyKey(SpeechParams p, String name){
		if (null == p){
			return ;
		}
		
		// If p lacks name, get returns null and put skips it, so any existing value is kept.
		this.put(name, p.get(name));
	}

	public void setFromString(String params){
		map.clear();
		parseKeyValues(params);
	}
	
	public void put(String key, String val){
		putWithOverwrite(key, val, true);
	}
	
	public void putWithOverwrite(String key, String val, boolean bOverwrite ){
		if (TextUtils.isEmpty(key)) {
			return;
		}
		
		//非空判断，和 putIfAbsent
		if (TextUtils.isEmpty(val)){
			return;
		}
		
		// With overwrite off, an existing key keeps its value.
		if (! bOverwrite && map.containsKey(key)){
			return;
		}
		
		map.put(key, val);
	}
	
	/**
	 * 字段重命名。
	 * @param names  必须是2维数组，每行是一组同名key,行内第一个字段用于重命名
	 */
	public void renameKeys(String[][] names){
		if (null == names){
			return;
		}
		
		for (int i = 0; i < names.length; i++){
			final String[] same_name = names[i];
			// Each row moves the value of its first key to all later keys, e.g. row {a,b,c} with
			// a=1 leaves b=1 and c=1 and removes a; a one-element row just deletes the key.
			if (map.containsKey(same_name[0])){
				String v = map.get(same_name[0]);
				map.remove(same_name[0]);
				
				for (int j = 1; j < same_name.length; j++){
					map.put(same_name[j], v);
				}
			}
		}
	}
	
	/**
	 * 获取存储在其中的布尔值，如果没有就返回默认值
	 * @param key 主键
	 * @param def  默认值
	 * @return 布尔值
	 */
	public boolean getBoolean(String key, boolean def){
		boolean val = false;
		String s = map.get(key);

		if (null != s){
			// Only the exact strings true, 1, false and 0 are recognized; anything else, such as
			// TRUE, yields def.
			if (s.equals("true") || s.equals("1")){
				val = true;
			}else if (s.equals("false") || s.equals("0")){
				val = false;
			}else{
				//default
				val = def;
			}
		}else{
			val = def;
		}
		return val;
	}	

	/**
	 * Returns a SpeechParams object that is a clone, i.e a SpeechParams
	 * equal to this SpeechParams.
	 * 
	 * @return A copy of this SpeechParams.
	 */
	public SpeechParams copy() {
		SpeechParams p = new SpeechParams();
		// A shallow clone of the map is enough because the String keys and values are immutable.
		p.map = (HashMap<String, String>) this.map.clone();
		return p;
	}
	
	/**
	 * 返回字符串参数值
	 * @param key 
	 * @param def  默认值
	 * @return 字符串值，不存在时返回默认值
	 */
	public String getString(String key, String def){
		String s = map.get(key);
		if (s == null)
			return def;
		return s;
	}	
	
	//解析 key1=val1,key2=val2格式数据串
	public void parseKeyValues(String params){	
		if (TextUtils.isEmpty(params)) {
			return;
		}
		
		// Splits on every comma, so values holding commas must be escaped first. A piece with no
		// equals sign, or starting with one like "=x", is skipped, while "k=" stores an empty
		// value.
		String paramArray[] = params.split(",");
		for (int i = 0; i < paramArray.length; i++) {
			String str = paramArray[i];
			int pos = str.indexOf("=");
			if (pos <= 0 || pos >= str.length()) {
				continue;
			}
			String key = str.substring(0, pos);
			String value = str.substring(pos + 1);
			map.put(key, value);
		}
	}
	
	public Boolean remove(String key){
		// True only if the key was present with a value.
		if (null != map.remove(key)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the live map, so changes by the caller alter this object.
	 */
	public HashMap<String, String> getMap(){
		return map;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	public String get(String key){
		return map.get(key);
	}
	
	/**
	 * 对所有参数值做元字符转义
	 */
	public void escapeValues(){
        Iterator iter = map.entrySet().iterator(); 
        while (iter.hasNext()) { 
        	Map.Entry entry = (Map.Entry) iter.next(); 
        	String val = (String) entry.getValue(); 
        	// escapeValue turns an empty value, such as one parsed from "k=", into null.
        	entry.setValue(escapeValue(val));
        }
	}

	/**
	 * 检测是否存在字段
	 * @param key
	 * @return 存在时 true
	 */
	public boolean containsKey(String key) {
		return map.containsKey(key);
	}
	
	@Override
	public String toString(){
		StringBuffer body = new StringBuffer();
		
		Iterator iter = map.entrySet().iterator(); 
		while (iter.hasNext()) { 
			Map.Entry entry = (Map.Entry) iter.next(); 
			String key = (String) entry.getKey(); 
			String val = (String) entry.getValue(); 
			body.append(key);
			body.append("=");
			body.append(val);
			body.append(",");
		}
		
		//删除最后的逗号
		int len = body.length();  
		if(len > 0){
			body.deleteCharAt(len-1);
		}
		String  r = body.toString();
		SpeechLogger.logVerbose(r);
		return r;
	}
}

/*
 * Provides a single shared data-access layer over DBHelper for users, per-user devices, messages,
 * device groups and their device mappings, a generic COMMON_DATA table, server addresses, daily
 * step counts and cached news lists. Each method builds SQL with ? placeholders and binds caller
 * values as arguments. Message and device rows are turned into domain objects by convertCursor2Msg
 * and convertCursor2Device, which also close the cursor. Device rows are scoped by owner (DUSER)
 * and hidden through ISSHOW rather than removed. COMMON_DATA methods report results as JSON
 * strings carrying a "code" field. All state lives in the one dbHelper, and instance() needs
 * Global.context to be set before its first call.
 */
package com.garrevan.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Group;
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.domain.User;
import com.garrevan.base.manager.GroupManager;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil implements DBConst{
	
	public static final String TAG = "DBUtil";
    /**
     * Every query and write in this class goes through this helper. It stays null when the
     * no-argument constructor is used, so such a subclass must assign it before calling any
     * method.
     */
    protected DBHelper dbHelper;
	/**
	 * Created lazily by instance() and shared by all callers afterwards.
	 */
	private static DBUtil instance;
	/**
	 * dbHelper.insert results equal to this are treated as a failed insert; any other value is
	 * taken as the new row id.
	 */
	private static final long INSERT_ERROR = -1l;
	
	protected DBUtil(Context context){
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * Leaves dbHelper unset.
	 */
	protected DBUtil(){
		
	}
	
	/**
	 * Synchronized so that concurrent first calls still build only one instance. The helper is
	 * built from the application context taken from Global.context, which must be non-null by the
	 * first call.
	 */
	public static synchronized DBUtil instance(){
		if (instance == null) {
			instance = new DBUtil(Global.context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * 添加用户信息
	 * @param user
	 */
	public boolean addUser(User user){
		if (user == null) {
			return false;
		}
		
		if (user.getPassword() == null) {
			return false;
		}
		
		long ret;
		ContentValues values = new ContentValues();
		if (userExist(user)) {
			values.put("PASSWORD", user.getPassword());
			updateUserByUid(user.getUid(), values);
			return true;
		}else{
			values.put("UID", user.getUid());
			values.put("USERNAME", user.getUsername());
			values.put("NICKNAME", user.getNickname());
			values.put("TELEPHONE", user.getTelephone());
			values.put("PASSWORD", user.getPassword());
			values.put("SUBSCRIBE", user.getSubscribe());
			values.put("AVATAR", user.getAvatar());
			values.put("EMAIL", user.getEmail());
			values.put("EXTPROP", user.getExtend());
			ret = dbHelper.insert("USER", null, values);
		}
		if (ret != INSERT_ERROR) {
			return true;
		}
		return false;
	}
	
	/**
	 * Chooses which lookup loadUser performs: by UID, or by a login name whose column is inferred
	 * from its format.
	 */
	public enum KeyType{
		USER_NAME,
		UID
	}
	
	/**
	 * 加载用户信息
	 * @param user 用户实体
	 * @param type 关键字类型，用什么关键字查询，UID or USER_NAME
	 * @param key 关键字
	 */
	public void loadUser(User user, KeyType type,String key) {
		if (user == null ||key == null ) {
			return ;
		}
		String tableDes = "USER";
		if (type == null) {
			return;
		}
		switch (type) {
		case UID:
			tableDes = tableDes + " where UID";
			break;
		case USER_NAME:
			if (Util.isMobileNO(key)) {
				tableDes = tableDes +" where TELEPHONE";
			}else if(Util.isEmail(key)){
				tableDes = tableDes +" where EMAIL"; 
			}else{
				tableDes = tableDes + " where USERNAME";
			}
			break;
		}
		// Only the placeholder is appended, so the key itself is bound as an argument rather than
		// spliced into the SQL.
		tableDes = tableDes + "=?";
		String[] selectArg = new String[]{key};
		Cursor cursor = dbHelper.rawQuery("select * from "+tableDes, selectArg);
		if(cursor == null){
			return ;
		}
		try {
			if (cursor.moveToNext()) {
				user.setUid(cursor.getString(cursor.getColumnIndex("UID")));
				user.setUsername(cursor.getString(cursor.getColumnIndex("USERNAME")));
				user.setNickname(cursor.getString(cursor.getColumnIndex("NICKNAME")));
				user.setTelephone(cursor.getString(cursor.getColumnIndex("TELEPHONE")));
				user.setPassword(cursor.getString(cursor.getColumnIndex("PASSWORD")));
				user.setAvatar(cursor.getString(cursor.getColumnIndex("AVATAR")));
				user.setSubscribe(cursor.getString(cursor.getColumnIndex("SUBSCRIBE")));
				user.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
				user.setExtend(cursor.getString(cursor.getColumnIndex("EXTPROP")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closed in finally so the cursor is released even when a column read throws.
			cursor.close();
			cursor = null;
		}
	}
	
	/**
	 * 添加设备
	 * @param device 设备对象
	 * @param username 用户名
	 */
	public boolean addDevice(Device device, String username) {
		if (isDeviceExists(device.getId(), username)) {
			ContentValues values = new ContentValues();
			values.put("ISSHOW", "1");
			values.put("NEW", "1");
			values.put("NAME", device.getName());
			values.put("ORDERNO", device.getOrder());
			values.put("LANPIN", device.getLanPin());
			values.put("MODEL", device.getModelId());		
			values.put("VERSION", device.getResVer());
			values.put("MAC", device.getMac());
			this.updateDevice(device.getId(), values, username);
			return true;
		}else{
			ContentValues values = new ContentValues();
			values.put("DID",device.getId());
			values.put("PID", device.getPid());
			values.put("MODEL", device.getModelId());
			values.put("NAME", device.getName());
			values.put("NEW", "1");
			values.put("ISSHOW", "1");
			values.put("ISDEFAULT", "0");
			values.put("DUSER", username);
			values.put("VERSION", device.getResVer());
			values.put("ORDERNO", device.getOrder());
			values.put("LANPIN", device.getLanPin());
			values.put("MAC", device.getMac());
			long ret = dbHelper.insert("DEVICE", null, values);
			if (ret != INSERT_ERROR) {
				return true;
			}
		}
		return false;
	}

    /**
	 * 更新
	 */
	public void updateDevice(String did,ContentValues values, String username){
		String str = "DUSER=? and DID=?";
		String[] args = new String[]{username,did};
		dbHelper.update("DEVICE", values, str, args);	
	}
	 /**
	 * 删除设备
	 * @param did 设备id
	 * @param username 用户名
	 */
	public int delDevice(String did, String username){
		ContentValues values = new ContentValues();
		values.put("ISSHOW", "0");
		return dbHelper.update("DEVICE", values,"DUSER=? and DID=?", new String[]{username,did});
	}

	 /**
	  * 查询
	 * @param username 用户名
	 */
	public List<Device> getDevice(String username){
		List<Device> deviceList = new ArrayList<Device>();
		String str = "select * from DEVICE";
		String[] args = null;
		if (username != null) {
			str = str + " where DUSER=? and ISSHOW=? order by ORDERNO desc";
			args = new String[] {username,"1"};
		}
		Cursor cursor = dbHelper.rawQuery(str, args);
		convertCursor2Device(cursor, deviceList);
		return deviceList;
	}
	/**
	 * Looks up regardless of ISSHOW, so soft-deleted devices are returned too. A null username
	 * skips the query and yields null.
	 */
	public Device getDeviceByDid(String did, String username){
			List<Device> deviceList = new ArrayList<Device>();
			String str = "select * from DEVICE";
			String[] args = null;
			if (username != null) {
				str = str + " where DUSER=? and DID=?";
				args = new String[] {username,did};
				Cursor cursor = dbHelper.rawQuery(str, args);
				convertCursor2Device(cursor, deviceList);
			}
			if(deviceList.size()>0){
				return deviceList.get(0);
			}
		return null;
	}
	/**
	 * 查询
	 * @param did 设备id
	 * @param username 用户名
	 */
	public Device getUserDeviceByDid(String did,String username){
		List<Device> deviceList = new ArrayList<Device>();
		if (username != null) {
			String str = "select * from DEVICE where DUSER=? and DID=? and ISSHOW=?";
			String[] args = new String[]{username,did,"1"};
			Cursor cursor = dbHelper.rawQuery(str, args);
			convertCursor2Device(cursor, deviceList);
		}
		if (deviceList.size() > 0) {
			return deviceList.get(0);
		}
		return null;
	}
	
	/**
	 * 更新设备排序编号
	 * @param did 设备id
	 * @param no 设备编号
	 * @param username 用户名
	 */
	public void updateDeviceOrderNo(String did, int no, String username){
		ContentValues values = new ContentValues();
		values.put("ORDERNO", no);
		updateDevice(did, values, username);
	}
	
	/**
	 * 判断设备是否已经存在
	 * @param deviceId 设备id
	 * @param username 用户名
	 */
	public boolean isDeviceExists(String deviceId, String username){
		String sql = "select * from DEVICE where DID=? and DUSER=?";
		String[] selectionArgs = new String[]{deviceId,username};
		Cursor c = dbHelper.rawQuery(sql, selectionArgs);
		if (c.moveToNext()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the device rows of all owners, not just the current one.
	 */
	public void clearDevice(){
		dbHelper.delete("DEVICE", null, null);
	}
	/**
	 * 添加消息
	 * @param msg 消息对象
	 */
	public long addMsg(Msg msg){
		if (msg == null) {
			return 0;
		}
		ContentValues values = new ContentValues();
		values.put("TITLE", msg.getTitle());
		values.put("DESCRIPTION", msg.getDescription());
		values.put("CONTENT", msg.getContent());
		values.put("DEVICE", msg.getDeviceId());
		values.put("RECV_TIME", msg.getRecvTime());
		values.put("ISREAD", msg.getIsRead());
		values.put("TYPE", msg.getType());
		values.put("LEVEL", msg.getLevel());
		values.put("OFFICIALID", msg.getOfficialId());
		values.put("DUSER", msg.getUser());
		values.put("IMAGE", msg.getImage());
		long ret =  dbHelper.insert("MSG", null, values);
		return ret == INSERT_ERROR?0:ret;
	}
	
	/**
	 * 获取消息列表
	 * @param deviceID 设备id
	 */
    public List<Msg> getAllMsg(String deviceID){
		List<Msg> msglist = new ArrayList<Msg>();
		String str = "select * from MSG";
		String[] args = null;
		if (deviceID != null) {
			str = str + " where DEVICE=?";
			args = new String[]{deviceID};
		}
		str+=" order by RECV_TIME desc";
		Cursor cursor = dbHelper.rawQuery(str, args);
		convertCursor2Msg(cursor, msglist);
		return msglist;
	}
	
	/**
	 * 查询消息
	 * @param id 消息标识
	 * @param selectionArgs 查询条件
	 */
	public Msg getMsgWithId(String id,String selectionArgs[]){
		List<Msg> msglist = new ArrayList<Msg>();
		String str = "select * from MSG where ID=?";
		Cursor cursor = dbHelper.rawQuery(str, prependArg(String.valueOf(id), selectionArgs));
		convertCursor2Msg(cursor, msglist);
		if (msglist.size() <= 0) {
			return null;
		}
		return msglist.get(0);
	}
	
	/**
	 * 获取未读消息数
	 * @param deviceID
	 * @param type
	 * @param username
	 */
	public int getUnReadMsgCount(String deviceID, String type,String username){
		StringBuilder sql = new StringBuilder();
		List<String> args = new ArrayList<String>();
		sql.append("select count(*) from ");
		sql.append("MSG");
		sql.append(" where ");
		sql.append("ISREAD");
		sql.append("='0' and ");
		sql.append("DUSER");
		sql.append("=?");
		args.add(String.valueOf(username));
		if (deviceID!=null) {
			sql.append(" and ");
			sql.append("DEVICE");
			sql.append("=?");
			args.add(deviceID);
		}
		if (type!=null) {
			sql.append(" and ");
			sql.append("TYPE");
			sql.append("=?");
			args.add(type);
		}
		
		Cursor cursor = dbHelper.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		if (cursor.moveToNext()) {
			int count = cursor.getInt(0);
			return count;
		}
		return 0;
	}
	/**
	 * 获取未读消息数
	 * @param selection
	 * @param selectionArgs
	 * @param username
	 */
	public int getUnReadMsgCount(String selection,String[] selectionArgs, String username){
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) from ");
		sql.append("MSG");
		sql.append(" where ");
		sql.append("ISREAD");
		sql.append("='0' and ");
		sql.append("DUSER");
		sql.append("=?");
		if (!TextUtils.isEmpty(selection)) {
			sql.append(" "+selection);
		}
		Cursor cursor = dbHelper.rawQuery(sql.toString(), prependArg(String.valueOf(username), selectionArgs));
		if (cursor.moveToNext()) {
			int count = cursor.getInt(0);
			return count;
		}
		return 0;
	}
	
	/**
	 * 删除消息
	 * @param id 消息标识
	 */
	public void deleteMsg(String id){
		dbHelper.delete("MSG", "ID=?", new String[]{id});
	}
	
	/**
	 * Removes only messages of type "typeDevice" that belong to both this device and this owner;
	 * other message types are kept.
	 */
	public void deleteDeviceMsgById(String id,String username){
		dbHelper.delete("MSG", "DEVICE=? and TYPE=? and DUSER=?", new String[]{id,"typeDevice",username});
	}
	
	/**
	 * 更新消息
	 */
	public void updateMsg(ContentValues value, String where, String[] selectionArgs){
		dbHelper.update("MSG", value, where, selectionArgs);
	}
	/**
	 * The page number is zero-based and becomes the row offset page*count, so page 2 with count 20
	 * yields "limit 40,20", which is rows 41 to 60, newest first. The where fragment and its
	 * arguments follow the same rules as the selection overload of getUnReadMsgCount.
	 */
	public List<Msg> getMsgWithPage(int page,int count,String where,String selectionArgs[],String user){
		List<Msg> msglist = new ArrayList<Msg>();
		String str = "select * from MSG where DUSER=?";
		if (!TextUtils.isEmpty(where)) {
			str+=" "+where;
		}
		str += " order by RECV_TIME desc limit "+page*count+","+count;
		
		Cursor cursor = dbHelper.rawQuery(str, prependArg(String.valueOf(user), selectionArgs));
		convertCursor2Msg(cursor, msglist);
		return msglist;
	}
	
	// Builds an order clause from a column name and a sort direction (asc by default)
	private static String orderClause(String order, String sortType){
		String direction = "desc".equalsIgnoreCase(sortType) ? "desc" : "asc";
		return "\"" + order.replace("\"", "\"\"") + "\" " + direction;
	}
	
	// Places the given value in front of the caller's selection arguments
	private static String[] prependArg(String first, String[] rest){
		if (rest == null) {
			return new String[]{first};
		}
		String[] args = new String[rest.length + 1];
		args[0] = first;
		System.arraycopy(rest, 0, args, 1, rest.length);
		return args;
	}
	
	/**
	 * Inserts one COMMON_DATA row whose column names are the JSON keys and whose values are the
	 * keys' values read as strings, so every key must name a real column. Returns {"code":0} on
	 * success, or {"code":1} if the insert fails or a value cannot be read.
	 */
	public String addCommonData(JSONObject jsonObject){
        Iterator<String> iterator = jsonObject.keys();
        ContentValues values= new ContentValues();
        JSONObject json = new JSONObject();
        try {
            // Success is assumed up front and overwritten with 1 below on any failure.
            json.put("code", 0);
            while(iterator.hasNext()){
                String key = (String) iterator.next();
                String value = jsonObject.getString(key);
                values.put(key, value);
            }
			if(dbHelper.insert("COMMON_DATA", null, values)==INSERT_ERROR){
			    Log.e(TAG,"配置文件添加数据失败");
				json.put("code", 1);
			}
        } catch (JSONException e) {
            Log.e(TAG,"配置文件添加数据失败");
            try {
                json.put("code",1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        	e.printStackTrace();
		}
		return json.toString();
	}
	
    /**
     * The "ID" key, matched in any case, selects the row and is not itself written; every other
     * key becomes a column to update. The result code is 0 when at least one row changed, and 1
     * otherwise.
     */
    public String updateCommonData(JSONObject jsonObject){
        Iterator<String> iterator = jsonObject.keys();
        ContentValues values= new ContentValues();
        String id = null;
        JSONObject json = new JSONObject();
        try {
            while(iterator.hasNext()){
                String key = (String) iterator.next();
                String value = jsonObject.getString(key);
                if ("ID".equalsIgnoreCase(key)) {
                    id = value;
                	continue;
                }
                values.put(key, value);
            }
            if(dbHelper.update("COMMON_DATA", values, "ID=?", new String[]{id})>0){
                json.put("code", 0);
            }else{
                json.put("code", 1);
            }
        } catch (JSONException e) {
            Log.e(TAG,"配置文件更新数据失败");
            e.printStackTrace();
        }
        return json.toString();
    }
	
	
	/**
	 * Result code is 0 when a row with this ID was deleted, and 1 when none matched.
	 */
	public String delCommonData(String data_id){
	    JSONObject json = new JSONObject();
		int ret = dbHelper.delete("COMMON_DATA", "ID=?", new String[]{data_id});
		try {
			if(ret>0){
				json.put("code", 0);
			}else{
				json.put("code", 1);
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * The argument is matched against DATA_TYPE, not ID, so every row of that type is returned.
	 * The result looks like {"code":0,"data":[...],"size":n}, where each element carries ID,
	 * DATA_TYPE and DATA1 through DATA15 as strings. Sorting is added only when order is non-null.
	 */
	public String queryCommonData(String Id,String order,String sortType){
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ");
		sql.append("COMMON_DATA");
		sql.append(" where ");
		sql.append("DATA_TYPE");
		sql.append("=?");
	    if (order != null) {
			sql.append(" order by ");
			sql.append(orderClause(order, sortType));
		}
		Cursor cursor = dbHelper.rawQuery(sql.toString(), new String[]{String.valueOf(Id)});
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();
        try {
        	json.put("code", 0);
			// Each row becomes one JSON object with the same 17 keys, appended to the array in
			// cursor order.
			while (cursor.moveToNext()) {

	            JSONObject value = new JSONObject();
	            value.put("ID", cursor.getString(cursor.getColumnIndex("ID")));
	            value.put("DATA_TYPE", cursor.getString(cursor.getColumnIndex("DATA_TYPE")));
	            value.put("DATA1", cursor.getString(cursor.getColumnIndex("DATA1")));
	            value.put("DATA2", cursor.getString(cursor.getColumnIndex("DATA2")));
	            value.put("DATA3", cursor.getString(cursor.getColumnIndex("DATA3")));
	            value.put("DATA4", cursor.getString(cursor.getColumnIndex("DATA4")));
	            value.put("DATA5", cursor.getString(cursor.getColumnIndex("DATA5")));
	            value.put("DATA6", cursor.getString(cursor.getColumnIndex("DATA6")));
	            value.put("DATA7", cursor.getString(cursor.getColumnIndex("DATA7")));
	            value.put("DATA8", cursor.getString(cursor.getColumnIndex("DATA8")));
	            value.put("DATA9", cursor.getString(cursor.getColumnIndex("DATA9")));
	            value.put("DATA10", cursor.getString(cursor.getColumnIndex("DATA10")));
	            value.put("DATA11", cursor.getString(cursor.getColumnIndex("DATA11")));
	            value.put("DATA12", cursor.getString(cursor.getColumnIndex("DATA12")));
	            value.put("DATA13", cursor.getString(cursor.getColumnIndex("DATA13")));
	            value.put("DATA14", cursor.getString(cursor.getColumnIndex("DATA14")));
	            value.put("DATA15", cursor.getString(cursor.getColumnIndex("DATA15")));
				jsonArray.put(value);
	        }
			json.put("data", jsonArray);
			json.put("size", jsonArray.length());
		} catch (JSONException e) {
            Log.e(TAG,"配置文件查询数据失败");
            try {
                json.put("code", 1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        	e.printStackTrace();
		}
        return json.toString();
	}
	
	
	/**
	 * Same query as queryCommonData, but "data" holds only the first row as a single object, and
	 * "size" is the string "0" or "1". With three matching rows, the loop reads one, breaks on the
	 * next pass, and reports size "1". With no match, the "data" key is absent.
	 */
	public String queryFirstCommonData(String dataType,String order,String sortType){
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ");
		sql.append("COMMON_DATA");
		sql.append(" where ");
		sql.append("DATA_TYPE");
		sql.append("=?");
		if (order != null) {
			sql.append(" order by ");
			sql.append(orderClause(order, sortType));
		}
		Cursor cursor = dbHelper.rawQuery(sql.toString(), new String[]{String.valueOf(dataType)});
        JSONObject json = new JSONObject();
        try {
        	json.put("code", 0);
			int i = 0;
			while (cursor.moveToNext()) {
				if (i>0) {
					break;
				}
	            JSONObject value = new JSONObject();
	            value.put("ID", cursor.getString(cursor.getColumnIndex("ID")));
	            value.put("DATA_TYPE", cursor.getString(cursor.getColumnIndex("DATA_TYPE")));
	            value.put("DATA1", cursor.getString(cursor.getColumnIndex("DATA1")));
	            value.put("DATA2", cursor.getString(cursor.getColumnIndex("DATA2")));
	            value.put("DATA3", cursor.getString(cursor.getColumnIndex("DATA3")));
	            value.put("DATA4", cursor.getString(cursor.getColumnIndex("DATA4")));
	            value.put("DATA5", cursor.getString(cursor.getColumnIndex("DATA5")));
	            value.put("DATA6", cursor.getString(cursor.getColumnIndex("DATA6")));
	            value.put("DATA7", cursor.getString(cursor.getColumnIndex("DATA7")));
	            value.put("DATA8", cursor.getString(cursor.getColumnIndex("DATA8")));
	            value.put("DATA9", cursor.getString(cursor.getColumnIndex("DATA9")));
	            value.put("DATA10", cursor.getString(cursor.getColumnIndex("DATA10")));
	            value.put("DATA11", cursor.getString(cursor.getColumnIndex("DATA11")));
	            value.put("DATA12", cursor.getString(cursor.getColumnIndex("DATA12")));
	            value.put("DATA13", cursor.getString(cursor.getColumnIndex("DATA13")));
	            value.put("DATA14", cursor.getString(cursor.getColumnIndex("DATA14")));
	            value.put("DATA15", cursor.getString(cursor.getColumnIndex("DATA15")));
				json.put("data", value);
				i++;
	        }
			json.put("size", String.valueOf(i));
		} catch (JSONException e) {
            Log.e(TAG,"配置文件查询数据失败");
            try {
                json.put("code", 1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        	e.printStackTrace();
		}
        return json.toString();
	}
	
	
	public void updateUserByUid(String uid, ContentValues values) {
		String str = "UID=?";
		String[] args = new String[]{uid};
		dbHelper.update("USER", values, str, args);
	}
	
    public void updateUserByName(String userName, ContentValues values) {
		String str = "USERNAME=?";
		String[] args = new String[]{userName};
		dbHelper.update("USER", values, str, args);
	}
	
	/**
	 * Picks the column by the same format tests as loadUser's USER_NAME lookup, so a login name
	 * updates the same row that loadUser would load.
	 */
	public void updateUserByLoginName(String loginName,ContentValues values) {
		if (Util.isMobileNO(loginName)) {
			updateUserByPhone(loginName, values);
		}else if(Util.isEmail(loginName)){
			updateUserByEmail(loginName, values);
		}else{
			updateUserByName(loginName, values);
		}
	}
	
	private void updateUserByPhone(String phone, ContentValues values) {
		String str = "TELEPHONE=?";
		String[] args = new String[]{phone};
		dbHelper.update("USER", values, str, args);
	}
	
	private void updateUserByEmail(String email,ContentValues values) {
		String str = "EMAIL=?";
		String[] args = new String[]{email};
		dbHelper.update("USER", values, str, args);
	}
	
	/**
	 * True when a USER row with this UID exists. A null UID is logged and reported as absent,
	 * which sends addUser down its insert path.
	 */
	private boolean userExist(User user) {
		if (user.getUid() == null) {
			Log.e(TAG, "无效的用户ID.");
			return false;
		}
		String sql = "select * from USER where UID=?";
		String[] selectionArgs = new String[]{user.getUid()};
		Cursor c = dbHelper.rawQuery(sql, selectionArgs);
		if (c.moveToNext()) {
			return true;
		}
		return false;
	}
	
    /**
     * Logs each row as its column values joined by ", ". A NULL is shown as two spaces. Columns of
     * any other type, such as blobs, are skipped along with their separator, because continue
     * bypasses the append. The final delete removes the trailing separator.
     */
    public void printTable(String tableName){
		String sql = "select * from "+tableName;
		Cursor cursor = dbHelper.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				switch (cursor.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					sb.append("  ");
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					sb.append(cursor.getInt(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					sb.append(cursor.getFloat(i));
					break;
				case Cursor.FIELD_TYPE_STRING:
					sb.append(cursor.getString(i));
					break;
				default:
					continue;
				}
				sb.append(", ");
			}
			sb.delete(sb.length()-2,sb.length());
			Log.i(TAG,sb.toString());
		}
	}
	
	/**
	 * Appends one Msg per remaining row to the caller's list, then always closes the cursor, so
	 * the cursor cannot be reused afterwards. DUSER is not read back. If a read throws, it is
	 * printed, and rows already added stay in the list.
	 */
	public void convertCursor2Msg(Cursor cursor, List<Msg> msglist){
		try {
			while (cursor.moveToNext()) {
				Msg msg = new Msg();
				msg.setId(cursor.getString(cursor.getColumnIndex("ID")));
				msg.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
				msg.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
				msg.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
				msg.setDeviceId(cursor.getString(cursor.getColumnIndex("DEVICE")));
				msg.setRecvTime(cursor.getString(cursor.getColumnIndex("RECV_TIME")));
				msg.setIsRead(cursor.getString(cursor.getColumnIndex("ISREAD")));
				msg.setLevel(cursor.getString(cursor.getColumnIndex("LEVEL")));
				msg.setOfficialId(cursor.getString(cursor.getColumnIndex("OFFICIALID")));
				msg.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
				msg.setImage(cursor.getString(cursor.getColumnIndex("IMAGE")));
				msglist.add(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
	}
	
	/**
	 * Appends one Device per row and closes the cursor in finally. NEW and ISDEFAULT become true
	 * only for the exact string "1"; any other value, including null, gives false.
	 */
	public void convertCursor2Device(Cursor cursor,List<Device> deviceList){
		try {
			while (cursor.moveToNext()) {
				Device device = new Device();	
				device.setId(cursor.getString(cursor.getColumnIndex("DID")));
				device.setName(cursor.getString(cursor.getColumnIndex("NAME")));
				device.setModelId(cursor.getString(cursor.getColumnIndex("MODEL")));
				device.setFirstShow("1".equals(cursor.getString(cursor.getColumnIndex("NEW"))));
				device.setDefault("1".equals(cursor.getString(cursor.getColumnIndex("ISDEFAULT"))));
				device.setPid(cursor.getString(cursor.getColumnIndex("PID")));
				device.setResVer(cursor.getString(cursor.getColumnIndex("VERSION")));
				device.setOrder(cursor.getInt(cursor.getColumnIndex("ORDERNO")));
				device.setLanPin(cursor.getString(cursor.getColumnIndex("LANPIN")));
				device.setMac(cursor.getString(cursor.getColumnIndex("MAC")));
				deviceList.add(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
	}
	
	/**
	 * Adds one MAP row linking a device to a group for user u. Duplicates are not checked here;
	 * insertMapSetData clears the group first.
	 */
	public void insertMapData(int groupId,String did,String u){
		ContentValues values = new ContentValues();
		values.put("MUSER", u);
		values.put("GROUPID", groupId);
		values.put("DEVICEID", did);
		dbHelper.insert("MAP", null, values);
	}

	/**
	 * Removes only the GROUP_TABLE row; the group's MAP rows are left in place.
	 */
	public void deleteGroup(String gid, String username){
		dbHelper.delete("GROUP_TABLE", "GUSER=? and GID=?", new String[]{username,gid});		
	}
	public void deleteAllGroup(String username){
		dbHelper.delete("GROUP_TABLE","GUSER=?", new String[]{username});		
	}
	
	public void updateGroup(String gid, String name, String u){
		ContentValues values = new ContentValues();
		values.put("NAME", name);
		dbHelper.update("GROUP_TABLE", values, "GUSER=? and GID=?", new String[]{u,gid});		
	}
	
	/**
	 * Deleting first makes this a replace keyed by (owner, GID), so calling it twice does not
	 * leave two rows.
	 */
	public void addGroup(String id,String name,String u){		
		deleteGroup(id, u);
		ContentValues values = new ContentValues();		
		values.put("GUSER", u);
		values.put("GID", id);
		values.put("NAME", name);
		dbHelper.insert("GROUP_TABLE", null, values);
	}
	
	/**
	 * Replaces the group's whole device set for the user. The old mappings are always cleared
	 * first, so a null or empty set leaves the group with no devices.
	 */
	public void insertMapSetData(int groupId, HashSet<String> deviceSet,String u){
		deleteMapData(groupId,u);
		if (deviceSet == null) {
			return;
		}
		for (String device : deviceSet) {
			insertMapData(groupId, device,u);
		}
	}
	
	public void deleteMapData(int groupId,String u){
		dbHelper.delete("MAP", "MUSER=? and GROUPID=?", new String[]{u,String.valueOf(groupId)});		
	}
	
	/**
	 * Collects the DEVICEID values mapped to the group for this user. The set drops duplicate
	 * device ids.
	 */
	public HashSet<String> getGroupDidsFromMap(String groupId,String u){
		Cursor cursor = dbHelper.query("MAP", null, "MUSER=? and GROUPID=?", new String[]{u,groupId}, null, null, null);
		HashSet<String> deviceSet = new HashSet<String>();
		while (cursor.moveToNext()) {
			deviceSet.add(cursor.getString(cursor.getColumnIndex("DEVICEID")));
		}
		cursor.close();
		cursor = null;
		return deviceSet;
	}
	
	/**
	 * Rebuilds GroupManager's in-memory groups from this user's rows. It clears the manager first,
	 * except when u is null, in which case it returns before clearing. GID is parsed with
	 * Integer.valueOf, so a non-numeric GID throws NumberFormatException. Each group runs its own
	 * MAP query to fill its device ids.
	 */
	public void getLocalGroupList(String u){
		if (u ==null) {
			return;
		}
		GroupManager.instance().clear();
		Cursor cursor = dbHelper.query("GROUP_TABLE", null, "GUSER=?", new String[]{u}, null, null, null);
		while (cursor.moveToNext()) {
			Group group = new Group();
			group.setGroupId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("GID"))));
			group.setName(cursor.getString(cursor.getColumnIndex("NAME")));
			group.setDids(getGroupDidsFromMap(cursor.getString(cursor.getColumnIndex("GID")),u));
			GroupManager.instance().addGroup(group);
		}
		cursor.close();
	}
	
	/**
	 * Replaces every group row of the user with the given list's ids and names. MAP rows are not
	 * touched, so device mappings are kept by group id.
	 */
	public void updateAllGroup(ArrayList<Group> groupList,String u){
		deleteAllGroup(u);
		for (Group group : groupList) {
			addGroup(String.valueOf(group.getGroupId()),group.getName(),u);
		}
	}
	/**
	 * 使用服务器时添加服务器地址
	 * @param apiServerAddres 接口地址
	 * @param loginServerAddres 登录地址
	 */
	public void addServerInfo(String apiServerAddres , String loginServerAddres){
		Cursor cursor = dbHelper.rawQuery("select * from SERVER", null);
		ContentValues values = new ContentValues();
		values.put("API_ADDR", apiServerAddres);
		values.put("LOGIN_ADDR", loginServerAddres);
		if (cursor.moveToNext()){
			dbHelper.update("SERVER", values , null, null);
		}else{
			dbHelper.insert("SERVER", null, values);
		}
	}
	
	/**
	 * 获取服务器地址
	 */
	public HashMap<String, String> getServerInfo(){
		HashMap<String, String> map = null;
		Cursor cursor = dbHelper.rawQuery("select * from SERVER", null);
        while (cursor.moveToNext()) {
        	map = new HashMap<String, String>();
        	map.put("API_ADDR",cursor.getString(cursor.getColumnIndex("API_ADDR")));
        	map.put("LOGIN_ADDR",cursor.getString(cursor.getColumnIndex("LOGIN_ADDR")));
        	return map;
		}
		return map;
	}
	
	/**
	 * Keeps one STEP_COUNT row per date from a cumulative sensor reading. The first reading of a
	 * day inserts STEP_BEGIN with STEP set to 1. A higher reading stores STEP_END and, while no
	 * restart has been seen, STEP = reading − STEP_BEGIN. For example, begin 1000 and reading 1500
	 * give STEP 500. A drop of more than 10 counts as a sensor restart. An equal reading, or a
	 * drop of 10 or less, changes nothing.
	 */
	public void addStep(int curStep,String curDate){
		Cursor cursor = dbHelper.rawQuery("select * from STEP_COUNT where STEP_DATE = ?", new String[]{curDate});
		if (cursor.moveToNext()) {
			int stepBegin = cursor.getInt(cursor.getColumnIndex("STEP_BEGIN"));
			int stepEnd = cursor.getInt(cursor.getColumnIndex("STEP_END"));
			int stepReset = cursor.getInt(cursor.getColumnIndex("STEP_RESET"));
			cursor.close();
			Log.i(TAG, "step="+curStep+"  stepEnd="+stepEnd+" reset="+stepReset);
			if (curStep > stepEnd) {	//普通的情况
				ContentValues values = new ContentValues();
				// After the first restart, STEP is frozen and only STEP_END keeps tracking the new
				// counter; getTodayStep adds the two together.
				if (stepReset == 0) {
					values.put("STEP", curStep-stepBegin);
				}
				values.put("STEP_END", curStep);
				Log.i(TAG, "step>stepBegin,update value:"+values.toString());
				dbHelper.update("STEP_COUNT", values , "STEP_DATE = ?", new String[]{curDate});
				return;
			}else if (curStep < stepEnd && stepEnd - curStep > 10){	//传感器有重启
				ContentValues values = new ContentValues();
				values.put("STEP_END", curStep);
				values.put("STEP_RESET",stepReset+1);
				Log.i(TAG, "step<stepBegin,update value:"+values.toString());
				int updateCount = dbHelper.update("STEP_COUNT", values , "STEP_DATE = ?", new String[]{curDate});
				// The first restart needs no archive row, because STEP already holds the
				// pre-restart count. From the second restart on, the STEP_END reached before the
				// drop is saved so getTodayStep can add it back.
				if (stepReset > 0 && updateCount > 0) {
					values = new ContentValues();
					values.put("STEP_DATE",curDate);
					values.put("STEP", stepEnd);
					Log.i(TAG, "step>stepBegin,添加重启记录:"+values.toString());
					dbHelper.insert("STEP_COUNT_WHEN_REBOOT", null, values);
				}
				return;
			}
		}else{
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("STEP_DATE",curDate);
			values.put("STEP_BEGIN", curStep);
			values.put("STEP_RESET", 0);
			values.put("STEP", 1);
			dbHelper.insert("STEP_COUNT", null, values);
			return;
		}
	}
	
	/**
	 * 获取当前计步信息
	 */
	public int getTodayStep(){
		int totalStep = 0;
		String curDate = Util.getCurrentDate("yyyy-MM-dd");
		
		Cursor cursor = dbHelper.rawQuery("select * from STEP_COUNT where STEP_DATE = ?", new String[]{curDate});
		if (cursor.moveToNext()) {
			int stepEnd = cursor.getInt(cursor.getColumnIndex("STEP_END"));
			int stepReset = cursor.getInt(cursor.getColumnIndex("STEP_RESET"));
			int step = cursor.getInt(cursor.getColumnIndex("STEP"));
			if (stepReset == 0) {
				return step;
			}else if( stepReset == 1){
				totalStep = stepEnd + step;
			}else{
				Cursor resetCursor = dbHelper.rawQuery("select sum(STEP) from STEP_COUNT_WHEN_REBOOT where STEP_DATE = ?", new String[]{curDate});
				if (resetCursor.moveToNext()) {
					totalStep = step + stepEnd + resetCursor.getInt(0);
				}
			}
			return totalStep;
		}
		return 0;
	}
	
    /**
     * Returns cached news for one flag, ordered by INFOR_ORDER_NO ascending and, within the same
     * number, most recently saved first.
     */
    public List<LatestNews> getInformation(String flag){
		List<LatestNews> informationList = new ArrayList<LatestNews>();
		Cursor cursor = dbHelper.rawQuery("select * from INFORMATION where INFOR_FLAG = ?"+" order by INFOR_ORDER_NO asc,INFOR_SAVE_TIME desc", new String[]{flag});
		while (cursor.moveToNext()) {
			String infoId = cursor.getString(cursor.getColumnIndex("INFOR_ID"));
			String title = cursor.getString(cursor.getColumnIndex("INFOR_TITLE"));
			String infoUrl = cursor.getString(cursor.getColumnIndex("INFOR_URL"));
			String publishTime = cursor.getString(cursor.getColumnIndex("INFOR_TIME"));
			String resource = cursor.getString(cursor.getColumnIndex("INFOR_RESOURCE"));
			int orderNo=cursor.getInt(cursor.getColumnIndex("INFOR_ORDER_NO"));
			LatestNews info = new LatestNews(title, publishTime, infoUrl, infoId, flag,resource,orderNo);
			informationList.add(info);
		}
		return informationList;
	}
	
	/**
	 * Inserts from the last item to the first, so earlier list items get later or equal
	 * INFOR_SAVE_TIME values. Under getInformation's descending save-time sort they therefore come
	 * back in list order, apart from items saved within the same millisecond.
	 */
	public void addInformation(List<LatestNews> informationList,String flag){
		for (int i = informationList.size()-1; i >=0; i--) {
			LatestNews info = informationList.get(i);
			ContentValues values= new ContentValues();
			values.put("INFOR_ID", info.getId());
			values.put("INFOR_TITLE",info.getTitle());
			values.put("INFOR_URL",info.getUrl());
			values.put("INFOR_TIME",info.getTime());
			values.put("INFOR_FLAG", flag);
			values.put("INFOR_SAVE_TIME", String.valueOf(System.currentTimeMillis()));
			values.put("INFOR_RESOURCE",info.getResource());
			values.put("INFOR_ORDER_NO",info.getOrderNo());
			dbHelper.insert("INFORMATION", null, values);
		}
	}

	
	/**
	 * Replaces the cache for this flag by deleting all its rows and then inserting the whole list.
	 */
	public void updateInformationCache(List<LatestNews> list,String flag,int pageSize){
		dbHelper.delete("INFORMATION", "INFOR_FLAG=?", new String[]{flag});
		addInformation(list, flag);
	}
	
}

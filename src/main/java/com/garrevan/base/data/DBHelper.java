/*
 * Owns the app's SQLite schema and gives shared access to one cached database handle. onCreate
 * builds ten tables in their latest shape. onUpgrade walks a stored version forward one step at a
 * time from 2 to 12, and drops and rebuilds every table when that walk cannot reach the requested
 * version. The query, rawQuery, insert, update and delete wrappers first call isOpen. isOpen goes
 * through the overridden getters, which store whatever the parent helper returns in the db field.
 */
package com.garrevan.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrevan.base.util.Log;

/**
 * 数据库操作类
 */
public class DBHelper extends SQLiteOpenHelper implements DBConst {
    /**
     * Log tag, used by onUpgrade and createInformationTable.
     */
    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * Cached handle, assigned only inside the two overridden getters. The wrapper methods read it
     * directly, so they depend on isOpen having filled it first.
     */
    private SQLiteDatabase db;

    /**
     * Uses DB_NAME and DB_VERSION from DBConst. A device already on a lower version gets onUpgrade
     * with DB_VERSION as newVersion.
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The version given here becomes newVersion in onUpgrade, so a value above 12 always ends in
     * the drop-and-recreate branch.
     */
    public DBHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
    }

    /**
     * Each create method already contains every column that the upgrade steps add later, such as
     * isShow, orderNo, mac and lanPin on devices, so a fresh install needs no ALTER. The fallback
     * branch of onUpgrade also calls this after dropping the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建用户表
        createUserTable(db);
        // 创建消息表
        createMsgTable(db);
        // 创建设备表
        createDeviceTable(db);
        // 创建分组表
        createDeviceGroupTable(db);
        // 创建分组与设备关系表
        createDeviceGroupMapTable(db);
        // 创建通用存储表
        createCommonMsgTable(db);
        // 创建服务器信息表
        createServerTable(db);
        // 创建步数表
        createStepCountTable(db);
        // 创建重启前步数表
        createStepCountWhenRebootTable(db);
        // 创建资讯表
        createInformationTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public synchronized void close() {
        // The parent close shuts the database but leaves the db field pointing at it. The next
        // wrapper call sees isOpen() false and reopens it.
        super.close();
    }

    /**
     * Each block checks the value the previous block set, so one call can chain through several
     * steps. Example: an upgrade from 9 to 12 creates the step, reboot-step and information tables
     * and adds image to messages (now 10). It skips orderNo because the information table was just
     * created with it (now 11), then adds mac (now 12), and no drop happens.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade:oldVersion=" + oldVersion + " newVersion=" + newVersion);
        // These flags record tables created during this upgrade in their full current form. Later
        // steps use them to skip an ALTER that would add a column that already exists, which
        // SQLite rejects with a duplicate-column error.
        boolean userTableCreated = false;
        boolean informationTableCreated = false;
        if (oldVersion == 2) {
            createCommonMsgTable(db);
            oldVersion = 3;
        }
        if (oldVersion == 3) {
            //修改设备表, 添加isShow字段
            db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE + " ADD COLUMN " + DEVICE_SHOW);
            //将已经存在的设备isShow更新为true
            Cursor c = db.rawQuery("select * from " + TABLE_NAME_DEVICE, null);
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex(DEVICE_T_ID));
                ContentValues values = new ContentValues();
                values.put(DEVICE_SHOW, 1);
                db.update(TABLE_NAME_DEVICE, values, "ID=?", new String[]{id});
            }
            c.close();
            //创建用户表
            createUserTable(db);
            userTableCreated = true;
            oldVersion = 4;
        }
        if (oldVersion == 4) {
            //创建分组表
            createDeviceGroupTable(db);
            //创建分组与设备关系表
            createDeviceGroupMapTable(db);
            oldVersion = 5;
        }
        if (oldVersion == 5) {
            //修改设备表, 添加orderNo字段
            db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE + " ADD COLUMN " + DEVICE_ORDERNO);
            oldVersion = 6;
        }
        if (oldVersion == 6) {
            //修改用户表, 添加uid字段
            if (!userTableCreated) {
                db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN " + COLUMN_UID + " varchar(255)");
            }
            oldVersion = 7;
        }
        if (oldVersion == 7) {
            //修改设备表, 添加lanPin字段
            db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE + " ADD COLUMN " + DEVICE_LAN_PIN + " varchar(50)");
            oldVersion = 8;
        }
        if (oldVersion == 8) {
            //创建服务器信息表
            createServerTable(db);
            oldVersion = 9;
        }
        // All three tables are created together with their current columns. The message table
        // already exists at this point, so only image is added to it.
        if (oldVersion == 9) {

            //创建步数表
            createStepCountTable(db);
            // 创建重启前步数表
            createStepCountWhenRebootTable(db);
            // 创建资讯表
            createInformationTable(db);
            informationTableCreated = true;
            //修改消息表, 添加image字段
            db.execSQL("ALTER TABLE " + TABLE_NAME_MSG + " ADD COLUMN " + IMAGE + " varchar(100)");

            oldVersion = 10;
        }

        if (oldVersion == 10) {
            Log.i(TAG, "upgradeVersion to 11");
            // 资讯表添加序列号
            if (!informationTableCreated) {
                informationTableAddOrderNo(db);
            }
            oldVersion = 11;
        }

        if (oldVersion == 11) {
            Log.i(TAG, "upgradeVersion to 12");
            // device表添加mac
            deviceTableAddMac(db);
            oldVersion = 12;
        }

        // Reached when the chain stops short of newVersion, for example oldVersion 1 (no block
        // matches) or newVersion above 12. Every table is dropped, losing its data, and then
        // rebuilt. "if exists" allows for tables that old versions never had.
        if (oldVersion != newVersion) {
            //删除旧表，并创建新表
            db.execSQL("drop table if exists " + TABLE_NAME_MSG);
            db.execSQL("drop table if exists " + TABLE_NAME_DEVICE);
            db.execSQL("drop table if exists " + TABLE_NAME_COMMON_DATA);
            db.execSQL("drop table if exists " + TABLE_USER);
            db.execSQL("drop table if exists " + TABLE_NAME_MAP);
            db.execSQL("drop table if exists " + TABLE_NAME_GROUP);
            db.execSQL("drop table if exists " + TABLE_NAME_SERVER);
            db.execSQL("drop table if exists " + TABLE_NAME_STEP_COUNT);
            db.execSQL("drop table if exists " + TABLE_NAME_STEP_COUNT_WHEN_REBOOT);
            db.execSQL("drop table if exists " + TABLE_NAME_INFORMATION);
            onCreate(db);
        }
    }

    /**
     * Has no primary key. SQLite treats the varchar lengths as text affinity and does not enforce
     * them. It is called both by onCreate and by the version 3 step.
     */
    protected void createUserTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_USER + "(");
        sb.append(COLUMN_USER_NAME + " varchar(16),");
        sb.append(COLUMN_UID + " varchar(64),");
        sb.append(COLUMN_TELEPHONE + " varchar(14),");
        sb.append(COLUMN_NICK_NAME + " varchar(16),");
        sb.append(COLUMN_PASSWORD + " varchar(64),");
        sb.append(COLUMN_SUBSCRIBE + " varchar(4),");
        sb.append(COLUMN_USER_TYPE + " varchar(4),");
        sb.append(COLUMN_EMAIL + " varchar(64),");
        sb.append(COLUMN_EXT_PROP + " varchar(255),");
        sb.append(COLUMN_AVATAR + " varchar(255)");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    // 创建消息表
    protected void createMsgTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME_MSG + "(");
        sb.append(MSG_ID + " integer PRIMARY KEY autoincrement,");
        sb.append(MSG_TITLE + " varchar(100),");
        sb.append(MSG_DESCRIPTION + " varchar(100),");
        sb.append(MSG_CONTENT + " varchar(1000),");
        sb.append(MSG_RECV_TIME + " varchar(50),");
        sb.append(MSG_DEVICE + " varchar(50),");
        sb.append(MSG_TYPE + " varchar(5),");
        sb.append(MSG_LEVEL + " varchar(5),");
        sb.append(MSG_OFFICIAL_ID + " varchar(50),");
        sb.append(MSG_ISREAD + " varchar(1),");
        sb.append(IMAGE + " varchar(100),");
        sb.append(USER + " varchar(64)");
        sb.append(")");

        db.execSQL(sb.toString());
    }

    // 设备表
    protected void createDeviceTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME_DEVICE + "(");
        sb.append(DEVICE_T_ID + " integer PRIMARY KEY autoincrement,");
        sb.append(DEVICE_ID + " varchar(100),");
        sb.append(DEVICE_PID + " varchar(100),");
        sb.append(DEVICE_USER + " varchar(100),");
        sb.append(DEVICE_MODEL + " varchar(100),");
        sb.append(DEVICE_NAME + " varchar(100),");
        sb.append(DEVICE_VERSION + " varchar(20),");
        sb.append(DEVICE_DEFAULT + " varchar(1),");
        sb.append(DEVICE_NEW + " varchar(1),");
        sb.append(DEVICE_SHOW + " varchar(1),");
        sb.append(DEVICE_ORDERNO + " integer,");
        sb.append(DEVICE_MAC + " varchar(30),");
        sb.append(DEVICE_LAN_PIN + " varchar(50)");
        sb.append(")");

        db.execSQL(sb.toString());
    }

    /**
     * A generic store made of a type column and fifteen untyped text slots. Its meaning depends on
     * the callers.
     */
    protected void createCommonMsgTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME_COMMON_DATA + "(");
        sb.append(COLUMN_COMMON_DATA_ID + " integer PRIMARY KEY autoincrement,");
        sb.append(COLUMN_COMMON_DATA_TYPE + " text,");
        sb.append(COLUMN_COMMON_DATA1 + " text,");
        sb.append(COLUMN_COMMON_DATA2 + " text,");
        sb.append(COLUMN_COMMON_DATA3 + " text,");
        sb.append(COLUMN_COMMON_DATA4 + " text,");
        sb.append(COLUMN_COMMON_DATA5 + " text,");
        sb.append(COLUMN_COMMON_DATA6 + " text,");
        sb.append(COLUMN_COMMON_DATA7 + " text,");
        sb.append(COLUMN_COMMON_DATA8 + " text,");
        sb.append(COLUMN_COMMON_DATA9 + " text,");
        sb.append(COLUMN_COMMON_DATA10 + " text,");
        sb.append(COLUMN_COMMON_DATA11 + " text,");
        sb.append(COLUMN_COMMON_DATA12 + " text,");
        sb.append(COLUMN_COMMON_DATA13 + " text,");
        sb.append(COLUMN_COMMON_DATA14 + " text,");
        sb.append(COLUMN_COMMON_DATA15 + " text");
        sb.append(")");

        db.execSQL(sb.toString());
    }

    protected void createDeviceGroupTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME_GROUP + "(");
        sb.append(GROUP_T_ID + " integer PRIMARY KEY autoincrement,");
        sb.append(GROUP_USER + " varchar(100),");
        sb.append(GROUP_ID + " varchar(100),");
        sb.append(GROUP_NAME + " varchar(100)");
        sb.append(")");

        db.execSQL(sb.toString());
    }

    /**
     * Links a device id to a group id per user. Each link row has its own autoincrement key.
     */
    protected void createDeviceGroupMapTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME_MAP + "(");
        sb.append(MAP_DEVICE_T_ID + " integer PRIMARY KEY autoincrement,");
        sb.append(MAP_USER + " varchar(100),");
        sb.append(MAP_DEVICE_ID + " varchar(100),");
        sb.append(MAP_GROUP_ID + " varchar(100)");
        sb.append(")");

        db.execSQL(sb.toString());
    }

    /**
     * 创建资讯表
     */
    private void createInformationTable(SQLiteDatabase db) {
        Log.i(TAG, "createInformationTable");
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME_INFORMATION + "(");
        sb.append(COLUMN_INFOTMATION_ID + " varchar(32) unique,");
        sb.append(COLUMN_INFORMATION_TITLE + " varchar(50),");
        sb.append(COLUMN_INFORMATION_TIME + " varchar(20),");
        sb.append(COLUMN_INFORMATION_URL + " varchar(50),");
        sb.append(COLUMN_INFORMATION_FLAG + " varchar(10),");
        sb.append(COLUMN_INFORMATION_SAVE_TIME + " varchar(64),");
        sb.append(COLUMN_INFORMATION_RESOURCE + " varchar(64),");
        sb.append(COLUMN_INFOTMATION_ORDER_NO + " integer");
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * 创建服务器表
     */
    private void createServerTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME_SERVER + "(");
        sb.append(COLUMN_SERVER_API_ADDR + " varchar(200),");
        sb.append(COLUMN_SERVER_LOGIN_ADDR + " varchar(100),");
        sb.append(COLUMN_SERVER_LOGIN_PORT + " varchar(20)");
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * 创建步数表
     */
    private void createStepCountTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME_STEP_COUNT + "(");
        sb.append(COLUMN_STEP_COUNT_DATE + " varchar(20),");
        sb.append(COLUMN_STEP_COUNT_BEGIN + " integer,");
        sb.append(COLUMN_STEP_COUNT_END + " integer,");
        sb.append(COLUMN_STEP_COUNT_RESET + " integer,");
        sb.append(COLUMN_STEP_COUNT_STEP + " integer");
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * 创建重启前步数表
     */
    private void createStepCountWhenRebootTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME_STEP_COUNT_WHEN_REBOOT + "(");
        sb.append(COLUMN_STEP_COUNT_WHEN_REBOOT_DATE + " varchar(20),");
        sb.append(COLUMN_STEP_COUNT_WHEN_REBOOT_STEP + " integer");
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * 添加资讯表字段
     */
    private void informationTableAddOrderNo(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NAME_INFORMATION + " ADD COLUMN " +
                COLUMN_INFOTMATION_ORDER_NO + " integer");
    }

    /**
     * Called only from upgrade step 11.
     */
    private void deviceTableAddMac(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE + " ADD COLUMN " + DEVICE_MAC + " varchar(30)");
    }

    // 判断数据库是否打开以及合法，是否需要重新打开
    private void isOpen(boolean isWrite) {
        if (db == null || !db.isOpen()) {
            if (isWrite)
                getWritableDatabase();
            else
                getReadableDatabase();
        }
        if (db != null && isWrite && db.isReadOnly()) {
            //以写的方式重新打开才合法
            getWritableDatabase();
        }
    }

    /**
     * Reads pass false, so an open read-only handle is accepted as is.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        isOpen(false);

        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        isOpen(false);
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * update, insert and delete pass true, so they never run on a read-only handle.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        isOpen(true);
        return db.update(table, values, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        isOpen(true);
        return db.insert(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        isOpen(true);
        return db.delete(table, whereClause, whereArgs);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Reuses the cached handle only when it is both open and writable. Otherwise it asks the
        // parent and caches the result.
        if (db != null && db.isOpen() && !db.isReadOnly()) {
            return db;
        }

        db = super.getWritableDatabase();

        return db;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Any open handle is accepted, writable or not. A writable handle cached by a write is
        // therefore reused for reads.
        if (db != null && db.isOpen()) {
            return db;
        }

        db = super.getReadableDatabase();

        return db;
    }
}

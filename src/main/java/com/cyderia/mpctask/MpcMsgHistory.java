/*
 * Keeps a per-user history of car (type 1) and cargo (type 2) messages in a local SQLite database,
 * with one table for messages and one for user names. The constructor opens the database and turns
 * the user name into a numeric uid, inserting the name when it is new; each query then limits rows
 * to that uid. Query methods refill the public Items list through CursorEx and readDataItem, which
 * picks the subclass from the mtype column. Writes set a static flag so that queryReSend reloads
 * its shared cache of rows still due for resending. Timestamps are stored as doubles through
 * PascalDateTime.
 */
package com.cyderia.mpctask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nortador.citydata.PascalDateTime;
import nortador.frame.common.MCommon;

public final class MpcMsgHistory {
	/**
	 * Both table names are joined straight into SQL text, so they must stay plain identifiers.
	 */
	private final static String DBName = "msghistory"; //历史消息
	private final static String DBNameUsers = "msghistoryUsers"; //用户

	public static abstract class UserNewMsgItem implements Cloneable{
		/**
		 * Stored as text in the msgid column and parsed back with CursorEx.getLong.
		 */
		public long id; //消息ID
		/**
		 * Stays 0 until add reads back the new row id; update and updateReSend skip items whose
		 * did is below 1.
		 */
		public int did; //本地数据库ID

		public String msg;
		public boolean isOK = false;
		public boolean isDeal = false;
		/**
		 * Only the in-memory flag changes; the row changes through updateIsDeal or update.
		 */
		public void setIsDeal(boolean v)
		{
			if(isDeal != v)
				isDeal = v;
		}
		
		public String avTel;
		public String avComment;
		
		public long time; //消息发送时间
		/**
		 * queryReSend picks only rows where re_t, re_c and re_time are all above 0.
		 */
		public int re_t; //重发时间
		public int re_c; //重发次数
		public long re_time; //下次重发时间

		/**
		 * Written to mtype; add, update and readDataItem treat 1 as the car subclass and every
		 * other value as cargo.
		 */
		public abstract int getType();
		public abstract int getFrom();
		public abstract int getTo();
		public String getTel()
		{
			return avTel;
		}
		
		/**
		 * Object.clone is shallow, so a cloned car item shares the same avTo array.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
	public static class UserNewMsgCarItem extends UserNewMsgItem{
		public float avHaveLen;
		public float avHaveL;
		public float avHaveW;
		public float avHaveH;
		public float avHaveLoad;
		public String avHaveName;
		public int avHaveNum;
		
		public int avFrom;
		/**
		 * Stored in the avTO column as comma-joined text, e.g. {12, 7} becomes "12,7".
		 */
		public int[] avTo;
		
		public String avNeedName;
		public float avNeedNum;
		public float avNeedNumTo;
		public String avNeedUnit;
		
		public int avPut;
		@Override
		public int getType() {
			return 1;
		}
		@Override
		public int getFrom() {
			return avFrom;
		}
		@Override
		public int getTo() {
			// Gives the first destination, or 0 when the array is null or empty.
			return avTo == null ? 0 : avTo.length == 0 ? 0 : avTo[0];
		}
	}
	
	public static class UserNewMsgCargoItem extends UserNewMsgItem{
		public float avNeedLen;
		public float avNeedLenTo;
		public float avNeedLoad;
		public float avNeedLoadTo;
		public String avNeedName;
		
		public String avPriceUnit; //计费单位
		public float avPrice; //运价
		
		public String avFromEx;
		public String avToEx;
		
		public int avFrom; //产地
		/**
		 * Shares the avTO column with the car array, stored as its decimal string, e.g. 5 becomes
		 * "5".
		 */
		public int avTo;   //目的地
		
		public String avHaveName;
		public float avHaveNum;
		public float avHaveNumTo;
		public String avHaveUnit;
		
		public int avNeedNum;
		public int avPut;
		@Override
		public int getType() {
			return 2;
		}
		@Override
		public int getFrom() {
			return avFrom;
		}
		@Override
		public int getTo() {
			return avTo;
		}
	}
	
	/**
	 * Holds the last query result; after queryReSend it is the same object as the static
	 * ReSendItems list, so changes to it reach that cache.
	 */
	public List<UserNewMsgItem> Items = null;

	public int size()
	{
		return Items == null ? 0 : Items.size();
	}
	/**
	 * Expects a query to have filled Items first.
	 */
	public UserNewMsgItem get(int index)
	{
		return Items.get(index);
	}
	/**
	 * Deletes the row by did, then drops the item from Items; the flag makes the next queryReSend
	 * reload.
	 */
	public void remove(UserNewMsgItem item)
	{
		if(item != null)
		{
			delete(item.did);
			Items.remove(item);
			IsNeedReInitReSendItems = true;
		}
	}

	public Context context;
	/**
	 * The database opens here and stays open until closeDB; uid is -1 when the user row cannot be
	 * found after insert, and add then does nothing.
	 */
	public MpcMsgHistory(Context context,String user)
	{
		this.context = context;
		helper = new DBHelper(context);
		db = helper .getWritableDatabase();
		uid = getUID(user);
	}
	  
	/**
	 * Static, so name-to-id lookups are shared by all instances and last for the process.
	 */
	private static HashMap<String, Integer> UserMap = new HashMap<String, Integer>();
	/**
	 * Empty or null names map to 0 without touching the database; a new name is inserted and then
	 * selected again to read its AUTOINCREMENT id. Only ids of 0 or more are cached.
	 */
	public int getUID(String user)
	{
		if(user == null || user.length() == 0)
			return 0;
		if(UserMap.containsKey(user))
			return UserMap.get(user);
		
		int uid = -1;
		Cursor c =  db.rawQuery( "SELECT * FROM "+DBNameUsers+" where name = ?", new String[]{user});
		if(c.getCount() > 0){
			c.moveToFirst();
			uid = c.getInt(c.getColumnIndex("id"));
		}
		else
		{
			db.execSQL("INSERT INTO "+DBNameUsers+"(name) VALUES (?)",new Object[]{user});
			c.close();
			
			c =  db.rawQuery( "SELECT * FROM "+DBNameUsers+" where name = ?", new String[]{user});
			if(c.getCount() > 0){
				c.moveToFirst();
				uid = c.getInt(c.getColumnIndex("id"));
			}
		}
		c.close();
		if(uid >= 0)
			UserMap.put(user, uid);
		return uid;
	}

	/**
	 * Shared by all instances; ReSendUid records which uid the list was loaded for.
	 */
	private static List<UserNewMsgItem> ReSendItems = null;
	private static boolean IsNeedReInitReSendItems = true; //true:有增删改操作后需要重新从SQL中读取数据
	private static int ReSendUid = -1;

	/**
	 * An stype of -1 loads every type; any other value filters on mtype. Rows come newest mtime
	 * first.
	 */
	public void queryAll(int stype)
	{
		if(Items == null)
			Items = new ArrayList<UserNewMsgItem>();
		else
			Items.clear();
		Cursor c = null; 
		if(stype == -1)
			c = db.rawQuery( "SELECT * FROM "+DBName+" where uid = " + String.valueOf(uid) + " ORDER BY mtime DESC", null);
		else
			c = db.rawQuery( "SELECT * FROM "+DBName+" where uid = " + String.valueOf(uid) + " and mtype = " + String.valueOf(stype) + " ORDER BY mtime DESC", null);
			
		CursorEx cx = new CursorEx(c);
		while (cx.moveToNext()) {
			UserNewMsgItem item = readDataItem(cx);
			Items.add(item);
		}
		c.close();
	}
	/**
	 * A negative id loads all rows of the user instead; otherwise Items holds at most the row with
	 * that local id.
	 */
	public void query(int id)
	{
		if(id < 0)
		{
			queryAll(-1);
			return;
		}
		if(Items == null)
			Items = new ArrayList<UserNewMsgItem>();
		else
			Items.clear();
		Cursor c =  db.rawQuery( "SELECT * FROM "+DBName+" where uid = " + String.valueOf(uid) + " and id = " + String.valueOf(id), null);
		CursorEx cx = new CursorEx(c);
		while (cx.moveToNext()) {
			UserNewMsgItem item = readDataItem(cx);
			Items.add(item);
		}
		c.close();
	}
	/**
	 * Reloads from SQL only when a write has set the flag, nothing was loaded yet, or the uid
	 * differs from the one last loaded; otherwise the cached list is reused.
	 */
	public void queryReSend()
	{
		if(IsNeedReInitReSendItems || ReSendItems == null || ReSendUid != uid)
		{
			IsNeedReInitReSendItems = false;
			ReSendUid = uid;
			if(ReSendItems == null)
				ReSendItems = new ArrayList<UserNewMsgItem>();
			else
				ReSendItems.clear();
			Cursor c =  db.rawQuery( "SELECT * FROM "+DBName+" where uid = " + String.valueOf(uid) +  " and re_c > 0 and re_t > 0 and re_time > 0", null);
			CursorEx cx = new CursorEx(c);
			while (cx.moveToNext()) {
				UserNewMsgItem item = readDataItem(cx);
				ReSendItems.add(item);
			}
			c.close();
			Items = ReSendItems;
		}
		else
			Items = ReSendItems;
	}
	String getCarItemTos(int[] avTo)
	{
		StringBuilder avTos = new StringBuilder();
		if(avTo != null && avTo.length > 0) 
		{
			for(int i = 0;i < avTo.length;i++)
			{
				if(i > 0)
					avTos.append(",");
				avTos.append(String.valueOf(avTo[i]));
			}
		}
		return avTos.toString();
	}
	/**
	 * indexOf uses identity here, because neither item class overrides equals. A listed item that
	 * already has a row is updated; anything else is inserted, and an unlisted item is also
	 * appended when Items exists.
	 */
	public void add(UserNewMsgItem item) {
		if(uid < 0)
			return;
		if(Items != null){
			int index = Items.indexOf(item);
			if(index < 0)
				Items.add(item);
			else
			{
				if(item.did > 0)
				{
					Items.set(index, item);
					//修改
					update(item);
					return;
				}
			}
		}
		try{
			//增加
			if(item.getType() == 1)
			{
				UserNewMsgCarItem v = (UserNewMsgCarItem)item;
				// Order of values must match the 26 column names below, one per placeholder.
				Object[] objs = new Object[]{uid,item.getType(),String.valueOf(item.id),item.msg,boolToInt(item.isOK),boolToInt(item.isDeal),item.avTel,item.avComment,PascalDateTime.encode(item.time),
						item.re_t, item.re_c, PascalDateTime.encode(item.re_time),
						v.avPut , v.avFrom, v.avHaveLen, v.avHaveL, v.avHaveW, v.avHaveH, v.avHaveLoad,v.avHaveName,v.avHaveNum,v.avNeedName, v.avNeedNum, v.avNeedNumTo, v.avNeedUnit,getCarItemTos(v.avTo)}; 
				db.execSQL("INSERT INTO "+DBName+" (uid, mtype, msgid, msg, isok, isDeal, tel, comment, mtime, re_t, re_c, re_time, "
						+ "avPut,avFrom, avHaveLen, avHaveL, avHaveW, avHaveH, avHaveLoad,avHaveName,avHaveNum, avNeedName, avNeedNum, avNeedNumTo, avNeedUnit, avTO"
						+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",objs);
			}
			else
			{
				UserNewMsgCargoItem v = (UserNewMsgCargoItem)item;
				// 27 values; the cargo destination goes into avTO as a string, matching
				// readDataItem.
				Object[] objs = new Object[]{uid,item.getType(),String.valueOf(item.id),item.msg,boolToInt(item.isOK),boolToInt(item.isDeal),item.avTel,item.avComment,PascalDateTime.encode(item.time),
						item.re_t, item.re_c, PascalDateTime.encode(item.re_time),
						v.avPut,v.avFrom,v.avFromEx,v.avToEx,v.avHaveName, v.avHaveNum, v.avHaveNumTo, v.avHaveUnit,
						v.avNeedLen, v.avNeedLenTo, v.avNeedLoad, v.avNeedLoadTo, v.avNeedName, v.avNeedNum,String.valueOf(v.avTo)};
				db.execSQL("INSERT INTO "+DBName+" (uid, mtype, msgid, msg, isok, isDeal, tel, comment, mtime, re_t, re_c, re_time, "
						+ "avPut,avFrom, avFromEx, avToEx,avHaveName, avHaveNum, avHaveNumTo, avHaveUnit, avNeedLen, avNeedLenTo, avNeedLoad, avNeedLoadTo, avNeedName, avNeedNum, avTO"
						+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",objs);
			}
			// Finds the new row by msgid and takes the highest id, i.e. the latest insert with
			// that msgid, to fill did.
			Cursor c =  db.rawQuery( "SELECT id FROM "+DBName+" where msgid = '" +String.valueOf(item.id)+ "' ORDER BY id DESC", null);
			if(c.getCount() > 0){
				c.moveToFirst();
				item.did = c.getInt(c.getColumnIndex("id"));
			}
			c.close();
			IsNeedReInitReSendItems = true;
		}
		catch(Exception e)
		{
			// On failure did keeps its old value, while an item appended above stays in Items.
			e.printStackTrace();
		}
	}
	/**
	 * Gives 1 or 0 for the SMALLINT flag columns; readDataItem reads any nonzero value as true.
	 */
	private short boolToInt(boolean v){
		return (short)(v ? 1 : 0);
	}
	/**
	 * Only rows of the current uid are removed.
	 */
	public void delete(int id){
		//删除该条记录
		db.delete(DBName, "id = ? and uid = ?", new String[]{String.valueOf(id),String.valueOf(uid)});
		IsNeedReInitReSendItems = true;
	}
	
	/**
	 * Negative ids are ignored; the match is on local id alone, without uid.
	 */
	public void updateIsDeal(int id,boolean isDeal)
	{
		if(id < 0)
			return;
		ContentValues cv = new ContentValues();
		cv.put("isDeal",boolToInt(isDeal));
		db.update(DBName, cv, "id = ?", new String[]{String.valueOf(id)});
		IsNeedReInitReSendItems = true;
	}
	
	/**
	 * Rewrites every column of the item's type; mtime is left as stored when time is 0 or less.
	 */
	public void update(UserNewMsgItem item) {
		if(item == null || item.did < 1)
			return;
		ContentValues cv = new ContentValues();
		cv.put("mtype",item.getType());
		cv.put("msgid",String.valueOf(item.id));
		cv.put("msg",item.msg);
		cv.put("isok",boolToInt(item.isOK));
		cv.put("isDeal",boolToInt(item.isDeal));
		
		cv.put("tel",item.avTel);
		cv.put("comment",item.avComment);
		
		if(item.time > 0)
			cv.put("mtime",PascalDateTime.encode(item.time));
		cv.put("re_t", item.re_t);
		cv.put("re_c", item.re_c);
		cv.put("re_time", PascalDateTime.encode(item.re_time));
		if(item.getType() == 1)
		{
			UserNewMsgCarItem v = (UserNewMsgCarItem)item;
			cv.put("avPut",v.avPut);
			cv.put("avFrom",v.avFrom);
			cv.put("avHaveLen", v.avHaveLen);
			cv.put("avHaveL", v.avHaveL);
			cv.put("avHaveW", v.avHaveW);
			cv.put("avHaveH", v.avHaveH);
			cv.put("avHaveLoad", v.avHaveLoad);
			
			cv.put("avHaveName", v.avHaveName);
			cv.put("avHaveNum", v.avHaveNum);
			cv.put("avNeedName", v.avNeedName);
			cv.put("avNeedNum", v.avNeedNum); 
			cv.put("avNeedNumTo", v.avNeedNumTo);
			cv.put("avNeedUnit", v.avNeedUnit);
			
			cv.put("avTO",getCarItemTos(v.avTo));
		}
		else
		{
			UserNewMsgCargoItem v = (UserNewMsgCargoItem)item;
			cv.put("avPut",v.avPut);
			cv.put("avFrom",v.avFrom);
			
			cv.put("avFromEx", v.avFromEx);
			cv.put("avToEx", v.avToEx);
			
			cv.put("avHaveName", v.avHaveName);
			cv.put("avHaveNum", v.avHaveNum);
			cv.put("avHaveNumTo", v.avHaveNumTo);
			cv.put("avHaveUnit", v.avHaveUnit);

			cv.put("avNeedLen", v.avNeedLen);
			cv.put("avNeedLenTo", v.avNeedLenTo); 
			
			cv.put("avNeedLoad", v.avNeedLoad); 
			cv.put("avNeedLoadTo", v.avNeedLoadTo);
			
			cv.put("avNeedName", v.avNeedName);
			cv.put("avNeedNum", v.avNeedNum);
			
			cv.put("avTO",String.valueOf(v.avTo));
		}
		db.update(DBName, cv, "id = ?", new String[]{String.valueOf(item.did)});
		IsNeedReInitReSendItems = true;
	}
	/**
	 * Writes only the delivery and resend columns, leaving the message body and route fields as
	 * they are.
	 */
	public void updateReSend(UserNewMsgItem item) {
		if(item == null || item.did < 1)
			return;
		ContentValues cv = new ContentValues();
		cv.put("msgid",String.valueOf(item.id));
		cv.put("isok",boolToInt(item.isOK));
		cv.put("isDeal",boolToInt(item.isDeal));
		if(item.time > 0)
			cv.put("mtime",PascalDateTime.encode(item.time));
		cv.put("re_t", item.re_t);
		cv.put("re_c", item.re_c);
		cv.put("re_time", PascalDateTime.encode(item.re_time));
		db.update(DBName, cv, "id = ?", new String[]{String.valueOf(item.did)});
		IsNeedReInitReSendItems = true;
	}

	//SQL
	private int uid;
	protected DBHelper helper;
	protected SQLiteDatabase db;
	/**
	 * Opening through this helper creates both tables on first use and calls onUpgrade when the
	 * stored version is below 2.
	 */
	public class DBHelper extends SQLiteOpenHelper{
		private static final String DATABASE_NAME = "ydtmsghistory.db";
		private static final int DATABASE_VERSION = 2;
	
		public DBHelper(Context context){
			super(context,DATABASE_NAME,null,DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " +DBName + 
					"(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"uid INTEGER, " +
					"mtype SMALLINT, " +
					"msgid CHAR(64), " +
					"msg TEXT, " +
					"isok SMALLINT, " +
					"isDeal SMALLINT, " +
					"tel VARCHAR(64), "+
					"comment VARCHAR(64), " +
					"tag INTEGER, " +
					"mtime DOUBLE, " +
					"re_t INTEGER, " +
					"re_c INTEGER, " +
					"re_time DOUBLE, " +
					"avPut INTEGER, " +
					"avFrom INTEGER, " +
					"avTO TEXT, " +
					"avHaveLen FLOAT, " +
					"avHaveL FLOAT, " +
					"avHaveW FLOAT, " +
					"avHaveH FLOAT, " +
					"avHaveLoad FLOAT, " +
					"avHaveName VARCHAR(60), " +
					"avHaveNum FLOAT, " +
					
					"avHaveNumTo FLOAT, " +
					"avHaveUnit VARCHAR(16), " +
					
					"avNeedLen FLOAT, " +
					"avNeedLenTo FLOAT, " +
					"avNeedLoad FLOAT, " +
					"avNeedLoadTo FLOAT, " +
					"avNeedName VARCHAR(60), " +
					"avNeedNum FLOAT, " +
					"avNeedNumTo FLOAT, " +
					"avNeedUnit VARCHAR(16), " +
					"avFromEx VARCHAR(100), " +
					"avToEx VARCHAR(100));");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " +DBNameUsers + 
					"(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"name VARCHAR(100));");
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 lacked avHaveName; a failing ALTER is swallowed and the transaction ends
			// without success, so that change is rolled back.
			if(oldVersion == 1)
			{
				db.beginTransaction();
				try{
					db.execSQL("ALTER TABLE "+DBName+" ADD COLUMN avHaveName VARCHAR(60)");
					db.setTransactionSuccessful();
				}catch(Throwable e){
				}finally{
					db.endTransaction();
				}
			}
		}
		
	}
	
	/**
	 * Maps column names to indexes once per cursor; a column absent from the result yields 0 or an
	 * empty string instead of an error.
	 */
	public class CursorEx{
		Cursor cur;
		HashMap<String, Integer> map;
		public CursorEx(Cursor cur)
		{
			this.map = new HashMap<String, Integer>();
			this.cur = cur;
			int max = cur.getColumnCount();
			for(int i = 0;i < max;i++)
				map.put(cur.getColumnName(i), i);
		}
		public int getInt(String column)
		{
			return map.containsKey(column) ? cur.getInt(map.get(column)) : 0;
		}
		public String getString(String column)
		{
			return map.containsKey(column) ? cur.getString(map.get(column)) : "";
		}
		/**
		 * msgid is stored as text, so the value is read as a string and parsed, with 0 when
		 * parsing fails.
		 */
		public long getLong(String column)
		{
			long l = 0;
			if(map.containsKey(column))
			{
				String v = cur.getString(map.get(column));
				l = MCommon.strToInt(v, 0L);
			}
			return l;
		}
		public float getFloat(String column)
		{
			return map.containsKey(column) ? cur.getFloat(map.get(column)) : 0;
		}
		public double getDouble(String column)
		{
			return map.containsKey(column) ? cur.getDouble(map.get(column)) : 0;
		}
		public short getShort(String column)
		{
			return map.containsKey(column) ? cur.getShort(map.get(column)) : 0;
		}
		public boolean moveToNext()
		{
			return cur.moveToNext();
		}
	}
	

	/**
	 * closeDB checks db for null, so a call to free before finalize is harmless.
	 */
	@Override
	protected void finalize() {
		free();
	}
	
	public void free()
	{
		closeDB();
	}
	public void closeDB() {
		if (db != null) {
			db.close();
			db = null;
		}
		helper = null;
	}
	/**
	 * The cursor must already be on a row; mtype decides which subclass is built and which column
	 * set is read.
	 */
	private UserNewMsgItem readDataItem(CursorEx c) {
		int type = c.getInt("mtype");  //类型:1车源/2货源 
		UserNewMsgItem item = type == 1 ? new UserNewMsgCarItem() :  new UserNewMsgCargoItem();
		item.id = c.getLong("msgid");
		item.did = c.getInt("id"); //本地ID
		item.msg = c.getString("msg");
		
		
		//重发信息
		item.re_t = c.getInt("re_t");
		item.re_c = c.getInt("re_c");
		// Stored doubles are turned back into long times, the reverse of the encode calls in add
		// and update.
		item.re_time = PascalDateTime.decode(c.getDouble("re_time"));
		
		item.time = PascalDateTime.decode(c.getDouble("mtime")); 
		item.isOK = c.getShort("isok") != 0; 
		item.isDeal = c.getShort("isDeal") != 0;
		item.avComment = c.getString("comment");
		item.avTel = c.getString("tel");
		
		if(type == 1) //车源
		{
			UserNewMsgCarItem v = (UserNewMsgCarItem)item;
			v.avPut = c.getInt("avPut");
			v.avFrom = c.getInt("avFrom");
			v.avHaveLen = c.getFloat("avHaveLen");
			v.avHaveL = c.getFloat("avHaveL");
			v.avHaveW = c.getFloat("avHaveW");
			v.avHaveH = c.getFloat("avHaveH");
			v.avHaveLoad = c.getFloat("avHaveLoad");
			
			v.avHaveName = c.getString("avHaveName");
			// The float column is truncated to int, e.g. 2.9 becomes 2.
			v.avHaveNum = (int)c.getFloat("avHaveNum"); 
			v.avNeedName = c.getString("avNeedName");
			v.avNeedNum = c.getFloat("avNeedNum");
			v.avNeedNumTo = c.getFloat("avNeedNumTo");
			
			v.avNeedUnit = c.getString("avNeedUnit");
			String avTo = c.getString("avTO");
			// A null or empty avTO leaves avTo null, which getTo reports as 0.
			if(!TextUtils.isEmpty(avTo)){
				String[] avTos = MCommon.removeDuplicate(avTo.split(","));
				v.avTo = new int[avTos.length];
				for(int i = 0;i < v.avTo.length;i++)
					v.avTo[i] = MCommon.strToInt(avTos[i],0);
			}
		}
		else
		{
			UserNewMsgCargoItem v = (UserNewMsgCargoItem)item;
			v.avPut = c.getInt("avPut");
			v.avFrom = c.getInt("avFrom");
			// Text that does not parse gives a destination of 0.
			v.avTo = MCommon.strToInt(c.getString("avTO"),0); 
			
			v.avFromEx = c.getString("avFromEx");
			v.avToEx = c.getString("avToEx");
			
			v.avHaveName = c.getString("avHaveName");
			v.avHaveNum = c.getFloat("avHaveNum");
			v.avHaveNumTo = c.getFloat("avHaveNumTo");
			v.avHaveUnit = c.getString("avHaveUnit");
			
			v.avNeedLen = c.getFloat("avNeedLen");
			v.avNeedLenTo = c.getFloat("avNeedLenTo");
			v.avNeedLoad = c.getFloat("avNeedLoad");
			v.avNeedLoadTo = c.getFloat("avNeedLoadTo");
			
			v.avNeedName = c.getString("avNeedName");
			// Stored from an int field, so getInt reads it back whole.
			v.avNeedNum = c.getInt("avNeedNum");
		}
		return item;
	}
}

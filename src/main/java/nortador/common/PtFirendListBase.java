/*
 * Keeps a per-owner friend list backed by a local SQLite database with two tables: userinfo holds
 * one row per user name, and friends links an owner uid to userinfo ids. The constructor loads the
 * list through the subclass, then opens the database. query joins the two tables to fill the list.
 * addUserInfo inserts or merges a user row, and addFriend then adds the link row and the in-memory
 * entry. backDB and resetDB close the database, copy its file out or overwrite it, and reopen it.
 * FirendListViewAdapter renders the shared friend list.
 */
package nortador.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nortador.citydata.CityManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.DateHelper;
import nortador.frame.config.UserType;

public abstract class PtFirendListBase extends PtViewListBase{
	private static final boolean useFirends = false;
	protected DBHelper helper;
	protected SQLiteDatabase db;
	/**
	 * In-memory friend entries. query, addFriend, deleteFriend, updateFriendName and resetDB
	 * change it, and the adapter reads it by position.
	 */
	public List<FriendItem> friend = new ArrayList<FriendItem>();
	public int uid;
	protected abstract void setFriendChange(boolean bool);
	public abstract void OnInitFriend();
	protected abstract void showMoreDownListDlg(FriendItem fitem);
	protected abstract Bitmap userIconToResId(int usericon);
	protected abstract String getCetVerStr(int iver);
	public PtFirendListBase(Context context, int uid){
		super(context);
		this.uid = uid;
		// OnInitFriend runs before helper and db are assigned, so an override must not touch the
		// database from here.
		OnInitFriend();
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
	}
	@Override
	public void OnInitList() {
	}
	
	@Override
	public void free() {
		// Closes the shared database handle; any later query, insert or update on this object
		// needs db to be reopened first.
		closeDB();		
	}
	@Override
	public int size() {
		return friend==null?0:friend.size();
	}
	/** 
	* 检查表中是否存在指定的列 
	* @param db SQLiteDatabase 
	* @param tableName 表名 
	* @param columnName 列名 
	* @return true/false 存在/不存在 
	*/ 
	public boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) { 
	boolean result = false; 
	Cursor cursor = null;
	try { 
		//只取列信息，不取数据行 
		cursor = db.rawQuery( "SELECT * FROM " + tableName + " LIMIT 0"
	, null ); 
	result = null != cursor && cursor.getColumnIndex (columnName) != -1; 
	} catch (Exception e) { 
	e.printStackTrace(); 
	}finally{ 
	if(null != cursor && !cursor.isClosed()){ 
	cursor.close(); 
	} 
	} 
		return result; 
	} 

	/**
	 * Appends to the given list without clearing it, so callers that reload must clear it first,
	 * as resetDB does.
	 */
	protected void query(List<FriendItem> friends) {
		ContentValues cv = new ContentValues();
		cv.put("utype", 1);
		// Before reading, every stored user type below 1 is raised to 1, so loaded items never
		// carry a type of 0 or less.
		db.update("userinfo", cv, "utype < 1", null);
		// Only users linked to this owner's uid through the friends table are returned.
		Cursor c = db.rawQuery("SELECT id, name, city, icon, utype, level, realname, corp, carNo, carType, carLen, carDW, tel, phone, path, line, tag FROM userinfo, friends where userid = id and uid = " + uid, null);
		while (c.moveToNext()) {
			FriendItem item = getFriendItem(c);
			friends.add(item);
		}
		c.close();
	}
	/**
	 * Matches names ignoring case and returns the first hit. An empty or null name, or no match,
	 * gives -1.
	 */
	public int indexOfFriendName(String name){
		if (!TextUtils.isEmpty(name)){
			for (int i = 0; i < friend.size(); i++) {
				FriendItem fitem = friend.get(i);
				if (fitem.name != null && fitem.name.equalsIgnoreCase(name))
					return i;
			}
		}
		return -1;
	}
	public boolean existFriend(String name){
		return indexOfFriendName(name) > -1;
	}
	/**
	 * Reads each column by name, so the cursor must select every column listed here, as both
	 * SELECTs in this class do.
	 */
	private FriendItem getFriendItem(Cursor c) {
		FriendItem item = new FriendItem();
		item.id = c.getInt(c.getColumnIndex("id"));
		item.name = c.getString(c.getColumnIndex("name"));
		item.city = c.getString(c.getColumnIndex("city"));
		item.icon = c.getInt(c.getColumnIndex("icon"));
		item.usertype = c.getInt(c.getColumnIndex("utype"));
		item.level = c.getInt(c.getColumnIndex("level"));
		item.carLength = c.getDouble(c.getColumnIndex("carLen"));
		item.carTonnage = c.getDouble(c.getColumnIndex("carDW"));
		item.carNo = c.getString(c.getColumnIndex("carNo"));
		item.carType = c.getString(c.getColumnIndex("carType"));
		item.realName = c.getString(c.getColumnIndex("realname"));
		item.corpName = c.getString(c.getColumnIndex("corp"));
		item.tel = c.getString(c.getColumnIndex("tel"));
		item.phone = c.getString(c.getColumnIndex("phone"));
		item.path = c.getString(c.getColumnIndex("path"));
		item.line = c.getString(c.getColumnIndex("line"));
		item.tag = c.getInt(c.getColumnIndex("tag"));
		return (item);
	}
	/**
	 * The SQL match on name is exact and takes only the first row. Returns null for an empty name
	 * or when no row exists.
	 */
	public FriendItem getUserInfo(String name) {
		FriendItem item = null;
		if (!TextUtils.isEmpty(name)){
			Cursor c = db.rawQuery("SELECT id, name, city, icon, utype, realname, corp, level, carNo, carType, carLen, carDW, tel, phone, path, line, tag FROM userinfo where name = ?", new String[]{name});
			if (c.getCount() > 0) {
				c.moveToFirst();
				item = getFriendItem(c);
			}
			c.close();
		}
		return item;
	}
	private boolean cmpStr(String src, String dst){
		// Treats two nulls as equal. A null src against a non-null dst is unequal.
		return (src == dst || (src == null ? false : src.equals(dst)));
	}
	/**
	 * Compares only city, icon, corp, path, line, phone, tel, real name, car number, type, length
	 * and tonnage. A change only in user type or level counts as equal, so addUserInfo writes
	 * nothing for it.
	 */
	private boolean cmpUserData(FriendItem src, FriendItem dst){
		return dst != null && cmpStr(dst.city, src.city) && dst.icon == src.icon && cmpStr(dst.corpName, src.corpName)
				 && cmpStr(dst.path, src.path) && cmpStr(dst.line, src.line)
				 && cmpStr(dst.phone, src.phone) && cmpStr(dst.tel, src.tel) 
				 && cmpStr(dst.realName, src.realName) && cmpStr(dst.carNo, src.carNo) && cmpStr(dst.carType, src.carType) && dst.carLength == src.carLength
				 && dst.carTonnage == src.carTonnage;
	}
	/**
	 * Returns the userinfo id for item.name, or 0 when the item or its name is empty or the new
	 * row cannot be found after insert. The local uid shadows the owner uid field.
	 */
	public int addUserInfo(FriendItem item, boolean ischeck, boolean updateFirend) {
		int uid = 0;
		if (item != null && !TextUtils.isEmpty(item.name)){
			FriendItem updateItem = getUserInfo(item.name);
			
			// Nothing is written when the stored row already matches on the compared fields; its
			// id is returned as is.
			if (cmpUserData(item, updateItem)){
				uid = updateItem.id;
			}
			else
			{
		    	Cursor c = null;
		    	if (updateItem == null){
		    		db.execSQL("INSERT INTO userinfo(city, icon, name, utype, level, carNo, carType, carLen, carDW, corp, phone, realname, tel, path, line)" +
		    				" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
		    				new Object[]{item.city, item.icon, item.name, item.usertype, item.level, 
		    				item.carNo, item.carType, item.carLength, item.carTonnage, item.corpName,
		    				item.phone, item.realName, item.tel, item.path, item.line});
		 			// The new id is read back by name because the insert call returns nothing.
		 			c = db.rawQuery("SELECT id FROM userinfo where name = ?", new String[]{item.name});
		 			if (c.getCount() > 0) {
		 				c.moveToFirst();
		 				uid = c.getInt(c.getColumnIndex("id"));
		 			}
		 			c.close();
		    	}
		    	else{
	    			uid = updateItem.id;
					ContentValues cv = new ContentValues();
					// Icon, city, path and line are always overwritten on update, whatever ischeck
					// is.
					cv.put("icon", item.icon);
					cv.put("city", item.city);
					cv.put("path", item.path);
					cv.put("line", item.line);
					// With ischeck set, the type is written only for 2 through 9 or for -2. For
					// example 5 is stored, but 0, 1 or 10 leaves the stored type as it was.
					if (!ischeck || (item.usertype < 10 && (item.usertype > 1 || item.usertype == -2))){
						cv.put("utype", item.usertype);
					}
					// With ischeck set, a text field is filled only when the stored value is
					// empty, and a numeric one only when the stored value is below 0. So existing
					// data is kept and only gaps are filled.
					if (!ischeck || TextUtils.isEmpty(updateItem.carNo))
						cv.put("carNo", item.carNo);
					if (!ischeck || TextUtils.isEmpty(updateItem.carType))
						cv.put("carType", item.carType);
					if (!ischeck || TextUtils.isEmpty(updateItem.corpName))
						cv.put("corp", item.corpName);
					if (!ischeck || TextUtils.isEmpty(updateItem.phone))
						cv.put("phone", item.phone);
					if (!ischeck || TextUtils.isEmpty(updateItem.realName))
						cv.put("realname", item.realName);
					if (!ischeck || TextUtils.isEmpty(updateItem.tel))
						cv.put("tel", item.tel);
					if (!ischeck || updateItem.level < 0)
						cv.put("level", item.level);
					if (!ischeck || updateItem.carLength < 0)
						cv.put("carLen", item.carLength);
					if (!ischeck || updateItem.carTonnage < 0)
						cv.put("carDW", item.carTonnage);
					db.update("userinfo", cv, "name = ?", new String[]{item.name});
		    	}
			}
		}
		return uid;
	}
	/**
	 * A negative userIcon means keep the current icon; only realname is always written.
	 */
	public void updateFriendName(String username, String realname, int userIcon) {
	    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(realname)){
			int fi = indexOfFriendName(username);
			if (fi > -1){
		 		FriendItem item = friend.get(fi);
		 		// Updates the in-memory entry and marks the list changed, then writes the same
		 		// values to the userinfo row by name.
		 		if (item != null){
		 			if (userIcon >= 0)
		 				item.icon = userIcon;
		 			item.realName = realname;
		 			setFriendChange(true);
		 		}
	 			ContentValues cv = new ContentValues();
	 			if (userIcon >= 0)
	 				cv.put("icon", userIcon);
	 			cv.put("realname", realname);
				db.update("userinfo", cv, "name = ?", new String[]{username});
			}
			else{
				// A user not in the list only gets a userinfo row, with no friends link. Because
				// ischeck is true, an existing row keeps its real name unless that name was empty.
				FriendItem newItem = new FriendItem();
				newItem.name = username;
				if (userIcon >= 0)
					newItem.icon = userIcon;
				newItem.realName = realname;
				addUserInfo(newItem, true, false);
			}
		}
	}
	
	public void addFriend(FriendItem item) {
		if (item != null && !TextUtils.isEmpty(item.name)){
			// The userinfo row must exist first, since the friends link stores its id. An id of 0
			// stops here with nothing linked.
			int userid = addUserInfo(item, true, false);
			if (userid != 0){
				item.id = userid;
				Cursor c = db.rawQuery("SELECT fid FROM friends where uid = " + uid + " and userid = " + userid, null);
				// The link is inserted only when this owner has none for the user, so repeated
				// calls make one link.
				if (c.getCount() == 0){
					db.execSQL("INSERT INTO friends(uid, userid) VALUES (?, ?)", new Object[]{uid, userid});
				}
				c.close();
				// The in-memory list is checked separately by case-insensitive name, so an entry
				// already shown is not added twice.
				if (item != null && !existFriend(item.name)){
					friend.add(item);
					setFriendChange(true);
					doDataChange();
				}
			}
		}
	}
	public void deleteFriend(FriendItem item) {
		if (item != null){
			try {
				friend.remove(item);
			} catch (Exception e) {
			}
			
			// Only the link row is deleted; the userinfo row stays and can be linked again later.
			db.delete("friends", "userid = ? and uid = ?", new String[]{String.valueOf(item.id), String.valueOf(uid)});
		}
	}
	public void closeDB(){
		db.close();
	}
	/**
	 * Returns the raw bytes of the database file, or null when there is no handle or the file
	 * cannot be opened. The database is closed during the read and reopened afterwards.
	 */
	public byte[] backDB(){
		if (db == null)
			return null;
		byte[] fbuf = null;
	    this.db.close();
	    File dbFile = this.context.getDatabasePath(this.db.getPath());
	    FileInputStream fin = null;
		try {
			fin = new FileInputStream(dbFile);
			// The whole file is read into one buffer sized from the channel, with one read call.
			int fSize = (int)fin.getChannel ().size ();
			fbuf = new byte[fSize];
			fin.read(fbuf, 0, fSize);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (fin != null){
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  
		}
		db = helper.getWritableDatabase();
	    return fbuf;
	}
	/**
	 * Replaces the database file with the given bytes. Anything shorter than 8 bytes, a null array
	 * or a missing handle is rejected before anything is closed.
	 */
	public boolean resetDB(byte[] data){
		if (db == null || data == null || data.length < 8)
			return false;
	    String path = db.getPath();
	    File dbFile = this.context.getDatabasePath(path);
	    db.close();
	    // helper and db are closed before the file is overwritten. Both are recreated on every
	    // path below so the object stays usable.
	    helper.close();
	    helper = null;
	    FileOutputStream fout = null;
	    try {
			fout = new FileOutputStream(dbFile);
			fout.write(data);
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e2) {
				}
			}
			helper = new DBHelper(this.context);
			db = helper.getWritableDatabase();
			return false;
		}
	    // Reopening through DBHelper runs onUpgrade when the restored file has an older schema
	    // version.
	    helper = new DBHelper(this.context);
	    db = helper.getWritableDatabase();
	    // The list is rebuilt from the restored file: cleared, re-initialised by the subclass,
	    // then filled by query.
	    friend.clear();
	    OnInitFriend();
	    query(friend);
		return true;
	}

	/**
	 * One user as shown in the list. The fields from id through line map to userinfo columns.
	 * lbscity, lat, lng, distance and lasttime are never stored by this class.
	 */
	public static class FriendItem extends ViewListItem {
		public int id = 0;
		public String city;
		public boolean empty = false;
		public int usertype;
		public int level;
		public double carLength;
		public double carTonnage;
		public String carNo;
		public String carType;
		public int distance;
		public String realName;
		public String corpName;
		public String tel;
		public String phone;
		public String path;
		public String line;
		
		public int lbscity;
		public double lat;
		public double lng;
		public long lasttime;
		public FriendItem() {
		}

		public FriendItem(String name, String city, int usertype, int imgId, INotifyEvent clickevent) {
			this.icon = imgId;
			this.usertype = usertype;
			this.name = name;
			this.city = city;
			click = clickevent;
		}
		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		
		/**
		 * True when path is empty, or when phone, tel and real name are all empty; && binds
		 * tighter than ||.
		 */
		public boolean canGetEx(){
			return (TextUtils.isEmpty(phone) && TextUtils.isEmpty(tel) && TextUtils.isEmpty(realName)
				|| TextUtils.isEmpty(path));
		}
		
		/**
		 * 显示标题：有真实姓名时显示真实姓名，否则显示用户名
		 * @return
		 */
		public String getTitle(){
			if (!TextUtils.isEmpty(realName))
				return realName;
			else 
				return Common.getViewUserName(name);
		}
		/**
		 * With showYear, a time of day is added: same day shows 今天 plus the time, same year drops
		 * the year, and anything older shows the full date. Without it, only the date is shown,
		 * with the year only for other years.
		 */
		public CharSequence getTimeStr(boolean showYear){
			if (showYear)
				if (DateHelper.cmpTimeDay(lasttime, System.currentTimeMillis()))
					return DateFormat.format("今天 kk:mm", lasttime);
				else
					if (DateHelper.cmpTimeYear(lasttime, System.currentTimeMillis()))
						return DateFormat.format("M月d日 kk:mm", lasttime);
					else
						return DateFormat.format("yyyy年M月d日 kk:mm", lasttime);
			else
				if (DateHelper.cmpTimeYear(lasttime, System.currentTimeMillis()))
					return DateFormat.format("M月d日", lasttime);
				else
					return DateFormat.format("yyyy年M月d日", lasttime);
		}
		public CharSequence getTimeSpace() {
			return getTimeSpace(lasttime);
		}
		
		/**
		 * Treats the gap as seconds. Under 180 gives 刚刚; 750 gives 12分钟前; 7200 gives 2小时前. From 24
		 * hours on, the month, day and time of pastime are shown.
		 */
		public CharSequence getTimeSpace(long pastime) {
			CharSequence chtime;
			int space = DateHelper.getDateSecond(pastime, System.currentTimeMillis());
			if (space < 3*60){//3分钟以内说成 刚刚
				chtime = "刚刚";
			}
			else if (space < 3600){
				chtime = String.valueOf(String.valueOf(space / 60))+"分钟前";
			}
			else{
				int h = space / 3600;
				if (h < 24){
					chtime = String.valueOf(String.valueOf(h))+"小时前";
				}
				else{
					chtime = DateFormat.format("MM-dd kk:mm", pastime);
				}
			}
			return chtime;
		}
		/**
		 * Values under 1000 print as whole metres, e.g. 999米. Larger ones print as kilometres with
		 * one decimal, e.g. 1500 gives 1.5公里.
		 */
		public CharSequence getDistanceStr(){
			if (distance < 1000)
				return String.format("%d米", distance);
			else
				return String.format("%.1f公里", distance / 1000.0f);
		}
		
		public String getViewCarType(){
			return Common.getViewCarType(carType);
		}
		/**
		 * 去掉车型列表中的"其他"及多余的逗号
		 * @return
		 */
		public CharSequence getCarTypeStr(){
			String ret = "";
			if (carType == null){
				ret = "";
			}
			else if (carType.equals("其他"))
				ret = carType;
			else{
				// Removing 其他 leaves runs of commas. Two passes are needed, e.g. "其他,其他,A" becomes
				// ",,A", then ",A", and the leading comma is stripped to give "A".
				ret = carType.replace("其他", "");
				ret = ret.replace(",,", ",");
				ret = ret.replace(",,", ",");
				if (ret.length() > 0 && ret.charAt(0) == ',')
					ret = ret.substring(1);
				if (ret.length() > 0 && ret.charAt(ret.length()-1) == ',')
					ret = ret.substring(0, ret.length()-1);
			}
			return ret;
		}
		public String getPathStr(){
			// Only a path starting with a digit is treated as a comma-separated list of city
			// codes; any other value is returned unchanged.
			if (path == null || path.length() == 0 || !(path.charAt(0)>='0'&&path.charAt(0)<='9'))
				return path;
			String cityname;
			String[] items = path.split(","); 
			if (items == null || items.length == 0)
				return path;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < items.length; i++) {
				try {
					// An entry that is not an integer, or that has no city name, is skipped
					// silently. The result can therefore be empty.
					cityname = CityManage.getName(Integer.valueOf(items[i]));
					if (cityname != null && cityname.length()>0){
						if (sb.length() > 0)
							sb.append(",");
						sb.append(cityname);
					}
				} catch (Exception e) {
				}
			}
			return sb.toString();
		}
	}
	/**
	 * Opens firends.db. Raising DATABASE_VERSION makes onUpgrade run on existing installs.
	 */
	public class DBHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 6;
		private static final String DATABASE_NAME = "firends.db";

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS userinfo" +
					"(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"icon INTEGER, " +
					"utype INTEGER, " +
					"level INTEGER, " +
					"carLen double, " +
					"carDW double, " +
					"name VARCHAR(50), " +
					"nick VARCHAR(50), " +
					"realname VARCHAR(50), " +
					"corp VARCHAR(80), " +
					"path VARCHAR(120), " +
					"line VARCHAR(200), " +
					"carNo VARCHAR(20), " +
					"carType VARCHAR(50), " +
					"tel VARCHAR(60), " +
					"phone VARCHAR(60), " +
					"city VARCHAR(30), " +
					"age INTEGER, " +
					"tag INTEGER)");
			// Link table: uid is the owning user, and userid refers to userinfo.id.
			db.execSQL("CREATE TABLE IF NOT EXISTS friends" +
					"(fid INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"uid INTEGER, " +
					"userid INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each branch handles exactly one old version and adds the columns it lacks compared
			// with the current schema. A failed statement rolls back the whole branch and the
			// error is swallowed.
			if (oldVersion == 1) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE userinfo ADD COLUMN level INTEGER");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN carLen double");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN carDW double");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN carType VARCHAR(50)");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN path VARCHAR(120)");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN line VARCHAR(200)");
					db.setTransactionSuccessful();
				} catch (Throwable ex) {
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 2 && !checkColumnExist(db, "userinfo", "level")) {
				// A version-2 table without level is dropped together with friends and recreated
				// empty. One with level gets carType, path and line, as version 3 does.
				db.beginTransaction();
				try {
					db.execSQL("DROP TABLE userinfo;");
					db.execSQL("DROP TABLE friends;");
					db.setTransactionSuccessful();
				} catch (Throwable ex) {
				} finally {
					db.endTransaction();
					// onCreate runs in finally, so the tables are created even if a drop failed.
					// CREATE IF NOT EXISTS then leaves any surviving table as it was.
					onCreate(db);
				}
			} else if (oldVersion == 2 || oldVersion == 3) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE userinfo ADD COLUMN carType VARCHAR(50)");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN path VARCHAR(120)");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN line VARCHAR(200)");
					db.setTransactionSuccessful();
				} catch (Throwable ex) {
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 4) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE userinfo ADD COLUMN path VARCHAR(120)");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN line VARCHAR(200)");
					db.setTransactionSuccessful();
				} catch (Throwable ex) {
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 5) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE userinfo ADD COLUMN line VARCHAR(200)");
					db.setTransactionSuccessful();
				} catch (Throwable ex) {
				} finally {
					db.endTransaction();
				}
			}
            
		}
	}
	
	public class FirendListViewAdapter extends ViewListViewAdapter {
		
		public FirendListViewAdapter(Context c) {
			super(c);
		}

		@Override
		public int getCount() {
			return friend!=null?friend.size():0;
		}

		@Override
		public Object getItem(int position) {
			// Items come by position from the shared friend list, the same list getCount sizes.
			return friend.get(position);
		}
		@Override
		public void setDefaultView(ViewHolder holder, ViewListItem srcitem, int i) {
			FriendItem item = friend.get(i);
			// With a real name, that name is the title and the user name is shown below it.
			// Otherwise the user name is the title and the second line is blank.
			if (!TextUtils.isEmpty(item.realName)){
				holder.title.setText(item.realName);
				holder.value.setText(Common.getViewUserName(item.name));
			}
			else{
				holder.title.setText(Common.getViewUserName(item.name));
				holder.value.setText("");
			}
			holder.time.setText(UserType.toString(item.usertype));
			
			if (holder.imgdelete != null){
		  		// The row position is stored on the view, so the click handler reads the position
		  		// current when the view was last bound.
		  		holder.imgdelete.setTag(Integer.valueOf(i));
		  		holder.imgdelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int findex = (Integer)v.getTag();
		  		        // The position is checked again on click, because the list may have shrunk
		  		        // since binding.
		  		        if (findex >= 0 && friend!=null && findex<friend.size()) {
		  		        	FriendItem item = friend.get(findex);
		  		        	showMoreDownListDlg(item);
		  		        }
					}
				});
			}
			if (holder.imgIcon != null){
				holder.imgIcon.setImageBitmap(userIconToResId(item.icon));
			}
		}
		
	}

}

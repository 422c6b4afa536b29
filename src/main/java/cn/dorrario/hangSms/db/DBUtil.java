/*
 * Keeps one SQLite database behind static calls for seven tables: saved message texts, blocked
 * numbers, a settings record, message templates, a log of sent messages, notices and the local
 * user record. Every method first gets a DatabaseHelper for the given Context and opens a database
 * from it, storing both in the shared static fields. Because of that, methods can be called in any
 * order and none relies on state left by an earlier call. Readers turn each cursor row into a bean
 * and close the cursor before returning. Writers copy bean getters into ContentValues and run a
 * single insert, update or delete.
 */
package cn.dorrario.hangSms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dorrario.hangSms.bean.CommonUseSms;
import cn.dorrario.hangSms.bean.Notice;
import cn.dorrario.hangSms.bean.SendSms;
import cn.dorrario.hangSms.bean.WmBlack;
import cn.dorrario.hangSms.bean.WmConfig;
import cn.dorrario.hangSms.bean.WmTemplate;
import cn.dorrario.hangSms.bean.WmUser;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and take the Context only to reach the helper, so no instance is ever
 * needed.
 */
public class DBUtil {
	/**
	 * Table names used by every query below, so a table rename is made in one place.
	 */
	private static final String COMMINUSESMS = "commonusesms";
	private static final String WMBLACK = "wmblack";
	private static final String WMCONFIG = "wmconfig";
	private static final String WMTEMPLATE = "wmtemplate";
	private static final String WMSENDSMS = "wmsendsms";
	private static final String WMNOTICE = "wmnotice";
	private static final String WMUSER = "wmuser";
	private static String TAG = "DatabaseUtil";
	/**
	 * Overwritten at the start of every method before use, so these fields only ever hold what the
	 * most recent call opened.
	 */
	static DatabaseHelper mDbHelper = null;
	static SQLiteDatabase mDb = null;
	/**
	 * Stores a reusable message text with its creation time. The id is not put, so its value comes
	 * from the table definition. The row id that insert returns (-1 on failure) is discarded.
	 */
	public static void insertCommonusesms(Context acontext,CommonUseSms usesms){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("smscontent",usesms.getSmscontent());
		values.put("createtime",usesms.getCreatetime());
		mDb.insert(COMMINUSESMS,null,values);
	}
	/**
	 * Returns all saved texts ordered by id descending; stored ids 1, 3, 2 come back as 3, 2, 1.
	 * An empty table gives an empty list, never null.
	 */
	public static List<CommonUseSms> getCommonusesms(Context acontext){
		List<CommonUseSms> listblacks = new ArrayList<CommonUseSms>();
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = mDb.query(COMMINUSESMS, new String[]{"id","createtime","smscontent"},
				null, 
				null, 
				null, 
				null,  
				" id desc ");
		while(mCursor.moveToNext()){
			String smscontent = mCursor.getString(mCursor.getColumnIndex("smscontent"));
			long createtime = mCursor.getLong(mCursor.getColumnIndex("createtime"));
			int id = mCursor.getInt(mCursor.getColumnIndex("id"));
			CommonUseSms usesms = new CommonUseSms(id,smscontent,createtime);
			// Every returned item starts with ischoice false, whatever was chosen before.
			usesms.setIschoice(false);
			listblacks.add(usesms);
		}
		mCursor.close();
		return listblacks;
	}
	/**
	 * Inserts without checking for an existing row with the same phone, so calling this twice
	 * stores two rows; checkexistBlack answers that question separately.
	 */
	public static void insertWmBlack(Context acontext,WmBlack wmblack){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("phone",wmblack.getPhone());
		values.put("displayname",wmblack.getDisplayname());
		values.put("blackfrom", wmblack.getBlackfrom());
		mDb.insert(WMBLACK,null,values);
	}
	/**
	 * Returns blocked entries whose blackfrom equals the argument. The int is bound as a string
	 * argument, so 2 becomes "2". No orderBy is given, so row order is whatever the query yields.
	 */
	public static List<WmBlack> getAllBlack(Context acontext,int blackfrom){
		List<WmBlack> listblacks = new ArrayList<WmBlack>();
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = mDb.query(WMBLACK, new String[]{"id","phone","displayname"},
				 " blackfrom="+"? ", 
				new String[]{blackfrom+""}, 
				null, 
				null,  
				null);
		while(mCursor.moveToNext()){
			String phone = mCursor.getString(mCursor.getColumnIndex("phone"));
			String displayname = mCursor.getString(mCursor.getColumnIndex("displayname"));
			int id = mCursor.getInt(mCursor.getColumnIndex("id"));
			// blackfrom is not in the projection; each bean gets the argument value, which equals
			// the stored one because of the where clause.
			WmBlack wmblack = new WmBlack(id,phone,displayname,blackfrom);
			listblacks.add(wmblack);
		}
		mCursor.close();
		return listblacks;
	}
	/**
	 * True when at least one row has exactly this phone. Only the existence of a first row is
	 * checked, so duplicates still give true.
	 */
	public static boolean checkexistBlack(Context acontext,String phone){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		boolean isexist = false;
		Cursor mCursor = mDb.query(WMBLACK, new String[]{"id"},
				"  phone=? ", 
				new String[]{phone}, 
				null, 
				null,  
				null);
		if(mCursor.moveToNext()){
			isexist = true;
		}
		mCursor.close();
		return isexist;
	}
	/**
	 * Removes every blocked row with this phone, duplicates included, whatever their blackfrom.
	 */
	public static void deleteBlack(Context acontext,String phone){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		mDb.delete(WMBLACK, " phone=? ", 
				new String[]{phone});
	}
	/**
	 * Removes all rows of one blackfrom value, leaving rows from other sources untouched.
	 */
	public static void deleteBlack(Context acontext,int blackfrom){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		mDb.delete(WMBLACK, " blackfrom=? ",
				new String[]{blackfrom+""});
	}
	/**
	 * Reads the settings table. If it holds several rows, the loop rebuilds wmconfig each time, so
	 * the last row the cursor yields is returned. An empty table returns null, which callers must
	 * handle.
	 */
	public static WmConfig getConfig(Context acontext){
		WmConfig wmconfig = null;
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = mDb.query(WMCONFIG, new String[]{
				"id",
				"sendtype",
				"swmaster",
				"swhc",
				"swhr",
				"swwj",
				"tostranger",
				"sendrandom",
				"sendcycle",
				"sendbeginhour",
				"sendbeginmins",
				"sendendhour",
				"sendendmins",
				"updatetime"},
				null, 
				null, 
				null, 
				null,  
				null);
		while(mCursor.moveToNext()){
			String sendtype = mCursor.getString(mCursor.getColumnIndex("sendtype"));
			int swmaster = mCursor.getInt(mCursor.getColumnIndex("swmaster"));
			int swhc = mCursor.getInt(mCursor.getColumnIndex("swhc"));
			int swhr =  mCursor.getInt(mCursor.getColumnIndex("swhr"));
			int swwj =  mCursor.getInt(mCursor.getColumnIndex("swwj"));
			int tostranger = mCursor.getInt(mCursor.getColumnIndex("tostranger"));
			int sendrandom = mCursor.getInt(mCursor.getColumnIndex("sendrandom"));
			int sendcycle = mCursor.getInt(mCursor.getColumnIndex("sendcycle"));
			int sendbeginhour = mCursor.getInt(mCursor.getColumnIndex("sendbeginhour"));
			int sendbeginmins = mCursor.getInt(mCursor.getColumnIndex("sendbeginmins"));
			int sendendhour = mCursor.getInt(mCursor.getColumnIndex("sendendhour"));
			int sendendmins = mCursor.getInt(mCursor.getColumnIndex("sendendmins"));
			long updatetime = mCursor.getLong(mCursor.getColumnIndex("updatetime"));
			wmconfig = new WmConfig(sendtype,swmaster,swhc,swhr,swwj,tostranger,sendrandom,sendcycle,sendbeginhour,sendbeginmins,sendendhour,sendendmins,updatetime);
		}
		mCursor.close();
		return wmconfig;
	}
	/**
	 * Like every settings writer below, this update has no where clause, so it changes every row
	 * of the settings table. When the table is empty, nothing is written and no row is created.
	 */
	public static void updateNoSendStartTime(Context acontext,int sendbeginhour,int sendbeginmins){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("sendbeginhour",sendbeginhour);
		values.put("sendbeginmins",sendbeginmins);
		mDb.update(WMCONFIG, values, null, null);
	}
	/**
	 * Hour and minute are stored in separate columns, so 22:30 becomes 22 and 30. No range check
	 * is made here.
	 */
	public static void updateNoSendEndTime(Context acontext,int sendendhour,int sendendmins){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("sendendhour",sendendhour);
		values.put("sendendmins",sendendmins);
		mDb.update(WMCONFIG, values, null, null);
	}
	/**
	 * Writes sendcycle into every settings row; getConfig reads it back as an int.
	 */
	public static void updateSendCycle(Context acontext,int sendcycle){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("sendcycle",sendcycle);
		mDb.update(WMCONFIG, values, null, null);
	}
	/**
	 * Writes the tostranger flag into every settings row.
	 */
	public static void updateToStranger(Context acontext,int tostranger){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("tostranger",tostranger);
		mDb.update(WMCONFIG, values, null, null);
	}
	/**
	 * Writes the sendrandom value into every settings row.
	 */
	public static void updateSendRandom(Context acontext,int sendrandom){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("sendrandom",sendrandom);
		mDb.update(WMCONFIG, values, null, null);
	}
	/**
	 * Inserts with the given isdefault and does not clear other defaults of the same tetype. To
	 * leave one default per type, updateSmsNoDefult must run before this call.
	 */
	public static void insertSmsTemplate(Context acontext,WmTemplate smstemplate){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("tetype",smstemplate.getTetype());
		values.put("content",smstemplate.getContent());
		values.put("smssign",smstemplate.getSmssign());
		values.put("isdefault",smstemplate.getIsdefault());
		values.put("updatetime", smstemplate.getUpdatetime());
		mDb.insert(WMTEMPLATE,null,values);
	}
	/**
	 * Overwrites every column except id on the row whose id matches, tetype included, so a
	 * template can move to another type. When no id matches, nothing changes.
	 */
	public static void updateSmsTemplate(Context acontext,WmTemplate smstemplate){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("content",smstemplate.getContent());
		values.put("smssign",smstemplate.getSmssign());
		values.put("isdefault",smstemplate.getIsdefault());
		values.put("updatetime", smstemplate.getUpdatetime());
		values.put("tetype", smstemplate.getTetype());
		mDb.update(WMTEMPLATE,values," id=? ", 
				new String[]{smstemplate.getId()+""});
	}
	/**
	 * Sets isdefault to 0 on every template of this type, including ones that were already 0.
	 */
	public static void updateSmsNoDefult(Context acontext,String tetype){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("isdefault",0);
		mDb.update(WMTEMPLATE,values, " tetype=? ", new String[]{tetype});
	}
	/**
	 * Returns one type's templates. The desc in the order clause applies only to updatetime, so
	 * isdefault sorts ascending. A template with isdefault 0 comes before one with 1, and within
	 * equal isdefault the newer updatetime comes first.
	 */
	public static List<WmTemplate> getSmsTemplateByType(Context acontext,String tetype){
		List<WmTemplate> alltemplate = new ArrayList<WmTemplate>();
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = mDb.query(WMTEMPLATE, new String[]{"id","content","smssign","isdefault","updatetime"},
				" tetype="+"? ", 
				new String[]{tetype}, 
				null, 
				null,  
				" isdefault,updatetime  desc");
		while(mCursor.moveToNext()){
			int id = mCursor.getInt(mCursor.getColumnIndex("id"));
			String content = mCursor.getString(mCursor.getColumnIndex("content"));			
			String smssign = mCursor.getString(mCursor.getColumnIndex("smssign"));	
			int isdefult = mCursor.getInt(mCursor.getColumnIndex("isdefault"));
			long updatetime = mCursor.getLong(mCursor.getColumnIndex("updatetime"));
			// tetype is not in the projection; the argument is reused, and the where clause makes
			// it equal to the stored value.
			WmTemplate template = new WmTemplate(id,tetype,content,smssign,isdefult,updatetime);
			alltemplate.add(template);
		}
		mCursor.close();
		return alltemplate;
	}
	/**
	 * Deletes by primary id, with the int bound as a string argument.
	 */
	public static void deleteSmsTemplate(Context acontext,int id){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		mDb.delete(WMTEMPLATE," id=? ", 
				new String[]{id+""});
	}
	/**
	 * Stores the send mode string into every settings row.
	 */
	public static void setSendMode(Context acontext,String sendtype){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("sendtype",sendtype);
		mDb.update(WMCONFIG, values, null, null);
	}
	/**
	 * This and the next three setters each write one int switch column (swwj, swhr, swhc,
	 * swmaster) into every settings row, and getConfig reads each back.
	 */
	public static void setSendWJ(Context acontext,int swwj){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("swwj",swwj);
		mDb.update(WMCONFIG, values, null, null);
	}
	public static void setSendHR(Context acontext,int swhr){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("swhr",swhr);
		mDb.update(WMCONFIG, values, null, null);
	}
	public static void setSendHC(Context acontext,int swhc){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("swhc",swhc);
		mDb.update(WMCONFIG, values, null, null);
	}
	public static void setSendMaster(Context acontext,int swmaster){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("swmaster",swmaster);
		mDb.update(WMCONFIG, values, null, null);
	}
	/**
	 * Logs one sent message. The id is not put, so its value comes from the table definition.
	 */
	public static void insertSendSms(Context acontext,SendSms semdsms){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("phone",semdsms.getPhone());
		values.put("content",semdsms.getContent());
		values.put("groupname",semdsms.getGroupname());
		values.put("status",semdsms.getStatus());
		values.put("sendtime",semdsms.getSendtime());
		mDb.insert(WMSENDSMS, null, values);
	}
	/**
	 * Returns the sendtime of the first row the cursor yields for this phone, or 0 when the phone
	 * has no row. No orderBy is given, so with several rows which one comes first is not fixed by
	 * this query.
	 */
	public static long getSendSmsTime(Context acontext,String phone){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		Cursor mCursor = mDb.query(WMSENDSMS, new String[]{"sendtime"},
				" phone=? ", 
				new String[]{phone}, 
				null, 
				null, 
				null);
		long sendtime = 0;
		if(mCursor.moveToNext()){
			sendtime = mCursor.getLong(mCursor.getColumnIndex("sendtime"));
		}
		mCursor.close();
		return sendtime;
	}
	/**
	 * Removes every logged message to this phone.
	 */
	public static void deleteSendSms(Context acontext,String phone){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		mDb.delete(WMSENDSMS, " phone=? ", 
				new String[]{phone});
	}
	/**
	 * Removes one logged message by its id.
	 */
	public static void deleteSendSms(Context acontext,int id){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		mDb.delete(WMSENDSMS, " id=? ", 
				new String[]{id+""});
	}
	/**
	 * Empties the whole sent-message log.
	 */
	public static void deleteSendSms(Context acontext){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		mDb.delete(WMSENDSMS, null, null);
	}
	/**
	 * Returns the full log with the newest sendtime first. An empty table gives an empty list.
	 */
	public static List<SendSms> getAllSendSms(Context acontext){
		List<SendSms> allsendsms = new ArrayList<SendSms>();
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		Cursor mCursor = mDb.query(WMSENDSMS, new String[]{"id","phone","content","groupname","status","sendtime"},
				null, 
				null, 
				null, 
				null, 
				" sendtime  desc ");
		while(mCursor.moveToNext()){
			int id = mCursor.getInt(mCursor.getColumnIndex("id"));
			String  phone = mCursor.getString(mCursor.getColumnIndex("phone"));
			String content = mCursor.getString(mCursor.getColumnIndex("content"));
			String groupname = mCursor.getString(mCursor.getColumnIndex("groupname"));
			int status = mCursor.getInt(mCursor.getColumnIndex("status"));
			long sendtime = mCursor.getLong(mCursor.getColumnIndex("sendtime"));
			SendSms sendsms = new SendSms(id,phone,content,groupname,status,sendtime);
			allsendsms.add(sendsms);
		}
		mCursor.close();
		return allsendsms;
	}
	/**
	 * Returns all notices with the newest createtime first. An empty table gives an empty list.
	 */
	public static List<Notice> getAllNotice(Context acontext){
		List<Notice> allnotice = new ArrayList<Notice>();
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		Cursor mCursor = mDb.query(WMNOTICE, new String[]{"id","serviceid","title","url","createtime"},
				null, 
				null, 
				null, 
				null, 
				" createtime  desc ");
		while(mCursor.moveToNext()){
			int id = mCursor.getInt(mCursor.getColumnIndex("id"));
			int serviceid = mCursor.getInt(mCursor.getColumnIndex("serviceid"));
			String title = mCursor.getString(mCursor.getColumnIndex("title"));
			String url = mCursor.getString(mCursor.getColumnIndex("url"));
			long createtime = mCursor.getLong(mCursor.getColumnIndex("createtime"));
			Notice notice = new Notice(id,serviceid,title,url,createtime);
			allnotice.add(notice);
		}
		mCursor.close();
		return allnotice;
	}
	/**
	 * Empties the notice table entirely.
	 */
	public static void deleteNotice(Context acontext){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		mDb.delete(WMNOTICE, null, null);;
	}
	/**
	 * Adds one notice. Nothing stops the same serviceid from being stored twice.
	 */
	public static void insertNotice(Context acontext,Notice notice){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("serviceid",notice.getServiceid());
		values.put("title",notice.getTitle());
		values.put("url",notice.getUrl());
		values.put("createtime",notice.getCreatetime());
		mDb.insert(WMNOTICE, null, values);
	}
	/**
	 * Empties the user table, so getUserInfo returns null afterwards until insertUser runs.
	 */
	public static void deleteUser(Context acontext){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		mDb.delete(WMUSER, null, null);
	}
	/**
	 * Only username and password are set. The other user columns keep whatever the table
	 * definition gives until updateUserInfo writes them.
	 */
	public static void insertUser(Context acontext,String username,String password){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("username",username);
		values.put("password",password);
		mDb.insert(WMUSER, null, values);
	}
	/**
	 * Returns the password of the first row with this username, or "" when no row matches.
	 */
	public static String getLoginUserPassWord(Context acontext,String username){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		String password = "";
		Cursor mCursor = mDb.query(WMUSER, new String[]{"password"},
				" username=? ",
				new String[]{username}, 
				null, 
				null, 
				null);
		if(mCursor.moveToNext()){
			password = mCursor.getString(mCursor.getColumnIndex("password"));
		}
		mCursor.close();
		return password;
	}
	/**
	 * No where clause is given, so every user row gets this password regardless of username.
	 */
	public static void updatePass(Context acontext,String password){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("password", password);
		mDb.update(WMUSER, values, null, null);
	}
	/**
	 * Builds the bean from the first row only, or returns null when the table is empty.
	 */
	public static WmUser getUserInfo(Context acontext){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getWritableDatabase();
		WmUser user = null;
		Cursor mCursor = mDb.query(WMUSER, new String[]{"userid","username","password","truename","email","company"},
				null, 
				null, 
				null, 
				null, 
				null);
		if(mCursor.moveToNext()){
			int userid = mCursor.getInt(mCursor.getColumnIndex("userid"));
			String username = mCursor.getString(mCursor.getColumnIndex("username"));
			String password = mCursor.getString(mCursor.getColumnIndex("password"));
			String truename = mCursor.getString(mCursor.getColumnIndex("truename"));
			String email = mCursor.getString(mCursor.getColumnIndex("email"));
			String company = mCursor.getString(mCursor.getColumnIndex("company"));			
			// The constructor takes username and password before userid, which is not the
			// projection order, so arguments must stay in this sequence.
			user = new WmUser(username, password,userid, truename, email, company);
		}
		mCursor.close();
		return user ;
		
	}
	/**
	 * Overwrites userid, truename, email and company on every user row, leaving username and
	 * password as they were.
	 */
	public static void updateUserInfo(Context acontext,WmUser user){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("userid", user.getUserid());
		values.put("truename", user.getTruename());
		values.put("email", user.getEmail());
		values.put("company",user.getCompany());
		mDb.update(WMUSER, values, null, null);		
	}
	/**
	 * Same as the bean overload but leaves userid unchanged. It also writes to every user row.
	 */
	public static void updateUserInfo(Context acontext,String TrueName,String Email,String Company){
		mDbHelper = DatabaseHelper.getInstance(acontext);
		mDb = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("truename", TrueName);
		values.put("email", Email);
		values.put("company",Company);
		mDb.update(WMUSER, values, null, null);		
	}
}

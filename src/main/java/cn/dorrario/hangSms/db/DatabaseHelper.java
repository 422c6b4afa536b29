/*
 * Creates and seeds the app's SQLite database "wm.db" through the SQLiteOpenHelper callbacks.
 * getInstance hands out one shared helper, built lazily from the first context passed in. When the
 * database file is first created, onCreate builds eight tables. It then inserts one default
 * configuration row and three default templates, one each for the types 'hr', 'hc' and 'wj'.
 */
package cn.dorrario.hangSms.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {
	    // 数据库名字
		public static final String DATABASE_NAME = "wm.db";
		// 数据库版本
		private static final int DATABASE_VERSION = 1;

	
	
		/**
		 * Shared helper. It stays null until the first getInstance call and then keeps the context
		 * it was first built with.
		 */
		private static DatabaseHelper mInstance = null;
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * 获取实例
		 */
		public static synchronized DatabaseHelper getInstance(Context ctx) {
			// The check runs under the class lock, so concurrent first calls create only one
			// helper. The ctx argument of any later call is ignored.
			if (mInstance == null) {
				mInstance = new DatabaseHelper(ctx);
			}
			return mInstance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// These are schema strings only. Nothing runs until the execSQL calls below, which
			// create every table before any seed row is inserted.
			String wmautosmssql="create table wmautosms ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "phone varchar(50)  , content varchar(50),sendtype  varchar(50) default 'hc',status int default 0,sendtime BIGINT  ) ";
			
			
			String wmblacksql="create table wmblack ( id INTEGER PRIMARY KEY AUTOINCREMENT, phone varchar(50)  , displayname varchar(50),blackfrom  int  ) ";
			
			
			// The column defaults here match the values that the seed insert below writes
			// explicitly, e.g. sendtype 'bj', swmaster 1 and swhc 0.
			String wmconfigsql="create table wmconfig ( id INTEGER PRIMARY KEY AUTOINCREMENT,sendtype varchar(50) default 'bj', swmaster int  default 1,"
					+ " swhc int  default 0,swhr int  default 1,swwj int  default 1, tostranger int default 0, sendrandom  int default 1"
					+ ",sendcycle int default 1, sendbeginhour int default 0 ,sendbeginmins int  default 0, sendendhour int  default 0"
					+ ",sendendmins int  default 0, updatetime  BIGINT  ) ";
			
			
			String WMSendSmssql="create table wmsendsms ( id INTEGER PRIMARY KEY AUTOINCREMENT, phone  varchar(50)  , content  varchar(500), " +
					"groupname varchar(20),status int default 0, sendtime BIGINT ) ";
			
			
			String WMTemplatesql="create table wmtemplate ( id INTEGER PRIMARY KEY AUTOINCREMENT,tetype  varchar(20) default 'hc' ,content  varchar(500),smssign varchar(20), isdefault int default 0 ,updatetime BIGINT ) ";
			
			
			String WMUsersql="create table wmuser ( id INTEGER PRIMARY KEY AUTOINCREMENT,userid  int ,username  varchar(20)  ,password varchar(50),truename varchar(20),email varchar(20),company varchar(50) ) ";
						
			
			String WMNoticesql="  create table wmnotice ( id INTEGER PRIMARY KEY AUTOINCREMENT,serviceid   int , title  varchar(200)  ,url varchar(200), createtime BIGINT ) ";
						
			
			String CommonUseSmssql="  create table commonusesms ( id INTEGER PRIMARY KEY AUTOINCREMENT,smscontent  varchar(500) , createtime BIGINT ) ";
			
			db.execSQL(wmautosmssql);
			db.execSQL(wmblacksql);
			db.execSQL(wmconfigsql);
			db.execSQL(WMSendSmssql);
			db.execSQL(WMTemplatesql);
			db.execSQL(WMUsersql);
			db.execSQL(WMNoticesql);
			db.execSQL(CommonUseSmssql);
			
			/**初始化操作*/
			
			//插入默认配置
			
			String defaultconfig =" insert into wmconfig (sendtype,swmaster,swhc,swhr,swwj,tostranger,sendrandom,sendcycle,sendbeginhour,sendbeginmins,sendendhour,sendendmins)  "
					+ "values('bj',1,0,1,1,0,1,1,0,0,0,0)  ";
			
			// updatetime is left null, since that column has no default and is not in the insert
			// list.
			db.execSQL(defaultconfig);
			
			//默认呼入模板
			long time = new Date().getTime();
			// All three templates share the single millisecond timestamp read above, which is
			// concatenated straight into the SQL as a number.
			String defaultsms_hr =" insert into wmtemplate (tetype,content,isdefault,updatetime)  values('hr','您好，感谢您的致电。',1,"+time+")  ";
			//默认呼出模板
			String defaultsms_hc =" insert into wmtemplate (tetype,content,isdefault,updatetime)  values('hc','您好，感谢您接听电话。',1,"+time+")  ";
			//默认未接模板
			String defaultsms_wj =" insert into wmtemplate (tetype,content,isdefault,updatetime)  values('wj','您好，我有事在忙，稍候给您回复。',1,"+time+")  ";
			
			// Each type gets exactly one row with isdefault set to 1, so a fresh database starts
			// with one default template per type.
			db.execSQL(defaultsms_hr);
			db.execSQL(defaultsms_hc);
			db.execSQL(defaultsms_wj);
		
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
}

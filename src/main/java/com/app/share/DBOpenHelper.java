/*
 * Creates and upgrades a SQLite database with upload and download record tables and one row of
 * sync settings. The one-argument constructor opens lkbdata.db at version 2, and the others let a
 * caller choose the name or the version. onCreate builds the full version-2 schema on a new
 * database. onUpgrade brings a version-1 database up to the same schema.
 */
package com.app.share;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper{
	private final static String DBNAME = "lkbdata.db";//数据库名名称
	private final static int VERSION = 2;//数据库版本
	/**
	 * The factory is passed through to SQLiteOpenHelper. The shorter constructors pass null, which
	 * selects the default cursor factory.
	 */
	public DBOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public DBOpenHelper(Context context, String name) {
		this(context, name, VERSION);
	}

	public DBOpenHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	/**
	 * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the first
	 * getReadableDatabase or getWritableDatabase call, not here.
	 */
	public DBOpenHelper(Context mcontext){
		this(mcontext, DBNAME, VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The download table is built from the same SQL text with upfiles replaced by downfiles,
		// so both tables keep identical columns. The replace only changes the table name, because
		// no column name contains that word.
		db.execSQL("CREATE TABLE upfiles (id TEXT," +                   //ID
				"createTime TEXT,"+                                    //创建时间
                "fileName TEXT,"+                                       //文件名
                "fileSize INTEGER,"+                                    //文件大小
                "destPath TEXT,"+                                       //文件目标路径
                "dataIndex INTEGER,"+                                   //当前文件数据索引
                "unitSize INTEGER,"+                                     //当前文件数据最大块长度
                "curDataSize INTEGER,"+                                 //当前数据最大块长度
                "sucess INTEGER,"+                                      //成功
                "status INTEGER,"+                                      //状态
                "filePath TEXT"+                                        //本地路径
                ")");
		// 下载表与上传表结构相同
		db.execSQL(("CREATE TABLE upfiles (id TEXT," +                  //ID
				"createTime TEXT,"+                                    //创建时间
                "fileName TEXT,"+                                       //文件名
                "fileSize INTEGER,"+                                    //文件大小
                "destPath TEXT,"+                                       //文件目标路径
                "dataIndex INTEGER,"+                                   //当前文件数据索引
                "unitSize INTEGER,"+                                     //当前文件数据最大块长度
                "curDataSize INTEGER,"+                                 //当前数据最大块长度
                "sucess INTEGER,"+                                      //成功
                "status INTEGER,"+                                      //状态
                "filePath TEXT"+                                        //本地路径
                ")").replace("upfiles","downfiles"));
		db.execSQL("CREATE TABLE webinfo (id TEXT,"+                       //ID
                "username TEXT,"+                                      //用户名
                "webid TEXT,"+                                         //最新图文ID
                "timevalue INTEGER,"+                                  //同步信息时间
                "isnotifi INTEGER,"+                                   //是否消息提醒
                "msgcount INTEGER"+                                    //未读消息数量
                ")");
		// Seeds the single row with id '001', empty username and webid, timevalue 0, isnotifi 1
		// and msgcount 0.
		db.execSQL("INSERT INTO webinfo (id,username,webid,timevalue,isnotifi,msgcount) values('001','','',0,1,0)");
        Log.e("数据库","表创建成功");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		// Only the step from 1 to 2 is handled. It repeats the webinfo table and seed row from
		// onCreate, so an upgraded database ends with the same webinfo contents as a new one. Any
		// other pair of versions leaves the schema unchanged.
		if(oldVersion==1&&newVersion==2){
			db.execSQL("CREATE TABLE webinfo (id TEXT,"+                       //ID
	                "username TEXT,"+                                      //用户名
	                "webid TEXT,"+                                         //最新图文ID
	                "timevalue INTEGER,"+                                  //同步信息时间
	                "isnotifi INTEGER,"+                                   //是否消息提醒
	                "msgcount INTEGER"+                                    //未读消息数量
	                ")");
			db.execSQL("INSERT INTO webinfo (id,username,webid,timevalue,isnotifi,msgcount) values('001','','',0,1,0)");
			Log.e("数据库","表更新成功");
		}
	}

	/**
	 * 删除数据库
	 */
	public static void delDatabase(Context context)
	{
		// Deletes only the database named DBNAME through the given context. A database opened
		// under another name with one of the named constructors is left in place.
		context.deleteDatabase(DBNAME);
	}
}

package com.app.share;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Redirects database files to a chosen directory, or to the external storage root when none is
 * chosen.
 */
public class DatabaseContext extends ContextWrapper {  
    /**
     * Static, so each constructor call overwrites it for every instance; the last one wins.
     */
    public static String customDirectory = "";  
       
    public DatabaseContext(Context base,String path) {  
    	
        super(base);  
        customDirectory=path;
    }  
       
    @Override  
    public File getDatabasePath(String name)   
    {  
        //获取数据库路径（因为是在SDCard中，所以要自己创建）  
    	String	dbfile ="";
    	//未指定创建目录
    	if(customDirectory.equals(""))
    	{
    		 // With no directory chosen, a path exists only while external storage is mounted;
    		 // otherwise dbfile stays empty and the app's own database path is used.
    		 if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 判断是否存在sd卡 
    			 dbfile=Environment.getExternalStorageDirectory().toString()+"/"+name;
             }   		
    	}
    	else
    	{
    		dbfile=customDirectory+"/"+name;
    	}
    	//无可用路径
    	if(dbfile.equals("")) return super.getDatabasePath(name);
        File result=new File(dbfile);
        boolean isok=false;
        // The empty file is created up front; SQLite treats a zero-length file as a new database.
        // When creation fails or throws, the path still comes back and SQLite reports that it
        // cannot open it.
        if (!result.exists()){
        	try {
				isok=result.createNewFile();
				Log.e("数据库", "文件创建成功");
			} catch (IOException e) {
				e.printStackTrace();
			}
        }else{
        	isok=true;
        }  
        if(isok){
        	return result;
        }
          
        return  result;
    }  
     
    /** 
     * 在自定义路径下创建或打开数据库 
     */  
    @Override  
    public SQLiteDatabase openOrCreateDatabase(String name,int mode,  
            SQLiteDatabase.CursorFactory factory)   
    {  
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);  
    }  
      
    /** 
     * 在自定义路径下创建或打开数据库 
     */  
    @Override  
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {  
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);  
    }  
}

/*
 * Content provider that lets other components read the app's webinfo settings row through
 * contentUri; query is its only working operation. query reads AppState.database at call time, so
 * that database must already be open when the first query arrives. The projection, selection and
 * sort arguments are ignored, and getType reports no MIME type.
 */
package com.dravitix.signalr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.app.share.AppState;

/**
 * This provider exposes only row 001 of webinfo from AppState.database, under authority
 * com.dravitix.myprovider. Inserts, updates and deletes change nothing.
 */
public class WebInfoProvider extends ContentProvider
{

	private static String tableName = "webinfo";

	public static final Uri contentUri = Uri.parse("content://com.dravitix.myprovider/"+tableName);

	private static final UriMatcher uriMatcher =new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		// Only the exact path webinfo matches, with code 1; any other path, including one with an
		// id appended, gets NO_MATCH and query returns null.
		uriMatcher.addURI("com.dravitix.myprovider", tableName, 1);
	}

  /**
   * 初始化
   */
  @Override
  public boolean onCreate()
  {
      // Returning false reports the provider as not loaded successfully; no setup happens here.
      return false;
  }

  /**
   * 查询数据
   */
  @Override
  @Nullable
  public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
  {
    Cursor cursor = null;
    switch (uriMatcher.match(uri))
    {
      case 1:
        // The caller always gets every column of row 001, whatever projection or selection it
        // passed.
        String sql = "select * from "+tableName+" where id='001'";
        cursor = AppState.database.rawQuery(sql,null);
        break;
      default:
    }
    return cursor;
  }

  /**
   * 插入数据
   */
  @Override
  @Nullable
  public Uri insert(@NonNull Uri uri, @Nullable ContentValues values)
  {
       return null;
  }

  /**
   * 更新数据
   */
  @Override
  public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs)
  {
      return 0;
  }

  /**
   * 删除数据
   */
  @Override
  public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
  {
      return 0;
  }

  /**
   * 返回一个Uri请求所对应的MIME类型字符串（内容访问类型）
   */
  @Override
  @Nullable
  public String getType(@NonNull Uri uri)
  {
      // No MIME type is reported for any uri.
      return null;
  }
}

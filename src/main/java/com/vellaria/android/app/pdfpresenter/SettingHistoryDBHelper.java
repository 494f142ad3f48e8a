/*
 * Keeps a history of settings in one SQLite table whose name equals DB_NAME. Each row holds a file
 * path, an app name, timer seconds, a screen-on flag stored as an integer, and an open time in
 * epoch milliseconds. The database handle lives in the static mDb, which every instance shares.
 * Each method opens that handle lazily on first use and returns false or null instead of throwing
 * if it cannot be opened. Callers build ContentValues and selections with the column constants.
 */
package com.vellaria.android.app.pdfpresenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

public class SettingHistoryDBHelper extends SQLiteOpenHelper {
	
	/**
	 * Static, so once any instance opens the database, every instance reuses that handle.
	 */
	public static SQLiteDatabase mDb = null;	
	public static final String DB_NAME = "setting_history_db";
	
	// Define Columns
	public static final String COLUMN_FILE_PATH = "filePath";
	public static final String COLUMN_APP_NAME = "appName";
	public static final String COLUMN_TIMER_SEC = "timerSec";
	public static final String COLUMN_IS_SCREEN_ON = "isScreenOn";
	public static final String COLUMN_OPEN_DATE = "openDate";
	
	public SettingHistoryDBHelper(Context context) {
		
		// constructor SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version)
		super(context, DB_NAME, null, 1);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id autoincrements; openDate holds milliseconds and is read back with getLong.
		db.execSQL("CREATE TABLE " +  DB_NAME + " ("
		+ " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ COLUMN_FILE_PATH + " TEXT, "
		+ COLUMN_APP_NAME + " TEXT, "
		+ COLUMN_TIMER_SEC + " INTEGER, "
		+ COLUMN_IS_SCREEN_ON + " INTEGER, "
		+ COLUMN_OPEN_DATE + " LONG);");
	}

	/**
	 * Version 1 has nothing to migrate; changing the schema needs a version bump in the
	 * constructor and code here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Reports whether opening succeeded; the other methods do not need it because they open on
	 * demand.
	 */
	public boolean openDb(){
		boolean result = false;
		try {
			mDb = getWritableDatabase();
			result = true;
		} catch (SQLiteException e) {
		}		
		return result;
	}
	
	public boolean showAllRecords(){
		String columns[] = {"_id", COLUMN_FILE_PATH , COLUMN_APP_NAME, COLUMN_TIMER_SEC, COLUMN_IS_SCREEN_ON, COLUMN_OPEN_DATE};
		boolean result = false;
		
		try {
			if(mDb == null){
				mDb = getWritableDatabase();
			}
		} catch (SQLiteException e) {
			return result;
		}
		
		// Reads every row with no filter or order and only logs them; the method returns true once
		// the cursor is closed.
		Cursor c = mDb.query(DB_NAME, columns, null, null, null, null, null);
		Log.d("showDB", "log size:" + c.getCount() );
		String _id, filePath, appName;
		int timerSec, isScreenOnInt;
		Boolean isScreenOn;
		long timeMillis;
		String openDateStr;
		
		while(c.moveToNext()){
			_id = c.getString(c.getColumnIndex("_id"));
			filePath = c.getString(c.getColumnIndex(COLUMN_FILE_PATH));
			appName = c.getString(c.getColumnIndex(COLUMN_APP_NAME));
			timerSec = c.getInt(c.getColumnIndex(COLUMN_TIMER_SEC));
			
			isScreenOnInt = c.getInt(c.getColumnIndex(COLUMN_IS_SCREEN_ON));
			// Stored as 1 for on, so any other stored value reads as false.
			isScreenOn = (isScreenOnInt == 1);
			
			timeMillis = c.getLong(c.getColumnIndex(COLUMN_OPEN_DATE));
			// Formats the milliseconds as local time in the pattern yyyy/MM/dd HH:mm:ss.
			openDateStr = DateFormat.format("yyyy/MM/dd HH:mm:ss", timeMillis).toString();
			
			Log.d("showDB", "_id:" + _id + " " + COLUMN_FILE_PATH + ":" + filePath + "\n" +
			COLUMN_APP_NAME + ":" + appName + "\n" +
			COLUMN_TIMER_SEC + ":" +timerSec  + "\n" +
			COLUMN_IS_SCREEN_ON + ":" + isScreenOn  + "\n" +
			"date:" + openDateStr);
		}
		c.close();
		result = true;
		return result;
	}
	
	public boolean add(ContentValues cv){
		boolean result = false;
		
		try {
			if(mDb == null){
				mDb = getWritableDatabase();
			}
		} catch (SQLiteException e) {
			return result;
		}
		
		// The row id returned by insert is not checked, so true means only that the database was
		// open.
		mDb.insert(DB_NAME, null, cv);
		result = true;
		return result;
	}
	
	public boolean delete(String filePathSelection, String[] filePathSelectionArgs){
		
		boolean result = false;
		
		try {
			if(mDb == null){
				mDb = getWritableDatabase();
			}
		} catch (SQLiteException e) {
			return result;
		}
		
		 // A null selection deletes every row; the selection args fill any "?" placeholders in
		 // order.
		 mDb.delete(DB_NAME , filePathSelection, filePathSelectionArgs);
		 
		 result = true;
		 return result;
	}
	
	public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
		Cursor cursor = null;
		try {
			if(mDb == null){
				mDb = getWritableDatabase();
			}
		} catch (SQLiteException e) {
			return cursor;
		}
		
		// The caller owns the returned cursor and must close it, and must handle null, which is
		// returned when the database cannot be opened.
		cursor = mDb.query(DB_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		
		return cursor;
	}
}

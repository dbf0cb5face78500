/*
 * Creates the local SQLite database at schema version 1 with a single order table: an
 * autoincrement _id plus seventeen columns that DatabaseManager reads and writes by name.
 */
package com.renmevo.waiter.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{

	
	
	
	private static final String DB_NAME = "JIEMI.db" ; 
	//数据库版本
		private static final int DATABASE_VERSION = 1 ;
		
		
		private static final String TABLE_NAME = "EATING_ORDER" ;
		
		/**
		 * The columns have no declared types, so SQLite stores each value in whatever type it is
		 * bound with; "if not exists" keeps a repeated run from failing when the table is already
		 * there.
		 */
		private static final String SQL_CREATE_TABLE = "create table if not exists "+TABLE_NAME+" ( _id integer primary key autoincrement,"+
																		"    order_id,   confirmed_by,   remark,   shop_id, "+
																		"  table_id,   table_no,   uid,   amount,   pay_state, "+
																		"  created,   pay_time,   pay_by,   confirmed,   state,  "+
																		" username,   nickname,   truename "
																		+" )" ;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Runs only when the database file does not exist yet.
		db.execSQL(SQL_CREATE_TABLE);
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
